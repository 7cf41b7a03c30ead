/*
 * Settings screen that reads and writes two preferences through Utility: "receiveNotice", a toggle
 * shown as a yes or no image, and "Path", the storage folder. init shows the stored values and
 * registers this activity as click handler for four views. onClick dispatches by view id to close
 * the screen, open password change, flip the notice toggle, or launch a folder picker. The
 * picker's chosen path arrives in onActivityResult, where it is both displayed and saved.
 */
package com.qualezo.other;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualezo.R;
import com.qualezo.tool.FilePath;
import com.qualezo.tool.Utility;

import java.io.File;

/**
 * 用户设置界面
 * 
 */
public class UserSetActivity extends Activity implements View.OnClickListener {
	private ImageView icon_YorN;
	private TextView tv_path;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_userset);
		init();
	}

	private void init() {
		icon_YorN = (ImageView) this.findViewById(R.id.imageView_yorN);
		tv_path = (TextView) this.findViewById(R.id.userset_StoragePath);
		// 通知栏显示设置
		String noticeStr = Utility.ReadPreference(this, "receiveNotice");
		// Any stored value other than the exact string "false", including an unset preference,
		// counts as enabled, so notices default to on.
		if (!noticeStr.equals("false")) {
			icon_YorN.setBackgroundResource(R.drawable.btn_yes);
		} else {
			icon_YorN.setBackgroundResource(R.drawable.btn_no);
		}
		// 存储路径设置
		if (Utility.ReadPreference(this, "Path").equals("")) {
			tv_path.setText(FilePath.getFilePath(File.separator
					+ "MCRM" + File.separator));
		} else {
			tv_path.setText(Utility.ReadPreference(this, "Path"));
		}
		this.findViewById(R.id.change_pwd).setOnClickListener(this);
		this.findViewById(R.id.YorN).setOnClickListener(this);
		this.findViewById(R.id.userset_back).setOnClickListener(this);
		this.findViewById(R.id.userset_changePath).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.userset_back:
			finish();
			break;
		case R.id.change_pwd:
			Intent intent = new Intent(this, ChangePasswordActivity.class);
			startActivity(intent);
			break;
		case R.id.YorN:
			rememberSet();
			break;
		case R.id.userset_changePath:
			Intent pIntent = new Intent(UserSetActivity.this,
					FileSelectActivity.class);
			// The value 4 is sent both as an extra and as the request code, while onActivityResult
			// checks the result code against 4.
			pIntent.putExtra("requestCode", 4);
			startActivityForResult(pIntent, 4);
			break;
		default:
			break;
		}
	}
	/**
	 * 接收通知的状态
	 */
	private void rememberSet() {
		String noticeStr = Utility.ReadPreference(this, "receiveNotice");
		// Same rule as init: anything but "false" is on, so the first tap from an unset state
		// writes "false" and shows the no image.
		if (!noticeStr.equals("false")) {
			Utility.WritePreference(UserSetActivity.this, "receiveNotice",
					"false");
			icon_YorN.setBackgroundResource(R.drawable.btn_no);
		} else {
			Utility.WritePreference(UserSetActivity.this, "receiveNotice",
					"true");
			icon_YorN.setBackgroundResource(R.drawable.btn_yes);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The picker's result code, not the request code, is compared with 4, so a result carrying
		// any other code leaves the displayed and stored path unchanged.
		if (resultCode == 4) {
			String path = data.getExtras().getString("Path");
			tv_path.setText(path);
			Utility.WritePreference(UserSetActivity.this, "Path",
					path);
		}
	}
}
