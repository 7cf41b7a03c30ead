/*
 * Holds one module permission row and orders rows by the numeric value of PermissionNo.
 */
package com.qualezo.model;

/**
 * 模块表
 */
public class TermPermission implements Comparable<TermPermission>{

	/**主键*/
	public Integer id;
	/** 模块主键*/
	public String PermissionId;
	/** 选项卡ID*/
	public String PermissionTabId;
	/** 模块编号*/
	public String PermissionNo;
	/** 窗体名称*/
	public String PermissionResName;
	/** 窗体标题*/
	public String PermissionTitle;
	/** 机构ID*/
	public String Corp_ID;
	
	public String getPermissionNo() {
		return PermissionNo;
	}

	public void setPermissionNo(String permissionNo) {
		PermissionNo = permissionNo;
	}

	@Override
	public int compareTo(TermPermission another) {
		// Compares numerically, not as text: "12" against "3" gives 9, so "12" sorts after "3". A
		// null or non-numeric number throws.
		return Integer.parseInt(this.getPermissionNo()) - Integer.parseInt(another.getPermissionNo());
	}
}
