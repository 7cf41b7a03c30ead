package com.qualezo.model;

import java.io.Serializable;

/**
 * 付款信息
 */
public class Payment implements Serializable{

	/**
	 * Amount is a String and must be parsed before totals are computed. The fixed id keeps
	 * serialized Payment objects compatible.
	 */
	private static final long serialVersionUID = 1L;
	/**Mobile SQLite*/
	public String id;
	/**主键*/
	public String Payment_ID;
	/**机构id*/ 
	public String Cust_ID;
	/**机构名称*/
	public String Cust_Name;
	/**付款日期*/
	public String Payment_Date;
	/**付款类型*/
	public String Payment_Type;
	/**发票号码*/
	public String InvoiceNo;
	/**交易类型*/
	public String TransType;
	/**经办人ID*/
	public String Operator_ID;
	/**金额*/
	public String Amount;
	/**审批ID*/
	public String Review_ID;
	/**备注*/
	public String Rem;
	/**单据路径*/
	public String DocPath;
	/**数据所属机构*/
	public String Corp_ID;
	/**创建时间*/
	public String CreateTime;
	/**最后更新时间*/
	public String UpdateTime;
	/**最后更新人id*/
	public String UpdaterID;
	
	
}
