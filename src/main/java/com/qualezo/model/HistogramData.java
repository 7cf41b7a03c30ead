package com.qualezo.model;

/**
 * One int count per customer grade, A through F.
 */
public class HistogramData {

	/**A级*/
	public int Customer_A;
	/**B级*/
	public int Customer_B;
	/**C级*/
	public int Customer_C;
	/**D级*/
	public int Customer_D;
	/**E级*/
	public int Customer_E;
	/**F级*/
	public int Customer_F;
}
