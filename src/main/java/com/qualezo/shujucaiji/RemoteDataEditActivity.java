/*
 * Edits an existing a_remoteData record in the same server-defined form and sends the changes with
 * updateForData. onCreate queries the RemoteDataCaption parameter directly, without an
 * operate-list step. onMessage_loadSysParam builds the form, and loadIntentData then fills it from
 * the record named by the "id" extra. Submitting runs checkInput, a confirm dialog and
 * SubmmitData, and myHandler routes each reply by msg.what to its onMessage_* method.
 */
package com.qualezo.shujucaiji;

import android.app.Activity;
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
import com.qualezo.adpter.MaxLengthWatcher;
import com.qualezo.model.SysParameter;
import com.qualezo.model.remoteData;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.util.ArrayList;
import java.util.List;

public class RemoteDataEditActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Same id scheme as the add screen: captions 1000+i, edit texts 2000+i, submit button 3000.
	 */
	private int captionId = 1000;
	private int editTextId = 2000;
	private int buttonId = 3000;
	private Intent intent;
	private ProgressDialog pd;
	private Button btn_Submit;
	private String[] strArray_Captions;
	private int i_msg_loadSysParam = 1;
	private int i_msg_submmitData = 2;
	private int i_msg_confirmSubmmit = 3;
	private int i_msg_loadIntentData = 4;
	private Button iv_back;
	private Button iv_search;

	/**
	 * Each message is offered to all four onMessage_* methods, and only the one whose code matches
	 * msg.what acts on it.
	 */
	final Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (RemoteDataEditActivity.this.pd != null) {
				RemoteDataEditActivity.this.pd.dismiss();
				RemoteDataEditActivity.this.pd = null;
			}
			onMessage_loadSysParam(msg);
			onMessage_submmitData(msg);
			onMessage_confirmSubmmit(msg);
			onMessage_loadIntentData(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 去掉标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Utility.checkLoadStatus(this);
		// The caption query starts right away. Its reply (i_msg_loadSysParam) builds the form and
		// then triggers the record load.
		Utility.querryForData("a_sysParameter",
				"ParaID='RemoteDataCaption' and Corp_ID = '"
				+ Globle.curUser.Corp_ID + "'", myHandler,
				i_msg_loadSysParam);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Literal 3000 must stay equal to buttonId.
		case 3000:
			if (checkInput()) {
				Utility.confirmMessageBox(RemoteDataEditActivity.this,
						"数据将被更新，是否继续？", myHandler, i_msg_confirmSubmmit);
			}
			break;
		case R.id.remoteDataTitle_back:
			finish();
			break;
		case R.id.remoteData_search:
			// Opens the list screen without extras, unlike the add screen, which passes
			// "OperateArray".
			intent = new Intent(this, RemoteDataListActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Rejects the form at the first field whose text is exactly empty.
	 */
	private boolean checkInput() {
		for (int i = 0; i < strArray_Captions.length; i++) {
			EditText et = (EditText) findViewById(editTextId + i);
			if (et.getText().toString().equals("")) {
				Utility.messageBox(RemoteDataEditActivity.this, "请输入数据");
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
	 * Field i is filled from Data(i+1); captions beyond nine are left blank.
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
	 * Collects fields into Data1 to Data9 by index, sets UpdateTime instead of CreateTime, and
	 * sends an update that is answered as i_msg_submmitData.
	 */
	private void SubmmitData() {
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
		rd.PicKTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		rd.PickUserID = Globle.curUser.User_ID;
		rd.Corp_ID = Globle.curUser.Corp_ID;
		rd.UpdateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		rd.UpdaterID = Globle.curUser.User_ID;
		// The id extra decides which record the update targets. Without extras, rd.id is never
		// set.
		Bundle pBundle = getIntent().getExtras();
		if (pBundle != null) {
			rd.id = pBundle.getString("id");
		}
		String str_rd = Globle.gson.toJson(rd);

		Utility.updateForData("a_remoteData", str_rd, myHandler,
				i_msg_submmitData);
	}

	/**
	 * Splits the first row's Data on commas into captions, builds the form, and only then requests
	 * the record, because showData needs the generated edit texts.
	 */
	private void onMessage_loadSysParam(Message msg) {
		if ((msg.what == i_msg_loadSysParam)) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.messageBox(RemoteDataEditActivity.this,
						"操作超时，请检查网络后重试。");
				return;
			}
			if (Utility.isQuerySuccess(str_msg)) {
				String str_sysParam = Utility.getQueryResultRowsStr(str_msg);
				SysParameter sp = null;
				List<SysParameter> listSysParam = new ArrayList<SysParameter>();
				listSysParam = Globle.gson.fromJson(str_sysParam,
						new TypeToken<List<SysParameter>>() {
						}.getType());
				if (listSysParam == null || listSysParam.isEmpty()) {
					Utility.messageBox(RemoteDataEditActivity.this, "获取用户定义数据失败");
					return;
				}
				sp = listSysParam.get(0);
				strArray_Captions = sp.Data.split(",");
				buildLayout(strArray_Captions);
				loadIntentData();
			} else {
				Utility.messageBox(RemoteDataEditActivity.this, "获取用户定义数据失败");
			}
		}
	}

	private void onMessage_submmitData(Message msg) {
		if ((msg.what == i_msg_submmitData)) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.messageBox(RemoteDataEditActivity.this,
						"操作超时，请检查网络后重试。");
				return;
			}
			// On success, the fields are emptied rather than reloaded from the server.
			if (Utility.isQuerySuccess(str_msg)) {
				Utility.messageBox(RemoteDataEditActivity.this, "数据提交成功");
				ClearForm();
			} else {
				Utility.messageBox(RemoteDataEditActivity.this, "数据提交失败");
			}
		}
	}

	private void onMessage_confirmSubmmit(Message msg) {
		// The confirm answer arrives as a string; only "Ok" sends the update.
		if (msg.what == i_msg_confirmSubmmit) {
			Utility.checkLoadStatus(this);
			String str_msg = msg.obj.toString();
			if (str_msg.equals("Ok")) {
				SubmmitData();
			} else if (str_msg.equals("Cancel")) {
			}
		}
	}

	/**
	 * Guards against an empty result list before taking the first row, so an unknown id only shows
	 * a message.
	 */
	private void onMessage_loadIntentData(Message msg) {
		if ((msg.what == i_msg_loadIntentData)) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.messageBox(RemoteDataEditActivity.this,
						"操作超时，请检查网络后重试。");
				return;
			}
			if (Utility.isQuerySuccess(str_msg)) {
				String str_rd = Utility.getQueryResultRowsStr(str_msg);
				remoteData rd = null;
				List<remoteData> listRemoteData = new ArrayList<remoteData>();
				listRemoteData = Globle.gson.fromJson(str_rd,
						new TypeToken<List<remoteData>>() {
						}.getType());
				if (listRemoteData == null || listRemoteData.isEmpty()) {
					Utility.messageBox(RemoteDataEditActivity.this, "获取用户定义数据失败");
					return;
				}
				rd = listRemoteData.get(0);
				showData(rd);
			} else {
				Utility.messageBox(RemoteDataEditActivity.this, "获取用户定义数据失败");
			}
		}
	}

	/**
	 * A missing bundle or a non-numeric id skips the query and leaves the fields empty.
	 */
	private void loadIntentData() {
		// 从Intent中获取传递过来的id值,并根据id值查询a_remoteData,再显示
		Bundle pBundle = getIntent().getExtras();
		if (pBundle != null) {
			String str_SelectedId = pBundle.getString("id");
			if (!isRecordId(str_SelectedId)) {
				return;
			}
			Utility.querryForData("a_remoteData", " id = " + str_SelectedId
					+ " and Corp_ID = '" + Globle.curUser.Corp_ID + "'",
					myHandler, i_msg_loadIntentData);
		}
	}

	/**
	 * Requires a non-empty, digits-only id, because the id is placed unquoted in the query filter.
	 */
	private static boolean isRecordId(String id) {
		return id != null && id.length() > 0 && TextUtils.isDigitsOnly(id);
	}

	/**
	 * Builds the same table as the add screen, with one caption and edit-text row per caption plus
	 * an update button. It wires the back, search and update buttons after setContentView, and
	 * does nothing when there are no captions.
	 */
	private void buildLayout(String[] strArray_Captions) {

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
		btn_Submit.setText("更 新");
		btn_params.span = 3;
		btn_params.topMargin = 20;

		row.addView(btn_Submit, btn_params);

		tbl.addView(row, row_params);

		setContentView(Activitylayout);
		iv_back = (Button) findViewById(R.id.remoteDataTitle_back);
		iv_search = (Button) findViewById(R.id.remoteData_search);
		iv_back.setOnClickListener(this);
		iv_search.setOnClickListener(this);
		btn_Submit.setOnClickListener(this);
	}
}
