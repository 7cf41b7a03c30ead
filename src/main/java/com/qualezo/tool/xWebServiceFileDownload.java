/*
 * Downloads a whole file on its own thread through xWcf.downLoadFile with operation DownloadFile,
 * then posts the reply string to the Handler under msgId.
 */
package com.qualezo.tool;

import android.os.Handler;
import android.os.Message;

/**
 * 下载文件
 * */
public class xWebServiceFileDownload extends Thread {
	private int msgId;
	private String fileName;
	private String fileType;
	private String Corp_ID;
	private Handler msgHandler;

	public xWebServiceFileDownload(String fileName, String fileType,String Corp_ID,
			Handler returnMessageHandler, int msgNo) {
		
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
			String sRet = cWcf.downLoadFile("DownloadFile",fileName,fileType, Corp_ID);
			this.sendResultMsg(sRet);

		} catch (Exception ex) {
			// An exception escaping xWcf is reported as an empty string, the same value an empty
			// reply gives.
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
