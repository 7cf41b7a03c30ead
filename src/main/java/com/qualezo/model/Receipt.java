package com.qualezo.model;

import java.io.Serializable;

/**
 * 收文
 */
public class Receipt implements Serializable{

	/**
	 * Every field is a String, including receiptDate. The fixed id keeps serialized Receipt
	 * objects compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**Mobile SQLite*/
	public String id;
	/**来文类别名称*/
	public String fileType;
	/**来文单位名称*/
	public String fromUnit;
	/**来文字号*/
	public String fromNo;
	/**来文标题*/
	public String topic;
	/**收文编号*/
	public String receiptNo;
	/**收文日期*/
	public String receiptDate;
	/**收文人ID*/
	public String receiptor;
	/**数据所属机构*/
	public String Corp_ID;

}
