/*
 * Caps an EditText at maxLen characters by trimming whatever an edit pushes past the limit, then
 * shows a short toast worded either for digits or for characters.
 */
package com.qualezo.adpter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

/**
 * 限制输入框的最大长度，超出部分截去并提示
 */
public class MaxLengthWatcher implements TextWatcher {

	/**
	 * Used only to show the toast.
	 */
	private final Context context;
	private final int maxLen;
	private final EditText editText;
	private final boolean isNumber;

	public MaxLengthWatcher(Context context, int maxLen, EditText editText) {
		this(context, maxLen, editText, false);
	}

	public MaxLengthWatcher(Context context, int maxLen, EditText editText, boolean isNumber) {
		this.context = context;
		this.maxLen = maxLen;
		this.editText = editText;
		this.isNumber = isNumber;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Deleting from s calls afterTextChanged again, but the length is then exactly maxLen, so
		// the check fails and there is no loop. For example, with maxLen 11, pasting 15 characters
		// removes positions 11 to 14.
		if (s.length() > maxLen) {
			s.delete(maxLen, s.length());
			// Moves the cursor to the end of the text that was kept.
			editText.setSelection(maxLen);
			Toast.makeText(context, isNumber ? "最多输入" + maxLen + "位数字" : "最多输入" + maxLen + "个字",
					Toast.LENGTH_SHORT).show();
		}
	}
}
