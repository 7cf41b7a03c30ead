package com.qualezo.model;

import java.io.Serializable;

/**
 * 联系人信息数据
 */
public class Contact implements Serializable{

	/**
	 * Phone, email and IM values are free strings with no format check. The fixed id keeps
	 * serialized Contact objects compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**Mobile SQLite*/
	public String id;
	/** 主键*/
	public String Contact_ID;
	/** 机构ID*/
	public String CustID;
	/** 机构名称*/
	public String Cust_Name;
	/** 名字*/
	public String Name;
	/** 性别*/
	public String Sex;
	/** 联系电话*/
	public String Tel;
	/** 手机*/
	public String CellPhone;
	/** 电邮*/
	public String Email;
	/** 即时通讯*/
	public String IM;
	/** 职位*/
	public String ContactPosition;
	/** 其它*/
	public String Rem;
	/** 部门*/
	public String ContactDepartment;
	/** 数据所属机构*/
	public String Corp_ID;
	/** 创建时间*/
	public String CreateTime;
	/** 最后更新时间*/
	public String UpdateTime;
	/** 最后更新人id*/
	public String UpdaterID;

}
