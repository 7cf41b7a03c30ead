/*
 * Runs a generic web-service call on a background thread and posts the result string to a Handler
 * as message msgId. The constructor chosen decides the form: one name and value, or parallel
 * arrays of names and values. hasParamArrays records that choice, and run uses it to pick the
 * matching xWcf.callWebService overload.
 */
package com.qualezo.tool;

import android.os.Handler;
import android.os.Message;

public class xWebServiceRequest extends Thread {
	private int msgId;
	private String str_funcName;
	private String str_req;
	private String str_paraName;
	private String[] l_str_paraName;
	private String[] l_str_paraValue;
	private Handler msgHandler;
	/**
	 * Set only by the array constructor; the fields the other constructor fills stay null.
	 */
	private boolean hasParamArrays = false;

	public xWebServiceRequest(String str_funcName, String str_paraName,
			String str_req, Handler msgHandler, int msgId) {
		this.str_funcName = str_funcName;
		this.str_paraName = str_paraName;
		this.str_req = str_req;
		this.msgHandler = msgHandler;
		this.msgId = msgId;
		hasParamArrays = false;
	}

	public xWebServiceRequest(String str_funcName, String[] str_paraName,
			String[] str_req, Handler msgHandler, int msgId) {
		this.str_funcName = str_funcName;
		this.l_str_paraName = str_paraName;
		this.l_str_paraValue = str_req;
		this.msgHandler = msgHandler;
		this.msgId = msgId;
		hasParamArrays = true;
	}

	public void run() {
		super.run();
		try {
			xWcf cWcf = new xWcf();

			String sRet = "";
			if (hasParamArrays) {
				sRet = cWcf.callWebService(str_funcName, l_str_paraName,
						l_str_paraValue);
			} else {
				sRet = cWcf.callWebService(str_funcName, str_paraName, str_req);
			}
			this.sendResultMsg(sRet);

		} catch (Exception ex) {
			// xWcf already returns its own failures as strings, so this catch covers whatever else
			// is thrown and reports it as an empty string.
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
