package com.qualezo.model;

import java.io.Serializable;

/**
 * 公告数据
 */
public class Notice implements Serializable {

	/**
	 * AcceptUserIDS holds the whole receiver list in a single string. The fixed id keeps
	 * serialized Notice objects compatible.
	 */
	private static final long serialVersionUID = 1L;
	/**Mobile SQLite*/
	public String id;
	/**主键*/
	public String NoticeID;
	/**发布者id*/
	public String ReleaseUserID;
	/**发布所属部门*/
	public String Depart;
	/**读取级别*/
	public String ReadLevel;
	/**公告类型*/
	public String NoticeType;
	/**公告主题*/
	public String Topic;
	/**公告内容*/
	public String Content;
	/**公告状态*/
	public String NoticeStatus;
	/**发布时间*/
	public String ReleaseTime;
	/**失效时间*/
	public String ExpireTime;
	/**接收人ID列表*/
	public String AcceptUserIDS;
	/**数据所属机构*/
	public String Corp_ID;
	/**创建时间*/
	public String CreateTime;
	/**最后更新时间*/
	public String UpdateTime;
	/**最后更新人id*/
	public String UpdaterID;
	
	
}
