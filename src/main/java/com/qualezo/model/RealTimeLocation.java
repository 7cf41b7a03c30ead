package com.qualezo.model;

import java.io.Serializable;

/**
 * 实时位置汇报模型
 */
public class RealTimeLocation implements Serializable{

	/**
	 * Location holds both coordinates in one string. The fixed id keeps serialized objects
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
	/**Mobile SQLite*/
	public String id;
	/**业务员id*/
	public String User_ID;
	/**定位结果（使用GPS信号定位或使用移动网络定位）*/
	public String Description;
	/** 经纬度 */
	public String Location;
	/** 时间 */
	public String Time;
	/** 备注 */
	public String Rem;
	/** 数据所属机构*/
	public String Corp_ID;
	
	
}
