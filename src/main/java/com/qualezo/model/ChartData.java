package com.qualezo.model;

/**
 * Per-customer totals. Unlike the string amounts in the other models, the total is a double and
 * the count an int.
 */
public class ChartData {

	/*客户主键*/
	public String Cust_ID;
	/*客户名称*/
	public String Cust_Name;
	/*总额*/
	public double TotalAmount;
	/*总订单数*/
	public int OrderCount;
}
