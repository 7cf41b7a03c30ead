package com.qualezo.model;

/**
 * 角色操作表
 */
public class RoleOperate {

	/**Mobile SQLite*/
	public String id;
	/**模块主键*/
	public String PermissionId;
	/**角色id*/
	public String RoleID;
	/**操作类型*/
	public String OpType;
	/**所含操作编号*/ 
	public String OperateList;
	/** 机构ID*/
	public String Corp_ID;
	
	
}
