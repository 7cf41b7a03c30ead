package com.qualezo.model;

/**
 * 用户发起工作流类型表
 */
public class RoleStartFlow {

	/**Mobile SQLite*/
	public String id;
	/**流程名*/
	public String flowName;
	
}
