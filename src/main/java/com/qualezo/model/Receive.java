package com.qualezo.model;

import java.io.Serializable;

/**
 * 收款信息
 */
public class Receive implements Serializable{

	/**
	 * The id is 2, not 1. Changing it again breaks reading earlier serialized Receive objects. The
	 * timestamps here are CreateDate and UpdateDate, not CreateTime.
	 */
	private static final long serialVersionUID = 2L;
	/**Mobile SQLite*/
	public String id;
	/**主键*/
	public String Receive_ID;
	/**机构ID*/ 
	public String Cust_ID;
	/**机构名称*/
	public String Cust_Name;
	/**订单ID*/ 
	public String Order_ID;
	/**服务单号*/
	public String Service_ID;
	/**收款日期*/
	public String Receive_Date;
	/**交易类型*/
	public String TransType;
	/**收款类型*/
	public String Receive_Type;
	/**发票号码*/
	public String InvoiceNo;
	/**经办人ID*/
	public String Operator_ID;
	/**金额*/
	public String Amount;
	/**审批ID*/
	public String Review_ID;
	/**数据所属机构*/
	public String Corp_ID;
	/**备注*/
	public String Rem;
	/**单据路径*/
	public String DocPath;
	/**创建时间*/ 
	public String CreateDate;
	/**最后更新时间*/
	public String UpdateDate;
	/**最后更新人id*/
	public String UpdaterID;
	
	
	
}
