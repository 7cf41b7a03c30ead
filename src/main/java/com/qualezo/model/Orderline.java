package com.qualezo.model;

/**
 * 订单附表
 */
public class Orderline {

	/**Mobile SQLite*/
	public String id;
	/**主键*/
	public String Order_ID;
	/**产品主键*/
	public String Product_ID;
	/**数量*/
	public String Number;
	/**单价*/
	public String UnitPrice;
	/**总额*/
	public String Amount;
	/**备注*/
	public String Rem;
	/**数据所属机构*/
	public String Corp_ID;
	/**创建时间*/
	public String CreateTime;
	/**最后更新时间*/
	public String UpdateTime;
	/**最后更新人ID*/
	public String UpdaterID;
	/**产品名称*/
	public String Product_Name;
	
	
}
