/*
 * Shows a data-entry form whose fields are defined on the server and inserts the entered values as
 * a new a_remoteData record. The screen loads in a chain of steps: onCreate asks for the user's
 * operate list, getOperateResult then queries the a_sysParameter captions, and
 * onMessage_loadSysParam builds the form and, when an "id" extra is present, loads that record
 * into it. Every server reply and dialog answer returns through myHandler. myHandler tells the
 * steps apart by msg.what, using the i_msg_* and MSG_WHAT_* codes. Submitting runs checkInput,
 * then a confirm dialog, then SubmmitData, and the insert reply comes back through myHandler.
 */
package com.qualezo.shujucaiji;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.activity.BaseActivity;
import com.qualezo.adpter.MaxLengthWatcher;
import com.qualezo.model.SysParameter;
import com.qualezo.model.remoteData;
import com.qualezo.tool.Globle;
import com.qualezo.tool.LogUtil;
import com.qualezo.tool.Utility;

import java.util.ArrayList;
import java.util.List;

public class RemoteDataActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Generated views get fixed id ranges: caption i is 1000+i, edit text i is 2000+i, and the
	 * submit button is 3000. For example, the third field's edit text is 2002, and
	 * findViewById(editTextId + i) depends on this. With 1000 or more captions, the caption ids
	 * would run into the edit text range.
	 */
	private int captionId = 1000;
	private int editTextId = 2000;
	private int buttonId = 3000;
	private Button btn_back;
	private Button btn_search;
	private ProgressDialog pd;
	private Button btn_Submit;
	private String[] strArray_Captions;
	/**
	 * Message codes that myHandler dispatches on; each reply handler checks one of them, so they
	 * must stay distinct.
	 */
	private int i_msg_loadSysParam = 1;
	private int i_msg_submmitData = 2;
	private int i_msg_confirmSubmmit = 3;
	private int i_msg_loadIntentData = 4;
	private int MSG_WHAT_QueryOperateList = 6;
	private int MSG_WHAT_InitFailed = 7;
	
	
	/**
	 * Holds the parsed operate list. It stays null until the operate-list reply arrives, and it is
	 * passed to setOperateForm and to the list screen.
	 */
	private String[] operateArray = null;
	@SuppressLint("HandlerLeak")
	final Handler myHandler = new Handler() {

		// Any message first dismisses the current progress dialog, including a confirm-dialog
		// answer. The message is then offered to all six handlers, and each one acts only on its
		// own what code.
		@Override
		public void handleMessage(Message msg) {
			if (RemoteDataActivity.this.pd != null) {
				RemoteDataActivity.this.pd.dismiss();
				RemoteDataActivity.this.pd = null;
			}
			Utility.checkLoadStatus(RemoteDataActivity.this);
			
			
			onMessage_loadSysParam(msg);
			onMessage_submmitData(msg);
			onMessage_confirmSubmmit(msg);
			onMessage_loadIntentData(msg);
			getOperateResult(msg);
			initFailed(msg);
		}
	};

	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 去掉标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Shown before the first query and dismissed by myHandler when the reply arrives; it is
		// cancelable so the user can leave while waiting.
		pd = ProgressDialog.show(this, "", "正在加载...");
		pd.setCancelable(true);
		
		// 查询用户可操作列表
				queryOperateList(myHandler,MSG_WHAT_QueryOperateList);
	}
	
	/**
	 * First link of the load chain. On a timeout or a failed query, the box posts
	 * MSG_WHAT_InitFailed back, and initFailed closes the screen. On success, operateArray is
	 * stored before the caption query starts, so buildLayout's setOperateForm sees it.
	 */
	private void getOperateResult(Message msg) {
		if (msg.what == MSG_WHAT_QueryOperateList) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.confirmMessageBox2(RemoteDataActivity.this, "操作超时，请检查网络后重试。",myHandler,MSG_WHAT_InitFailed);
				return;
			}
			if (!Utility.isQuerySuccess(str_msg)) {
				Utility.confirmMessageBox2(RemoteDataActivity.this, "加载失败，与服务器交互出现故障",myHandler,MSG_WHAT_InitFailed);
				return;
			}

			operateArray = parserOperateList(str_msg);
			// Its reply returns as i_msg_loadSysParam and is handled by onMessage_loadSysParam.
			Utility.querryForData("a_sysParameter",
					"ParaID='RemoteDataCaption' and Corp_ID = '"
					+ Globle.curUser.Corp_ID + "'", myHandler,
					i_msg_loadSysParam);
			
		}
	}
	
	private void initFailed(Message msg) {
		if (msg.what == MSG_WHAT_InitFailed) {
			finish();
		}
	}
	
	@Override
	public void onClick(View v) {
		LogUtil.e("ccc", v.getId()+"");
		switch (v.getId()) {
		// Literal 3000 must equal buttonId, the id given to the generated submit button.
		case 3000:
			if (checkInput()) {
				Utility.confirmMessageBox(RemoteDataActivity.this, "数据将被提交，是否继续？", myHandler,i_msg_confirmSubmmit);
			}
			break;
		case R.id.remoteDataTitle_back:
			finish();
			break;
		case R.id.remoteData_search:
			// The operate list is passed on to the list screen under the key "OperateArray".
			Bundle pBundle = new Bundle();
			pBundle.putStringArray("OperateArray", operateArray);
			openActivity(RemoteDataListActivity.class, pBundle);
			break;
		default:
			break;
		}
	}

	/**
	 * Stops at the first field whose text is exactly empty and shows one message; whitespace-only
	 * input passes.
	 */
	private boolean checkInput() {
		for (int i = 0; i < strArray_Captions.length; i++) {
			EditText et = (EditText) findViewById(editTextId + i);
			if (et.getText().toString().equals("")) {
				Utility.messageBox(RemoteDataActivity.this, "请输入数据");
				return false;
			}
		}
		return true;
	}

	private void ClearForm() {

		for (int i = 0; i < strArray_Captions.length; i++) {
			EditText et = (EditText) findViewById(editTextId + i);
			et.setText("");
		}
	}

	/**
	 * Field i is filled from Data(i+1), so three captions fill Data1 to Data3. Fields past the
	 * ninth are left untouched.
	 */
	private void showData(remoteData rd) {
		for (int i = 0; i < strArray_Captions.length; i++) {
			EditText et = (EditText) findViewById(editTextId + i);
			if (i == 0) {
				et.setText(rd.Data1);
			}
			if (i == 1) {
				et.setText(rd.Data2);
			}
			if (i == 2) {
				et.setText(rd.Data3);
			}
			if (i == 3) {
				et.setText(rd.Data4);
			}
			if (i == 4) {
				et.setText(rd.Data5);
			}
			if (i == 5) {
				et.setText(rd.Data6);
			}
			if (i == 6) {
				et.setText(rd.Data7);
			}
			if (i == 7) {
				et.setText(rd.Data8);
			}
			if (i == 8) {
				et.setText(rd.Data9);
			}
		}
	}

	

	/**
	 * Reads field i into Data(i+1), the same mapping as showData, so only the first nine fields
	 * are sent. A new progress dialog is shown here, and the insert reply (i_msg_submmitData)
	 * dismisses it.
	 */
	private void SubmmitData() {
		pd = ProgressDialog.show(this, "", "正在上传……");
		pd.setCancelable(true);
		remoteData rd = new remoteData();
		for (int i = 0; i < strArray_Captions.length; i++) {
			EditText et = (EditText) findViewById(editTextId + i);
			if (i == 0) {
				rd.Data1 = Utility.ReplaceString(et.getText().toString());
			}
			if (i == 1) {
				rd.Data2 = Utility.ReplaceString(et.getText().toString());
			}
			if (i == 2) {
				rd.Data3 = Utility.ReplaceString(et.getText().toString());
			}
			if (i == 3) {
				rd.Data4 = Utility.ReplaceString(et.getText().toString());
			}
			if (i == 4) {
				rd.Data5 = Utility.ReplaceString(et.getText().toString());
			}
			if (i == 5) {
				rd.Data6 = Utility.ReplaceString(et.getText().toString());
			}
			if (i == 6) {
				rd.Data7 = Utility.ReplaceString(et.getText().toString());
			}
			if (i == 7) {
				rd.Data8 = Utility.ReplaceString(et.getText().toString());
			}
			if (i == 8) {
				rd.Data9 = Utility.ReplaceString(et.getText().toString());
			}
		}
		// The time fields carry the SQL expression text itself, not a formatted time value.
		rd.PicKTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		rd.PickUserID = Globle.curUser.User_ID;
		rd.Corp_ID = Globle.curUser.Corp_ID;
		rd.CreateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		rd.UpdaterID = Globle.curUser.User_ID;

		String str_rd = Globle.gson.toJson(rd);

		Utility.insertForData("a_remoteData", str_rd, myHandler,
				i_msg_submmitData);
	}

	/**
	 * The first SysParameter row's Data is split on commas into captions; for example, "A,B,C"
	 * gives three fields. buildLayout must run before loadIntentData, because showData looks up
	 * the edit texts that buildLayout creates.
	 */
	private void onMessage_loadSysParam(Message msg) {
		if ((msg.what == i_msg_loadSysParam)) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.messageBox(RemoteDataActivity.this, "操作超时，请检查网络后重试。");
				return;
			}
			if (Utility.isQuerySuccess(str_msg)) {
				String str_sysParam = Utility.getQueryResultRowsStr(str_msg);
				SysParameter sp = null;
				List<SysParameter> listSysParam = new ArrayList<SysParameter>();
				listSysParam = Globle.gson.fromJson(str_sysParam,
						new TypeToken<List<SysParameter>>() {
						}.getType());
				// A null or empty result list shows the failure message and leaves the form
				// unbuilt.
				if (listSysParam == null || listSysParam.isEmpty()) {
					Utility.messageBox(RemoteDataActivity.this, "获取用户定义数据失败");
					return;
				}
				sp = listSysParam.get(0);
				strArray_Captions = sp.Data.split(",");
				buildLayout(strArray_Captions);
				loadIntentData();
			} else {
				Utility.messageBox(RemoteDataActivity.this, "获取用户定义数据失败");
			}
		}
	}

	private void onMessage_submmitData(Message msg) {
		if ((msg.what == i_msg_submmitData)) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.messageBox(RemoteDataActivity.this, "操作超时，请检查网络后重试。");
				return;
			}
			if (Utility.isQuerySuccess(str_msg)) {
				// After a successful insert, the fields are emptied so another record can be
				// entered.
				Utility.messageBox(RemoteDataActivity.this, "数据提交成功");
				ClearForm();
			} else {
				Utility.messageBox(RemoteDataActivity.this, "数据提交失败");
			}
		}
	}

	private void onMessage_confirmSubmmit(Message msg) {
		if (msg.what == i_msg_confirmSubmmit) {
			String str_msg = msg.obj.toString();
			// Only the answer "Ok" starts the upload; any other answer just ends here.
			if (str_msg.equals("Ok")) {
				SubmmitData();
			}
		}
	}

	/**
	 * Shows the first row returned for the requested id.
	 */
	private void onMessage_loadIntentData(Message msg) {
		if ((msg.what == i_msg_loadIntentData)) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.messageBox(RemoteDataActivity.this, "操作超时，请检查网络后重试。");
				return;
			}
			if (Utility.isQuerySuccess(str_msg)) {
				String str_rd = Utility.getQueryResultRowsStr(str_msg);
				remoteData rd = null;
				List<remoteData> listRemoteData = new ArrayList<remoteData>();
				listRemoteData = Globle.gson.fromJson(str_rd,
						new TypeToken<List<remoteData>>() {
						}.getType());
				rd = listRemoteData.get(0);
				showData(rd);
			} else {
				Utility.messageBox(RemoteDataActivity.this, "获取用户定义数据失败");
			}
		}
	}

	/**
	 * With no extras, or an id that is not all digits, no query is made and the form stays empty
	 * for a new entry.
	 */
	private void loadIntentData() {
		// 从Intent中获取当前记录的详细信息
		Intent pintent = getIntent();
		Bundle pBundle = pintent.getExtras();
		if (pBundle == null) {
			return;
		}
		String str_SelectedId = pBundle.getString("id");
		if (!isRecordId(str_SelectedId)) {
			return;
		}

		// The id is placed unquoted in the filter, which is why isRecordId allows digits only.
		Utility.querryForData("a_remoteData", " id = " + str_SelectedId
				+ " and Corp_ID = '" + Globle.curUser.Corp_ID + "'", myHandler,
				i_msg_loadIntentData);
	}

	/**
	 * Accepts "12" but rejects null, "" and "12a"; the length check rejects an empty id
	 * explicitly.
	 */
	private static boolean isRecordId(String id) {
		return id != null && id.length() > 0 && TextUtils.isDigitsOnly(id);
	}

	private void buildLayout(String[] strArray_Captions) {

		// With no captions, nothing is built and no content view is set, so the back and search
		// buttons are never wired.
		if (strArray_Captions == null || strArray_Captions.length == 0) {
			return;
		}

		View Activitylayout = LayoutInflater.from(this).inflate(
				R.layout.activity_remotedata, null);
		TableLayout tbl = (TableLayout) Activitylayout
				.findViewById(R.id.tableLayout1);

		TableRow.LayoutParams et_params = new TableRow.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		TableRow.LayoutParams row_params = new TableRow.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		TableRow.LayoutParams btn_params = new TableRow.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		for (int i = 0; i < strArray_Captions.length; i++) {

			TableRow row = new TableRow(this);
			TextView caption = new TextView(this);
			caption.setId(captionId + i);
			caption.setGravity(Gravity.RIGHT);
			caption.setPadding(3, 0, 0, 0);
			caption.setText(strArray_Captions[i]);

			EditText et = new EditText(this);
			et.setId(editTextId + i);
			et.setBackgroundResource(android.R.drawable.editbox_background_normal);
			// et_params is one shared object that is set to the same values on every pass, so all
			// edit texts share its span of 2 and left margin of 15.
			et_params.span = 2;
			et_params.leftMargin = 15;
			et.addTextChangedListener(new MaxLengthWatcher(this, 200, et));
			row.addView(caption);
			row.addView(et, et_params);

			tbl.addView(row, row_params);
		}
		TableRow row = new TableRow(this);
		btn_Submit = new Button(this);
		btn_Submit.setId(buttonId);
		btn_Submit.setText("提 交");
		// A span of 3 lets the button row cover both the caption column and the two-column edit
		// text.
		btn_params.span = 3;
		btn_params.topMargin = 20;

		row.addView(btn_Submit, btn_params);

		tbl.addView(row, row_params);

		// The title buttons can only be found after this call, because they belong to the inflated
		// layout.
		setContentView(Activitylayout);
		btn_back = (Button) findViewById(R.id.remoteDataTitle_back);
		btn_search = (Button) findViewById(R.id.remoteData_search);
		btn_back.setOnClickListener(this);
		btn_search.setOnClickListener(this);
		btn_Submit.setOnClickListener(this);
		
		// Called last, so btn_Submit exists and operateArray has already been set by
		// getOperateResult.
		setOperateForm(btn_Submit, "新增", operateArray);
	}
}
