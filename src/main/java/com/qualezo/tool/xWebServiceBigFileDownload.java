/*
 * Runs one block download off the calling thread. run() calls xWcf.downLoadFileByBlock with
 * operation DownloadFileBlock and the stored file name, type, Corp_ID, block number and block
 * size, then posts the reply to the Handler as message msgId.
 */
package com.qualezo.tool;

import android.os.Handler;
import android.os.Message;

/**
 * 下载文件
 * */
public class xWebServiceBigFileDownload extends Thread {
	private int msgId;
	private int BlockSize;
	private int BlockNum;
	private String fileName;
	private String fileType;
	private String Corp_ID;
	private Handler msgHandler;

	/**
	 * 下载大体积文件(已分块)
	 * @param fileName 文件名
	 * @param fileType 文件类型
	 * @param Corp_ID 账套号
	 * @param BlockNum 第N块
	 * @param BlockSize 数据块大小
	 * @param returnMessageHandler  主页面Handler对象
	 * @param msgNo      消息代号
	 * */
	public xWebServiceBigFileDownload(String fileName, String fileType,
			String Corp_ID, int BlockNum,int BlockSize,Handler returnMessageHandler,int msgNo) {
		
		this.fileName = fileName;
		this.fileType = fileType;
		this.Corp_ID = Corp_ID;
		this.BlockNum = BlockNum;
		this.BlockSize = BlockSize;
		msgHandler = returnMessageHandler;
		msgId = msgNo;
	}

	/**
	 * super.run() does nothing here because the thread has no Runnable target. An exception
	 * escaping xWcf posts an empty string, which the receiver cannot tell apart from an empty
	 * reply.
	 */
	public void run() {
		super.run();
		try {
			xWcf cWcf = new xWcf();
			String sRet = cWcf.downLoadFileByBlock("DownloadFileBlock", fileName,
					fileType, Corp_ID, BlockNum, BlockSize);
			this.sendResultMsg(sRet);

		} catch (Exception ex) {
			this.sendResultMsg("");
		}
	}

	public void sendResultMsg(String str_msg) {
		Message msg = new Message();
		msg.what = msgId;
		msg.obj = str_msg;
		msgHandler.sendMessage(msg);
	}
}
