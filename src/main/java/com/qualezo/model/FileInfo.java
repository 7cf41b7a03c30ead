package com.qualezo.model;

import java.io.Serializable;

/**
 * 文档表
 */
public class FileInfo implements Serializable{

	/**
	 * Size is a String, so parse it before comparing or summing. The fixed id keeps serialized
	 * FileInfo objects compatible.
	 */
	private static final long serialVersionUID = 1L;
	/**Mobile SQLite*/
	public String id;
	/**主键*/
	public String FileID;
	/** 文件路径名*/
	public String FileName;
	/** 文件位置（外部链接）*/
	public String Location;
	/** 位置描述*/
	public String Loc_Describe;
	/** 备注 */
	public String Rem;
	/** 文件大小 */
	public String Size;
	/** 作者*/
	public String Author;
	/** 文件类型 */
	public String FileType;
	/** 是否共享 */
	public String Share;
	/** 共享级别 */
	public String ShareLevel;
	/** 共享部门范围 */
	public String Depart;
	/** 下载地址（内部链接）*/
	public String DownloadLink;
	/** 业务员id*/
	public String Cust_ID; 
	/**创建时间*/
	public String CreateTime;
	/** 最后更新人ID*/
	public String UpdaterID;
	/**数据所属机构*/
	public String Corp_ID;
	/** 最后更新时间*/
	public String UpdateTime;
	
	
}
