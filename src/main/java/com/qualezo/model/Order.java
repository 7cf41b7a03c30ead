package com.qualezo.model;

import java.io.Serializable;

/**
 * 订单主表
 */
public class Order implements Serializable{

	/**
	 * TotalAmount and Balance are strings, so arithmetic needs parsing first. The fixed id keeps
	 * serialized Order objects compatible.
	 */
	private static final long serialVersionUID = 1L;
	/**Mobile SQLite*/
	public String id;
	/**主键*/
	public String Order_ID;
	/**合同总额*/
	public String TotalAmount;
	/**待收款*/
	public String Balance;
	/**机构ID*/
	public String Cust_ID;
	/**机构名称*/
	public String Cust_Name;
	/**联系人ID*/
	public String Contact_ID;
	/**联系人姓名*/
	public String Contactor_Name;
	/**业务员ID*/
	public String Operator_ID;
	/**订单日期*/
	public String Order_Date;
	/**要求交货日期*/
	public String Require_Date;
	/**审核ID*/
	public String Review_ID;
	/**单据状态*/ 
	public String Status;
	/**备注*/
	public String Rem;
	/**单据路径*/
	public String DocPath;
	/**报价单ID*/
	public String Quote_ID;
	/**数据所属机构*/
	public String Corp_ID;
	/**创建时间*/
	public String CreateTime;
	/**最后更新时间*/
	public String UpdateTime;
	/**最后更新人ID*/
	public String UpdaterID;
	
	
}
