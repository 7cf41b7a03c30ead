package com.qualezo.model;

/**
 * 工作流节点接收人信息
 */
public class NodeUser {

	/**Mobile SQLite*/
	public String id;
	/**主键*/
	public String UserId_id;
	/**角色id*/
	public String RoleID;
	/**用户id*/
	public String User_ID;
	/**姓名*/
	public String Name;
	
}
