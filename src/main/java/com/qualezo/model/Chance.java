package com.qualezo.model;

import java.io.Serializable;

/**
 * 潜在客户
 */
public class Chance implements Serializable{

	/**
	 * Est_Success and Est_Amount are strings and need parsing before any arithmetic. The fixed id
	 * keeps serialized Chance objects compatible.
	 */
	private static final long serialVersionUID = 1L;
	/**Mobile SQLite*/
	public String id;
	/**主键*/
	public String Chance_ID;
	/**客户主题*/
	public String Topic;
	/**客户机构ID*/
	public String Cust_ID;
	/**客户名称*/
	public String Cust_Name;
	/**客户联系人ID*/
	public String Contactor_ID;
	/**客户联系人名称*/
	public String Contactor_Name;
	/**具体需求*/
	public String Requirement;
	/**机会状态*/
	public String ChanceStatus;
	/**发现日期*/
	public String Chance_Date;
	/**预计成功率*/
	public String Est_Success;
	/**预计总金额*/
	public String Est_Amount;
	/**负责人ID*/
	public String Operator_ID;
	/**负责人名称*/
	public String Operator_Name;
	/**数据所属机构*/
	public String Corp_ID;
	/**创建时间*/
	public String CreateTime;
	/**最后更新时间*/
	public String UpdateTime;
	/**最后更新人id*/
	public String UpdaterID;
	
	
}
