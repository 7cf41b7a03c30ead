package com.qualezo.tool;

import android.widget.ImageView;
import android.widget.TextView;

/* 
 * 用于显示列表
 * ImageView iv 
 * TextView t1 
 * TextView t2
 * TextView t3 
 * TextView tv 
 */
public final class ViewHolder {
	public ImageView iv;

	public TextView t1;
	public TextView t2;
	public TextView t3;
	public TextView tv;
}
