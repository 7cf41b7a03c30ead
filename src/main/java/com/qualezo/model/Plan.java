package com.qualezo.model;

import java.io.Serializable;

/**
 * 工作计划
 */
public class Plan implements Serializable {

	/**
	 * StartTime, EndTime and AlarmTime are plain strings, not dates. The fixed id keeps serialized
	 * Plan objects compatible.
	 */
	private static final long serialVersionUID = 1L;
	/**Mobile SQLite*/
	public String id;
	/**主键*/
	public String PlanID;
	/**工作计划主题*/
	public String Topic;
	/**工作计划类型*/
	public String PlanType;
	/**工作内容*/
	public String PlanContent;
	/**计划状态*/
	public String PlanStatus;
	/**主要执行人ID*/
	public String Plan_UserID;
	/**计划执行记录*/
	public String Record;
	/**计划开始时间*/
	public String StartTime;
	/**计划结束时间*/
	public String EndTime;
	/**执行审批人ID*/
	public String PlanReviewUserID;
	/**提醒时间*/
	public String AlarmTime;
	/**数据所属机构*/
	public String Corp_ID;
	/**创建时间*/
	public String CreateTime;
	/**最后更新时间*/
	public String UpdateTime;
	/**最后更新人id*/
	public String UpdaterID;
	
	
}
