/*
 * Shows a two-item grid menu of location screens and opens the chosen one by class name. On
 * creation it asks BaseActivity.queryOperateList for the user's permitted operations. The reply
 * comes back to handler, which stores the parsed list or, on timeout or failure, shows a dialog
 * whose confirmation finishes the activity. The stored operateArray is passed to whichever screen
 * is opened; LiJiDingWeiActivity reads it to decide on auto-upload.
 */
package com.qualezo.shujucaiji;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

import com.qualezo.R;
import com.qualezo.activity.BaseActivity;
import com.qualezo.adpter.MyGridViewAdapter;
import com.qualezo.model.MainPageItem;
import com.qualezo.tool.Utility;

import java.util.ArrayList;
import java.util.List;

public class RealTimePositionActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private GridView gridView;
	private List<MainPageItem> list;
	private ProgressDialog pd;
	/**
	 * Message codes: 6 carries the operation-list reply, and 7 closes the screen after an error
	 * dialog.
	 */
	private int MSG_WHAT_QueryOperateList = 6, MSG_WHAT_InitFailed = 7;
	private String[] operateArray = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_realtimeposition);

		gridView = (GridView) findViewById(R.id.realtimeposition_gridView);
		loadMenuList();
		// list must be built by loadMenuList before the adapter is created.
		MyGridViewAdapter myAdapter = new MyGridViewAdapter(this, list);
		gridView.setAdapter(myAdapter);
		gridView.setOnItemClickListener(this);

		findViewById(R.id.realtimeposition_back).setOnClickListener(this);
		pd = ProgressDialog.show(this, "", "加载界面操作权限...");
		super.queryOperateList(handler, MSG_WHAT_QueryOperateList);
	}

	protected void loadMenuList() {
		list = new ArrayList<MainPageItem>();
		// Entries are shown in this order, and the position in onItemClick indexes this list.
		list.add(new MainPageItem("立即定位", "LiJiDingWeiActivity",
				R.drawable.lijidingwei, R.drawable.main_page_item_bg_blue));
		list.add(new MainPageItem("定位查询", "DingWeiChaXunActivity",
				R.drawable.dingweichaxun, R.drawable.main_page_item_bg_darkblue));
	}

	public Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Both checks run for every message and each acts only on its own what value;
			// returning true means nothing else handles the message.
			getOperateResult(msg);
			initFailed(msg);
			return true;
		}
	});

	private void getOperateResult(Message msg) {
		if (msg.what == MSG_WHAT_QueryOperateList) {
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				// On timeout or failure, the dialog is handed code 7, which initFailed turns into
				// finish, and operateArray stays null.
				Utility.confirmMessageBox2(RealTimePositionActivity.this,
						"操作超时，请检查网络后重试。", handler, MSG_WHAT_InitFailed);
			} else {
				if (Utility.isQuerySuccess(str_msg)) {
					// Only this success path sets operateArray; until the reply arrives it is null
					// and is passed on as null.
					operateArray = parserOperateList(str_msg);
				} else {
					Utility.confirmMessageBox2(RealTimePositionActivity.this,
							"加载失败，与服务器交互出现故障", handler, MSG_WHAT_InitFailed);
				}
			}
		}
	}

	private void initFailed(Message msg) {
		if (msg.what == MSG_WHAT_InitFailed) {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.realtimeposition_back:
			finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		MainPageItem info = list.get(position);
		if (info != null) {
			openAvtivityByName(info.getPermissionId());
		}
	}

	private void openAvtivityByName(String str_ActivityName) {
		String packageName = getPackageName();
		try {
			// The name is the app's package name plus ".shujucaiji." plus the item's name, so it
			// resolves only when the application package matches the Java package prefix:
			// "com.qualezo" gives com.qualezo.shujucaiji.LiJiDingWeiActivity.
			Class<?> activity = Class.forName(packageName + ".shujucaiji."
					+ str_ActivityName);

			Bundle mBundle = new Bundle();
			// The key "OperateArray" must match the one the opened screen reads from its intent.
			mBundle.putStringArray("OperateArray", operateArray);

			openActivity(activity, mBundle);

		} catch (ClassNotFoundException e) {
			// A name that does not resolve only prints the stack trace, and no screen opens.
			e.printStackTrace();
		}
	}
}
