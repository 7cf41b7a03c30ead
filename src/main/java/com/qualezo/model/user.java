/*
 * Plain user record held as public Strings. ChangePasswordActivity fills it from a v_user query
 * through Gson and serializes it back to update a_user.
 */
package com.qualezo.model;

public class user {
	public String id;
	 public String Corp_ID;
	 public String User_ID;
	 public String PassMd5;
	 public String PassExpaireDate;
	 public String Name;
	 public String Depart;
	 public String DepartName;	 
	 public String Position;	 
	 public String RoleID;	 
	 public String RoleID_id;	 
	 public String Superviser;	 
	 public String CellPhone;	 
	 public String IMSI;	 
	 public String Rem;	 
	 public String UpdateTime;	 
	 public String UpdaterID;	 
	 public String CreateTime;	 	 	 
}
