package com.qualezo.model;

import java.io.Serializable;

/**
 * 产品信息表
 */
public class Product implements Serializable{

	/**
	 * Price is a String, so parse it before calculating with it. The fixed id keeps serialized
	 * Product objects readable.
	 */
	private static final long serialVersionUID = 1L;
	/**Mobile SQLite*/
	public String id;
	/**主键*/
	public String Product_ID;
	/**产品名称*/
	public String Product_Name;
	/**单价*/
	public String Price;
	/**计量单位 PName*/
	public String PName;
	/**规格*/
	public String Style;
	/**生产厂家*/
	public String Productor;
	/**参数*/
	public String Param;
	/**图片地址*/
	public String ImagePath;
	/**经销商ID*/
	public String Distributer_ID;
	/**经销商名称*/
	public String Distributer_IDName;
	/**供应商ID*/
	public String Supplier_ID;
	/**供应商姓名*/
	public String Supplier_IDName;
	/**售后服务商*/
	public String Servicer_ID;
	/**售后服务商名称*/
	public String Servicer_IDName;
	/**数据所属机构*/
	public String Corp_ID;
	/**创建时间*/
	public String CreateTime;
	/**最后更新时间*/
	public String UpdateTime;
	/**最后更新人id*/
	public String UpdaterID;
	
	
}
