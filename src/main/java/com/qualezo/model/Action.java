package com.qualezo.model;

import java.io.Serializable;

/**
 * 客户跟踪记录
 */
public class Action implements Serializable{

	/**
	 * Every field is a String, including IDs and times. The fixed serialVersionUID keeps existing
	 * serialized Action objects readable.
	 */
	private static final long serialVersionUID = 1L;
    /**Mobile SQLite*/
	public String id;
	/**主键*/
	public String Action_ID;
	/**事由*/
	public String Topic;
	/**机构ID*/
	public String Cust_ID;
	/**联系人ID*/
	public String Contactor_ID;
	/**地点*/
	public String Location;
	/**业务员ID*/
	public String User_ID;
	/**跟踪类别ID*/
	public String ActType;
	/**跟踪类别名称*/
	public String Name;
	/**开始时间*/
	public String StarTime;
	/**结束时间*/
	public String EndTime;
	/**结果*/
	public String Result;
	/**描述*/
	public String Description;
	/**备注*/
	public String Rem;
	/**地址*/
	public String Site;
	/**客户名称*/
	public String Cust_Name;
	/**数据所属机构*/
	public String Corp_ID;
	/**创建时间*/
	public String CreateTime;
	/**最后更新时间*/
	public String UpdateTime;
	/**最后更新人id*/
	public String UpdaterID;
	
	
}
