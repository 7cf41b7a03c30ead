package com.qualezo.model;

/**
 * 机构部门信息
 */
public class Depart {

	/**主键*/
	public String id;
	/** 部门名称*/
	public String DepartName;
	/** 部门编号*/
	public String DepartID;
	/** 上级机构*/ 
	public String SuperDepartID;
	/** 部门领导角色*/
	public String HeadRoleID;
	/** 备注*/
	public String Rem;
	/** 数据所属机构*/
	public String Corp_ID;
	
}
