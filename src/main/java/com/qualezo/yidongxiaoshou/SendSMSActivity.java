/*
 * Checks the number and the text, then hands the message to SmsManager and closes; every other
 * registered button closes without sending.
 */
package com.qualezo.yidongxiaoshou;

import android.app.Activity;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.qualezo.R;
import com.qualezo.tool.Utility;

/**
 * 发送短信：号码由联系人详情传入（extra "number"），可修改
 */
public class SendSMSActivity extends Activity implements View.OnClickListener {

	private EditText et_number, et_sms;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sendsms);
		et_number = (EditText) findViewById(R.id.sendsms_number);
		et_sms = (EditText) findViewById(R.id.sendsms_sms);
		et_number.setText(getIntent().getStringExtra("number"));
		findViewById(R.id.sendsms_back).setOnClickListener(this);
		findViewById(R.id.sendsms_cancel).setOnClickListener(this);
		findViewById(R.id.sendsms_sure).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sendsms_sure:
			String number = et_number.getText().toString().trim();
			String text = et_sms.getText().toString();
			// The number is trimmed before checking and sending; the text is checked trimmed but
			// sent exactly as typed.
			if (number.equals("")) {
				Utility.messageBox(this, "请输入号码");
			} else if (text.trim().equals("")) {
				Utility.messageBox(this, "请输入短信内容");
			} else {
				SmsManager sms = SmsManager.getDefault();
				// 70 characters is the capacity of one SMS in UCS-2 encoding, as used for Chinese
				// text. Longer text is split by divideMessage and sent as a multipart message.
				if (text.length() > 70) {
					// No sent or delivery intents are passed, so the toast below only means the
					// message was handed to the system.
					sms.sendMultipartTextMessage(number, null, sms.divideMessage(text), null, null);
				} else {
					sms.sendTextMessage(number, null, text, null, null);
				}
				Toast.makeText(this, "短信已发送", Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
		// Covers the back and cancel buttons.
		default:
			finish();
			break;
		}
	}
}
