package com.qualezo.model;

/**
 * 机构信息
 */
public class Corp {

	/**Mobile SQLite*/
	public String id;
	/**主键*/
	public String Corp_ID;
	/** 名称*/
	public String Corp_Name;
	/** 联系人*/
	public String Contact_Name;
	/** 移动电话*/
	public String Mobile;
	/** 最大用户数*/
	public String MaxUser;
	/** 电子邮箱*/
	public String Mail;
	/** 空间大小*/
	public String DiskSpace;
	/** 注册码*/ 
	public String CrCode;
	/** 启用状态*/
	public String IsOk; 
	/** 创建时间*/
	public String CreateTime;
	/** 最后更新时间*/
	public String UpdateTime;
}
