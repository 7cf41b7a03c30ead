package com.qualezo.model;

/**
 * 收文（公文）附件
 */
public class ReceiptAttach {

	/**Mobile SQLite*/
	public String id;
	/**receipt表ID*/
	public String receiptId;
	/**附件名称*/
	public String fileName;
	/**附件列表中的文件名*/
	public String serverFileName;

}
