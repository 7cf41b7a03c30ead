package com.qualezo.model;

import java.io.Serializable;

/**
 * 审批申请数据
 */
public class Apply implements Serializable {

	/**
	 * The field name ApplyStarus is used as it is spelled. The fixed id keeps serialized Apply
	 * objects compatible.
	 */
	private static final long serialVersionUID = 1L;
	/**Mobile SQLite*/
	public String id;
	/**申请单号*/
	public String ApplyID;
	/**申请内容*/
	public String ApplyContent;
	/**申请类别*/
	public String ApplyType;
	/**申请事由*/
	public String Topic;
	/**申请时间*/
	public String ApplyTime;
	/**开始时间*/
	public String StartTime;
	/**结束时间*/
	public String EndTime;
	/**申请人ID*/
	public String Apply_UserID;
	/**审批人ID*/
	public String Approve_UserID;
	/**申请状态*/
	public String ApplyStarus;
	/**审批意见*/
	public String Comment;
	/**数据所属机构*/
	public String Corp_ID;
	/**创建时间*/
	public String CreateTime;
	/**最后更新时间*/
	public String UpdateTime;
	/**最后更新人id*/
	public String UpdaterID;
	
	
}
