/*
 * Plain record whose fields are all public mutable Strings with no behavior, so callers read and
 * set them directly.
 */
package com.qualezo.model;

public class interest {
	public String id;
	 public String Corp_ID;
	 public String UpdaterID;
	 public String UpdateTime;	 
	 public String PickUserID;
	 public String CreateTime;	 
	 public String InterestType;	 
	 public String Location;	 
	 public String Loc_Describe;	 
	 public String FileID;	 
	 public String PickTIme;	 
	 public String Topic;	 
	 public String Rem;	 
}
