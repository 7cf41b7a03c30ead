/*
 * Deletes server files on a background thread. It calls xWcf.deleteFiles with an operation name
 * chosen by the caller, then posts the result string, or an exception's text, to the Handler as
 * message msgId.
 */
package com.qualezo.tool;

import android.os.Handler;
import android.os.Message;

/**
 * 删除文件
 * */
public class xWebServiceFileDeletes extends Thread {
	private int msgId;
	private String str_funcName;
	private String serverFileNames;
	private String Corp_ID;
	private Handler msgHandler;

	public xWebServiceFileDeletes(String str_funcName,String serverFileNames,
			String Corp_ID,Handler msgHandler,int msgId) {
		
		this.str_funcName=str_funcName;
		this.serverFileNames = serverFileNames;
		this.Corp_ID = Corp_ID;
		this.msgHandler = msgHandler;
		this.msgId = msgId;
		
	}

	/**
	 * The xWcf is created inside run, so each thread has its own request state.
	 */
	public void run() {
		super.run();
		try {
			xWcf cWcf = new xWcf();
			String sRet = cWcf.deleteFiles(str_funcName,serverFileNames,Corp_ID);
			this.sendResultMsg(sRet);

		} catch (Exception ex) {
			this.sendResultMsg(ex.toString());
		}
	}

	public void sendResultMsg(String str_msg) {
		Message msg = new Message();
		msg.what = msgId;
		msg.obj = str_msg;
		msgHandler.sendMessage(msg);
	}
}
