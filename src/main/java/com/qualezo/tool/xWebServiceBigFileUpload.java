/*
 * Uploads one pre-split block on its own thread through xWcf.UploadBigPhoto with operation
 * UploadFileBlock, then hands the result string to the Handler under msgId.
 */
package com.qualezo.tool;

import android.os.Handler;
import android.os.Message;

/**
 * 上传大体积文件(已分块)
 * */
public class xWebServiceBigFileUpload extends Thread {
	private int msgId, totalBlock;
	private byte[] fileStream;
	private String fileName;
	private String fileType;
	private String Corp_ID;
	private Handler msgHandler;

	
	/**
	 * 上传大体积文件(已分块)
	 * @param fileStream 文件流
	 * @param fileName  文件名
	 * @param totalBlock 总块数
	 * @param fileType 文件类型
	 * @param Corp_ID 账套号
	 * @param returnMessageHandler 主页面Handler对象
	 * @param msgNo 消息代号
	 * */
	public xWebServiceBigFileUpload(byte[] fileStream, String fileName,
			int totalBlock, String fileType, String Corp_ID,
			Handler returnMessageHandler, int msgNo) {
		
		this.fileStream = fileStream;
		this.fileName = fileName;
		this.totalBlock = totalBlock;
		this.fileType = fileType;
		this.Corp_ID = Corp_ID;
		msgHandler = returnMessageHandler;
		msgId = msgNo;
	}

	/**
	 * Unlike the whole-file threads, an exception thrown outside xWcf's own try, such as while
	 * building the request, is posted as its toString() rather than as an empty string.
	 */
	public void run() {
		super.run();
		try {
			xWcf cWcf = new xWcf();
			String sRet = cWcf.UploadBigPhoto("UploadFileBlock",fileStream, fileName,totalBlock,
							fileType, Corp_ID);
			this.sendResultMsg(sRet);

		} catch (Exception ex) {
			this.sendResultMsg(ex.toString());
		}
	}

	/**
	 * what carries msgId so that one Handler can tell several requests apart; obj is always the
	 * result String.
	 */
	public void sendResultMsg(String str_msg) {
		Message msg = new Message();
		msg.what = msgId;
		msg.obj = str_msg;
		msgHandler.sendMessage(msg);
	}
}
