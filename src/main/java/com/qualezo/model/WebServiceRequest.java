package com.qualezo.model;

/**
 * WebService请求数据模型
 */
public class WebServiceRequest {

	/** soap方法 */
	public String Action;

	/** soap soapObject */
	public String Obj;

	/** 请求数据 */
	public String Data;
	
	

}
