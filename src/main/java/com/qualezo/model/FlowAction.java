package com.qualezo.model;

import java.io.Serializable;

/**
 * 工作流动作记录
 */
public class FlowAction implements Serializable{

	/**
	 * userId and User_ID are distinct fields, since Java names are case-sensitive.
	 */
	private static final long serialVersionUID = 1L;
	/**Mobile SQLite*/
	public String id;
	/**流程id*/
	public String flowId;
	/** 执行动作的人员 */
	public String userId;
	/** 执行动作的人员 */
	public String User_ID;
	/** 动作类型 */
	public String actionTypeId;
	/** 动作名 */
	public String actionName;
	/** 执行动作的人员 */
	public String Name;
	/** 执行时间 */
	public String actionTime;
	/** 备注 */
	public String note;
	
}
