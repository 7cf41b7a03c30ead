package com.qualezo.model;

import java.io.Serializable;

/**
 * 发文（公文）
 */
public class Dispatch implements Serializable{

	/**
	 * attachCount is a String, so a count must be parsed before use. The fixed id keeps serialized
	 * Dispatch objects compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**Mobile SQLite*/
	public String id;
	/**发文机构ID*/
	public String DepartID;
	/**起草人ID*/
	public String User_ID;
	/** 起草人姓名*/
	public String Name;
	/** 发文机构名称*/
	public String DepartName;
	/** 发文字号*/
	public String dispatchNo;
	/** 发文标题*/
	public String topic;
	/** 发送单位*/
	public String toUnit;
	/** 密级*/
	public String secret;
	/** 缓急*/
	public String urgent;
	/** 文件等级*/
	public String grade;
	/** 签发人*/
	public String author;
	/** 签发日期*/
	public String signDate;
	/** 抄送*/
	public String copy;
	/** 附件数量*/
	public String attachCount;
	/**数据所属机构*/
	public String Corp_ID;

}
