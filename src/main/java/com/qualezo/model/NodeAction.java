package com.qualezo.model;

/**
 * 工作流节点动作
 */
public class NodeAction {

	/**Mobile SQLite*/
	public String id;
	/**动作名*/
	public String actionName;
	/**结束状态*/
	public String endStatus;
	
}
