/*
 * Plain role record; both permission lists are single Strings.
 */
package com.qualezo.model;

public class role {
	public String id;
	 public String Corp_ID;
	 public String RoleID;
	 public String RoleName;
	 public String PcPermissionIdList;	 
	 public String TermPermissionIdList;	 	 	 
}
