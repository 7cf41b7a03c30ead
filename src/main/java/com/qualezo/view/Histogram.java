package com.qualezo.view;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * One bar of HistogramView: a rectangle of fixed width standing on the base line, its left edge at x.
 */
public class Histogram {

	private final int width;
	private final int baseY;
	private int x;
	private float height;

	public Histogram(int width, int baseY) {
		this.width = width;
		this.baseY = baseY;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getX() {
		return x;
	}

	public void drawSelf(Canvas canvas, Paint paint) {
		canvas.drawRect(x, baseY - height, x + width, baseY, paint);
	}
}
