package com.qualezo.model;

import java.io.Serializable;

/**
 * 机构信息表
 */
public class Customer implements Serializable{

	/**
	 * Every field, including Location and PostCode, is a String. The fixed id keeps serialized
	 * Customer objects readable.
	 */
	private static final long serialVersionUID = 1L;
	/**Mobile SQLite*/
	public String id;
	/**主键*/
	public String Cust_ID;
	/** 机构名称*/
	public String Cust_Name;
	/** 地址*/
	public String Address;
	/** 网址*/
	public String NetAddress;
	/** 机构类别*/
	public String CustType;
	/** 业务员ID*/
	public String User_ID;
	/** 电话*/
	public String Tel;
	/** 地理位置*/
	public String Location;
	/** 上级机构*/
	public String HigherLevelUnits;
	/** 创建时间*/
	public String CreateTime;
	/** 备注*/
	public String Rem;
	/** ImageID*/
	public String ImageID;
	/** 邮编*/
	public String PostCode;
	/** 传真*/
	public String Fax;
	/** 最后更新时间*/
	public String UpdateTime;
	/** 最后更新人ID*/
	public String UpdaterID;
	/** 数据所属机构*/
	public String Corp_ID;
	
}
