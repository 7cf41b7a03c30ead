package com.qualezo.model;

import java.io.Serializable;

/**
 * 考勤
 */
public class Attendance implements Serializable{

	/**
	 * GPS coordinates and clock times are plain strings. The fixed id keeps serialized Attendance
	 * objects compatible.
	 */
	private static final long serialVersionUID = 1L;
	/**Mobile SQLite*/
	public String id;
	/**业务员ID*/
	public String UserID;
	/**日期*/
	public String Date;
	/**上班打卡时间*/
	public String ArriveTime;
	/**下班打卡时间*/
	public String LeaveTime;
	/**上班地点*/
	public String ArriveLocation;
	/**下班地点*/
	public String LeaveLocation;
	/**上班GPS坐标*/
	public String ArriveCord;
	/**下班GPS坐标*/
	public String LeaveCord;
	/**备注*/
	public String Rem;
	/**考勤状态*/
	public String AttendStatus;
	/**审核状态*/
	public String ReviewStatus;
	/**数据所属机构*/
	public String Corp_ID;
	/**创建时间*/
	public String CreateTime;
	/**最后更新时间*/
	public String UpdateTime;
	/**最后更新人id*/
	public String UpdaterID;
	
	
}
