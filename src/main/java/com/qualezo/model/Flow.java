package com.qualezo.model;

import java.io.Serializable;

/**
 * 工作流
 */
public class Flow implements Serializable{

	/**
	 * A fixed id, so serialized Flow objects remain readable.
	 */
	private static final long serialVersionUID = 1L;
	/**Mobile SQLite*/
	public String id;
	/**主键*/
	public String flowNo;
	/** 文档id */
	public String documentId;
	/** 文档编号 */
	public String documentNo;
	/** 流程状态 */
	public String status;
	/** 流程名 */
	public String flowName;
	/** 流程分类id */
	public String flowTypeId;
	/** 开始时间 */
	public String startTime;
	/** 更新时间 */
	public String updateTime;
	/** 开始人id */
	public String startUserId;
	/** 数据所属机构*/
	public String Corp_ID;
	/**
	 * User_ID and Name exist alongside startUserId, and the class does not relate them.
	 */
	public String User_ID;
	public String Name;
	public String flowStatusId;
	public String flag;
	public String statusName;

}
