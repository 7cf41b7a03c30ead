package com.qualezo.model;

/**
 * WebService返回结果模型
 */
public class WebService_Result {

	/** 返回错误 */
	public String Err;

	/** 返回分块数 */
	public String BlockNum;

	/** 返回总数据分块数 */
	public String TotalBlock;

	/** 返回数据 */
	public String Data;

}
