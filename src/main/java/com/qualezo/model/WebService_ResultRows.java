/*
 * Holds a total count, a row list of any type, and two maxima.
 */
package com.qualezo.model;

import java.util.ArrayList;

/**
 * WebService返回结果模型
 */
public class WebService_ResultRows {

	/** 总数 */
	public int total;
	public ArrayList<?> rows; 
	
	public double MaxAmount;
	public int MaxOrderCount;

}
