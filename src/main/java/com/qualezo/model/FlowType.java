package com.qualezo.model;

import java.io.Serializable;

/**
 * 工作流类型信息
 */
public class FlowType implements Serializable{

	/**
	 * A fixed id keeps serialized FlowType objects compatible.
	 */
	private static final long serialVersionUID = 1L;
	/**Mobile SQLite*/
	public String id;
	/** 主键 */
	public String flowName;
	/** 问题 */
	public String issue;
	/** 备注 */
	public String Rem;
	/** 数据所属机构*/
	public String Corp_ID;
	
	
}
