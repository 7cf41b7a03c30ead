/*
 * Uploads a whole file in one request on a background thread through xWcf.UploadPhoto with
 * operation UploadFile, then posts the result string to the Handler under msgId.
 */
package com.qualezo.tool;

import android.os.Handler;
import android.os.Message;

/**
 * 上传文件
 * */
public class xWebServiceFileUpload extends Thread {
	private int msgId;
	private byte[] fileStream;
	private String fileName;
	private String fileType;
	private String Corp_ID;
	private Handler msgHandler;

	public xWebServiceFileUpload(byte[] fileStream, String fileName,
			String fileType, String Corp_ID, Handler returnMessageHandler,
			int msgNo) {
		
		this.fileStream = fileStream;
		this.fileName = fileName;
		this.fileType = fileType;
		this.Corp_ID = Corp_ID;
		msgHandler = returnMessageHandler;
		msgId = msgNo;
	}

	public void run() {
		super.run();
		try {
			xWcf cWcf = new xWcf();
			String sRet = cWcf.UploadPhoto("UploadFile",fileStream, fileName, fileType, Corp_ID);
			this.sendResultMsg(sRet);

		} catch (Exception ex) {
			// Exceptions thrown while xWcf builds the request, outside its own try, arrive here
			// and are posted as an empty string.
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
