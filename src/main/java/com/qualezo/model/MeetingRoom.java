package com.qualezo.model;

/**
 * 会议室信息
 */
public class MeetingRoom {

	/**Mobile SQLite*/
	public String id;
	/**会议室名称*/
	public String RoomName;
	/**会议室位置*/
	public String Locate;
	/**状态*/
	public String Status;
	/**备注*/
	public String Rem;
	/**固定电话*/
	public String Tel;
	/**数据所属机构*/
	public String Corp_ID;
	/**可用角色列表*/
	public String RoleList;

	
}
