package com.qualezo.model;

import java.io.Serializable;

/**
 * 任务
 */
public class Task implements Serializable {

	/**
	 * All times are strings, so they compare textually unless parsed. The fixed id keeps
	 * serialized Task objects compatible.
	 */
	private static final long serialVersionUID = 1L;
	/**Mobile SQLite*/
	public String id;
	/**发布人ID*/
	public String ReleaseUserID;
	/**任务主题*/
	public String Topic;
	/**任务内容*/
	public String TaskContent;
	/**执行人*/
	public String PerformUserID;
	/** 发布时间*/
	public String ReleaseTime;
	/** 开始时间*/
	public String StartTime;
	/** 结束时间*/
	public String EndTime;
	/** 状态*/
	public String TaskStatus; 
	/** 执行结果*/ 
	public String Result;
	/** 实际完成时间*/
	public String FinishTime;
	/** 创建时间*/
	public String CreateTime; 
	/** 数据所属机构*/
	public String Corp_ID;
	/** 最后更新时间*/
	public String UpdateTime;
	/** 最后更新人id*/
	public String UpdaterID;
	
	
}
