package com.qualezo.model;

import java.io.Serializable;

/**
 * 客户跟踪类别
 */
public class ActionType implements Serializable{

	/**
	 * A fixed id, so serialized ActionType objects stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	/**Mobile SQLite*/
	public String id;
	/**名称*/
	public String actionName;
    /**通知标志*/
	public String noticeFlag;
	/**起始状态*/
	public String startStatus;
	/**结束状态*/
	public String endStatus;
	/**工作流节点类型ID*/
	public String nodeTypeId;
	
	
}
