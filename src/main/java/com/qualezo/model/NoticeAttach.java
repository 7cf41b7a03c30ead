package com.qualezo.model;

/**
 * 公告附件
 */
public class NoticeAttach {

	/**Mobile SQLite*/
	public String id;
	/**主键*/
	public String NoticeID;
	/**文件名*/
	public String FileName;
	/**下载链接*/ 
	public String DownloadLink;
	/**数据所属机构*/
	public String Corp_ID;
	/**创建时间*/
	public String CreateTime;
	/**最后更新时间*/
	public String UpdateTime;
	/**最后更新人id*/
	public String UpdaterID;
	
	
}
