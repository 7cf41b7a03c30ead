package com.qualezo.model;

import java.io.Serializable;

/**
 * 客户报价信息
 */
public class Quote implements Serializable{

	/**
	 * TotalAmount is a String and Chance_ID holds a Chance reference as text. The fixed id keeps
	 * serialized Quote objects compatible.
	 */
	private static final long serialVersionUID = 1L;
	/**Mobile SQLite*/
	public String id;
	/**主键*/
	public String Quote_ID;
	/**客户ID*/
	public String Cust_ID;
	/**客户名称*/
	public String Cust_Name;
	/**客户联系人ID*/
	public String Contactor_ID;
	/**客户联系人姓名*/
	public String Contactor_Name;
	/**报价日期*/
	public String Quote_Date;
	/**总金额*/
	public String TotalAmount;
	/**销售机会ID*/
	public String Chance_ID;
	/**对方反馈*/
	public String Feadback;
	/**状态*/ 
	public String Status;
	/**导入单据*/
	public String DocPath;
	/**审批ID*/
	public String Review_ID;
	/**经办人ID*/
	public String Operator_ID;
	/**数据所属机构*/
	public String Corp_ID;
	/**创建时间*/
	public String CreateTime;
	/**最后更新时间*/
	public String UpdateTime;
	/**最后更新人id*/
	public String UpdaterID;
	
	
}
