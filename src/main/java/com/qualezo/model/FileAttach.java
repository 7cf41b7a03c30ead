package com.qualezo.model;

/**
 * 项目文档表
 */
public class FileAttach {

	/**Mobile SQLite*/
	public String id;
	/**主键*/
	public String FileID;
	/** 文件路径名*/
	public String FileName;
	/** 下载地址*/
	public String DownloadLink;
	/** 最后更新人ID*/ 
	public String UpdaterID;
	/** 最后更新时间*/
	public String UpdateTime;
	/** 数据所属机构*/
	public String Corp_ID;
	/** 创建时间*/
	public String CreateTime;
}
