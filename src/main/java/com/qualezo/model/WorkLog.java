package com.qualezo.model;

import java.io.Serializable;

/**
 * 工作日志
 */
public class WorkLog implements Serializable {

	/**
	 * LogDate and SubmitTime are plain strings. The fixed id keeps serialized WorkLog objects
	 * readable across builds.
	 */
	private static final long serialVersionUID = 1L;
	/** Mobile SQLite */
	public String id;
	/** 主键 */
	public String LogID;
	/** 发布者id */
	public String LogUserID;
	/** 主题 */
	public String Topic;
	/** 内容 */
	public String Content;
	/** 状态 */
	public String LogStatus;
	/** 日志日期 */
	public String LogDate;
	/** 提交时间 */
	public String SubmitTime;
	/** 审阅领导的ID号 */
	public String Superviser;
	/** 数据所属机构 */
	public String Corp_ID;
	/** 创建时间 */
	public String CreateTime;
	/** 最后更新时间 */
	public String UpdateTime;
	/** 最后更新人id */
	public String UpdaterID;

}
