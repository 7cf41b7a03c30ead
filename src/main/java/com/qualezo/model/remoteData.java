/*
 * Holds one record as public String fields, including nine numbered Data slots. It has no methods,
 * so any parsing or checking of these values happens in the code that fills it.
 */
package com.qualezo.model;

public class remoteData {

	 public String id;
	 public String Corp_ID;
	 public String UpdaterID;
	 public String UpdateTime;
	 public String FileID;
	 public String Data1;
	 public String Data2;
	 public String Data3;
	 public String Data4;	 
	 public String Data5;	 
	 public String Data6;	 
	 public String Data7;	 
	 public String Data8;	 
	 public String Data9;	 
	 public String DataID;	 
	 public String PickUserID;	 
	 public String CreateTime;	 
	 public String PicKTime;	 
	 public String Topic;	 
	 public String PickLocation;	 
}
