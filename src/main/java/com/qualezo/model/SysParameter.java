package com.qualezo.model;

/**
 * 系统参数数据
 */
public class SysParameter {

	/**Mobile SQLite*/
	public String id;
	/**主键*/
	public String ParaID;
	/**参数名称*/
	public String ParaName;
	/**参数数据*/
	public String Data;
	/** 机构ID*/
	public String Corp_ID;

}
