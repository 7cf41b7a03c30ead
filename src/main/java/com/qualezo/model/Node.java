package com.qualezo.model;

/**
 * 工作流节点实例
 */
public class Node {

	/**Mobile SQLite*/
	public String id;
	/**流程id*/
	public String flowId;
	/**节点类型id*/
	public String nodeTypeId;
	/**业务员id*/
	public String userId;
	/**更新时间*/
	public String updateTime;
	/**释放时间*/
	public String releaseTime;
	/**完成*/
	public String finish;
	/**状态*/
	public String status;
	
}
