/*
 * Pairs an incoming Smack file transfer request with its list position.
 */
package com.qualezo.model;

import org.jivesoftware.smackx.filetransfer.FileTransferRequest;

/**
 * IM 文件传输功能请求数据类
 */
public class IMFileRequestInfo {
	
	public int position;// listview中的位置
	public FileTransferRequest request;// 文件传输请求
	
}
