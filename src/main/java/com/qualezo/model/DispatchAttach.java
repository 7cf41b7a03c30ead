package com.qualezo.model;

/**
 * 发文（公文）附件
 */
public class DispatchAttach {

	/**Mobile SQLite*/
	public String id;
	/**dispatch表ID*/
	public String dispatchId;
	/**附件名称*/
	public String fileName;
	/**附件列表中的文件名*/
	public String serverFileName;

}
