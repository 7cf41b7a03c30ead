/*
 * Compound widget that inflates an image button and a caption from a layout into itself, with
 * setters for the button image and the caption text.
 */
package com.qualezo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualezo.R;

public class ImageBtnWithText extends LinearLayout {

	private ImageButton mBtn;
	private TextView mTv;

	public ImageBtnWithText(Context context) {
		this(context, null);
	}

	public ImageBtnWithText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attaching to this as root makes the inflated views children of this LinearLayout, so the
		// findViewById calls must come after it.
		LayoutInflater.from(context).inflate(R.layout.imagebtn_with_text, this,
				true);
		mBtn = (ImageButton) this.findViewById(R.id.ImgBtnWithText_imgbtn);
		mTv = (TextView) this.findViewById(R.id.ImgBtnWithText_text);
	}


	public void setButtonImageResource(int resId){
		mBtn.setImageResource(resId);
	}
	public void setTextViewText(String text){
		mTv.setText(text);
	}
}
