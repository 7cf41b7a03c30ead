package com.qualezo.model;

/**
 * 会议室申请
 */
public class MeetingRoomApply {

	/**Mobile SQLite*/
	public String id;
	/**会议室id*/
	public String MeetingRoomID;
	/**申请事由*/
	public String Topic;
	/**开始时间*/
	public String StartTime;
	/**结束时间*/
	public String EndTime;
	/**状态*/
	public String ApplyStatus;
	/**申请人ID*/
	public String UserID;
	/**申请人部门*/
	public String UserApartment;
	/**联系电话*/
	public String UserTel;
	/**参会人员*/
	public String Participants;
	/**备注*/
	public String Rem;
	/**申请时间*/
	public String ApplyDate;
	/**数据所属机构*/
	public String Corp_ID;
	
	
}
