package com.qualezo.model;

/**
 * 公告反馈
 */
public class NoticeFeedBack {

	/**Mobile SQLite*/
	public String id;
	/**主键*/
	public String NoticeID;
	/**数据所属机构*/
	public String Corp_ID;
	/**创建时间*/
	public String CreateTime;
	/**最后更新时间*/
	public String UpdateTime;
	/**最后更新人id*/
	public String UpdaterID;
	/**反馈人id*/
	public String User_ID;
	/**反馈信息*/ 
	public String FeedBack;
	
}
