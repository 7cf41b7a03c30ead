/*
 * Lists the current user's work logs ten to a page. Each query, update and delete is started
 * through Utility with handler and a what code, and the result comes back as a message.
 * handleMessage passes every message to all six result methods, and each one acts only on its own
 * code. The tab buttons and the search box rebuild condition and query again. A long press stores
 * the chosen row in position and opens a dialog that routes to edit, submit, delete or view. A
 * successful submit or delete reloads the uncommitted logs. list_workLog holds the rows,
 * list_title holds the captions the adapter shows, and index is the zero-based page.
 */
package com.qualezo.yidongbangong;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.activity.BaseActivity;
import com.qualezo.adpter.MyListViewAdapter;
import com.qualezo.model.WorkLog;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkLogManagerActivity extends BaseActivity implements
		OnClickListener, OnItemClickListener, OnItemLongClickListener {
	private Button forward, backward;
	private TextView currentpage, totalpage, tv_uncommitted, tv_committed;// page number, uncommitted and committed tabs
	private EditText et_condition;// search text
	private ImageView iv_search;// search button
	private ImageButton ib_delete;// clears the search text
	private LinearLayout tabLayout;
	private ListView listView;
	/**
	 * Labels offered in the long-press dialog, derived from the OperateArray extra. When this is
	 * null, onItemLongClick shows a message instead of the dialog.
	 */
	private String[] lv_Operate;
	private MyListViewAdapter madapter;
	private ProgressDialog pd;
	/**
	 * Zero-based page number. Page index starts at row index * 10 of list_workLog, so index 1
	 * begins at row 10.
	 */
	private int index = 0;
	private List<WorkLog> list_workLog = new ArrayList<WorkLog>();
	private List<Map<String, String>> list_title = new ArrayList<Map<String, String>>();
	/**
	 * Absolute row in list_workLog picked by the last long press. The dialog result, submitData
	 * and delete all read it.
	 */
	private int position = 0;
	/**
	 * What codes that tell handler messages apart. Each result method compares msg.what against
	 * exactly one of them.
	 */
	private int MSG_WHAT_InitData = 0x01;
	private int MSG_WHAT_MySelectDialog = 0x02;
	private int MSG_WHAT_DeleteData = 0x03;
	private int MSG_WHAT_ConfirmDelete = 0x04;
	private int MSG_WHAT_SubmitData = 0x05;
	private int MSG_WHAT_OperateSuccess = 0x06;
	/**
	 * Last SQL WHERE clause sent to a query, built by concatenating the user, company and filter
	 * values into the string.
	 */
	private String condition;
	private String[] operateArray = null;

	/**
	 * Every message is offered to all six result methods, and only the one whose code matches
	 * acts. A new code therefore needs its own call added here. Returning true marks the message
	 * as handled.
	 */
	public Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			initData(msg);
			mySelectDialog(msg);
			deleteResult(msg);
			confirmDeleteResult(msg);
			submitResult(msg);
			operateSuccess(msg);
			return true;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_worklogmanager);
		Utility.checkLoadStatus(this);
		// This dialog stays up until the InitData result closes it through dismissPD.
		pd = ProgressDialog.show(this, "", "\u6b63\u5728\u4f7f\u52b2\u513f\u52a0\u8f7d...");
		pd.setCancelable(true);
		initView();
		initData();
	}

	/** Finds the views and wires up the listeners. */
	private void initView() {
		// operateArray is kept because onItemClick later passes it to getSeeAuthority to decide
		// whether a tap opens the log.
		operateArray = getIntent().getStringArrayExtra("OperateArray");
		lv_Operate = getListViewOperateAuthority(operateArray);
		currentpage = (TextView) findViewById(R.id.worklogmanager_currentpage);
		totalpage = (TextView) findViewById(R.id.worklogmanager_totalpage);
		forward = (Button) findViewById(R.id.worklogmanager_forward);
		backward = (Button) findViewById(R.id.worklogmanager_backward);
		et_condition = (EditText) findViewById(R.id.worklogmanager_condition);
		ib_delete = (ImageButton) findViewById(R.id.worklogmanager_delete);
		iv_search = (ImageView) findViewById(R.id.worklogmanager_search);
		tv_uncommitted = (TextView) findViewById(R.id.worklogmanager_uncommitted);
		tv_committed = (TextView) findViewById(R.id.worklogmanager_committed);
		tabLayout = (LinearLayout) findViewById(R.id.worklogmanager_tablayout);
		listView = (ListView) findViewById(R.id.worklogmanager_listView);
		// The adapter is handed list_title itself, so that list must be refilled in place and
		// never replaced.
		madapter = new MyListViewAdapter(this, list_title);
		listView.setAdapter(madapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		findViewById(R.id.worklogmanager_back).setOnClickListener(this);
		backward.setOnClickListener(this);
		forward.setOnClickListener(this);
		ib_delete.setOnClickListener(this);
		iv_search.setOnClickListener(this);
		tv_committed.setOnClickListener(this);
		tv_uncommitted.setOnClickListener(this);
	}

	/** Queries the current user's uncommitted logs. */
	private void initData() {
		Utility.checkLoadStatus(this);
		// The darkkhaki background marks the selected tab; the committed case swaps the two
		// colours.
		tv_uncommitted.setBackgroundResource(R.color.darkkhaki);
		tv_committed.setBackgroundResource(R.color.lightblue);
		// Filters by user, company and the new-log status literal, the same literal
		// onItemLongClick requires before it offers actions.
		condition = "LogUserID ='" + Globle.curUser.User_ID
				+ "' and LogStatus = '" + "\u65b0\u5efa" + "' and Corp_ID = '"
				+ Globle.curUser.Corp_ID + "'";
		Utility.querryForData("a_workLog", condition, handler,
				MSG_WHAT_InitData);
	}

	/** Handles the result of a log query. */
	private void initData(Message msg) {
		if (msg.what == MSG_WHAT_InitData) {
			// The query helper delivers either "timeout" or the raw response text.
			String str_msg = msg.obj.toString();
			// Dismissed before the result is checked, so every outcome closes the dialog,
			// including a timeout.
			dismissPD();
			if (str_msg.equals("timeout")) {
				Utility.messageBox(this, "\u64cd\u4f5c\u8d85\u65f6\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5\u3002");
			} else {
				if (Utility.isQuerySuccess(str_msg)) {
					notifyDataChanged(str_msg);
				} else {
					Utility.messageBox(this, "\u52a0\u8f7d\u5931\u8d25\uff0c\u4e0e\u670d\u52a1\u5668\u4ea4\u4e92\u51fa\u73b0\u6545\u969c");
				}
				// After any non-timeout response the view returns to page one and the page buttons
				// and counter are recomputed. On a timeout the previous page and counter stay.
				index = 0;
				madapter.setIndex(index);
				checkButton();
				initTextView();
			}
		}
	}

	/** Handles the option picked in the select dialog. */
	private void mySelectDialog(Message msg) {
		if (msg.what == MSG_WHAT_MySelectDialog) {
			String str_msg = msg.obj.toString();
			// msg.obj carries the index of the chosen item in lv_Operate as text, so "2" selects
			// lv_Operate[2].
			int i = Integer.parseInt(str_msg);
			if (lv_Operate[i].equals("\u7f16\u8f91")) {
				Bundle mBundle = new Bundle();
				mBundle.putSerializable("WorkLog", list_workLog.get(position));
				// Request code 3. onActivityResult reloads the uncommitted list whatever the
				// result, so edits show on return.
				openActivity(NewWorkLogActivity.class, 3, mBundle);
			} else if (lv_Operate[i].equals("\u63d0\u4ea4")) {
				submitData();
			} else if (lv_Operate[i].equals("\u5220\u9664")) {
				// The user's answer comes back as MSG_WHAT_ConfirmDelete, and confirmDeleteResult
				// deletes only when it reads "Ok".
				Utility.confirmMessageBox(this, "\u786e\u5b9a\u8981\u5220\u9664\u8fd9\u6761\u65e5\u5fd7\u5417\uff1f", handler,
						MSG_WHAT_ConfirmDelete);
			} else if (lv_Operate[i].equals("\u67e5\u770b")) {
				Bundle pBundle = new Bundle();
				pBundle.putSerializable("WorkLog",
						list_workLog.get(position));
				openActivity(WorkLogContentActivity.class, pBundle);
			}
		}
	}

	/** Handles the result of a delete. */
	private void deleteResult(Message msg) {
		if (msg.what == MSG_WHAT_DeleteData) {
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.messageBox(this, "\u64cd\u4f5c\u8d85\u65f6\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5\u3002");
			} else if (Utility.isQuerySuccess(str_msg)) {
				// Acknowledging this dialog posts MSG_WHAT_OperateSuccess, which reloads the
				// uncommitted logs.
				Utility.confirmMessageBox2(WorkLogManagerActivity.this,
						"\u5220\u9664\u6210\u529f", handler, MSG_WHAT_OperateSuccess);
			}
		}
	}

	/** Deletes the log once the user confirmed. */
	private void confirmDeleteResult(Message msg) {
		if (msg.what == MSG_WHAT_ConfirmDelete) {
			if (msg.obj.toString().equals("Ok")) {
				delete();
			}
		}
	}

	/** Handles the result of a submit. */
	private void submitResult(Message msg) {
		if (msg.what == MSG_WHAT_SubmitData) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.messageBox(this, "\u64cd\u4f5c\u8d85\u65f6\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5\u3002");
			} else if (Utility.isQuerySuccess(str_msg)) {
				Utility.confirmMessageBox2(WorkLogManagerActivity.this, "\u63d0\u4ea4\u6210\u529f",
						handler, MSG_WHAT_OperateSuccess);
			} else {
				Utility.messageBox(this, "\u63d0\u4ea4\u5931\u8d25\uff0c\u4e0e\u670d\u52a1\u5668\u4ea4\u4e92\u51fa\u73b0\u6545\u969c");
			}
		}
	}

	/** Reloads the uncommitted logs after a successful operation. */
	private void operateSuccess(Message msg) {
		// Reloads with the same condition as initData(), but leaves the tab colours alone and
		// shows no progress dialog.
		if (msg.what == MSG_WHAT_OperateSuccess) {
			condition = "LogUserID ='" + Globle.curUser.User_ID
					+ "' and LogStatus = '" + "\u65b0\u5efa" + "' and Corp_ID = '"
					+ Globle.curUser.Corp_ID + "'";
			Utility.querryForData("a_workLog", condition, handler,
					MSG_WHAT_InitData);
		}
	}

	/** Deletes the selected log. */
	private void delete() {
		// Targets the row by its id and company. position must already have been set by a long
		// press.
		String strCondition = "id = '" + list_workLog.get(position).id
				+ "' and Corp_ID = '" + Globle.curUser.Corp_ID + "'";
		Utility.deletesForData("a_workLog", strCondition, handler,
				MSG_WHAT_DeleteData);
	}

	/** Refreshes the list from a query response. */
	private void notifyDataChanged(String str_resp) {
		// Gson builds a new list for list_workLog, while list_title, which the adapter shares, is
		// cleared and refilled in place.
		list_title.clear();
		list_workLog.clear();
		list_workLog = Globle.gson.fromJson(
				Utility.getQueryResultRowsStr(str_resp),
				new TypeToken<List<WorkLog>>() {
				}.getType());
		for (int i = 0; i < list_workLog.size(); i++) {
			Map<String, String> map = new HashMap<String, String>();
			// Each caption map holds the topic under Title2 and the date under Title1, each after
			// a fixed label prefix.
			map.put("Title2", "\u4e3b\u9898\uff1a" + list_workLog.get(i).Topic);
			String logDate = list_workLog.get(i).LogDate;
			map.put("Title1", "\u65e5\u671f\uff1a" + Utility.separateDate(logDate));
			list_title.add(map);
		}
		madapter.notifyDataSetChanged();
	}

	/** Submits the selected log. */
	private void submitData() {
		// Builds a fresh WorkLog that copies the selected row, switches the status to the
		// submitted literal, and stamps the current user and company as updater.
		WorkLog w = new WorkLog();
		w.id = list_workLog.get(position).id;
		w.LogID = list_workLog.get(position).LogID;
		w.Topic = list_workLog.get(position).Topic;
		w.LogDate = list_workLog.get(position).LogDate;
		w.Content = list_workLog.get(position).Content;
		w.LogUserID = list_workLog.get(position).LogUserID;
		w.Superviser = list_workLog.get(position).Superviser;
		w.LogStatus = "\u63d0\u4ea4";
		// These fields carry the MySQL expression DATE_FORMAT(NOW(),'%Y%m%d%H%i%s') as text, not a
		// time value; in MySQL that expression yields a yyyyMMddHHmmss stamp.
		w.SubmitTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		w.CreateTime = list_workLog.get(position).CreateTime;
		w.UpdateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		w.UpdaterID = Globle.curUser.User_ID;
		w.Corp_ID = Globle.curUser.Corp_ID;
		String str_data = Globle.gson.toJson(w);
		Utility.updateForData("a_workLog", str_data, handler,
				MSG_WHAT_SubmitData);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.worklogmanager_back:
			// The tab bar is hidden only while search results are shown. So back first leaves
			// search mode and reloads the uncommitted logs, and a second back finishes.
			if (tabLayout.getVisibility() == View.GONE) {
				tabLayout.setVisibility(View.VISIBLE);
				pd = ProgressDialog.show(this, "", "\u6b63\u5728\u52a0\u8f7d\u6570\u636e...");
				initData();
			} else {
				finish();
			}
			break;
		case R.id.worklogmanager_delete:
			et_condition.setText("");
			break;
		case R.id.worklogmanager_search:
			tabLayout.setVisibility(View.GONE);
			// escape the search text before it goes into the SQL condition
			String s = et_condition.getText().toString()
					.replace("\\", "\\\\").replace("'", "''");
			pd = ProgressDialog.show(this, "", "\u6b63\u5728\u4f7f\u52b2\u67e5\u8be2...");
			pd.setCancelable(true);
			// Search ignores status. It matches the text anywhere in the log id, topic, content or
			// date across all of this user's logs in the company.
			condition = "LogUserID ='" + Globle.curUser.User_ID
					+ "'and Corp_ID = '" + Globle.curUser.Corp_ID + "'"
					+ " and (LogID like '%" + s + "%'" + " or Topic like '%"
					+ s + "%'" + " or Content like '%" + s + "%'"
					+ " or LogDate like '%" + s + "%')";
			Utility.querryForData("a_workLog", condition, handler,
					MSG_WHAT_InitData);
			break;
		case R.id.worklogmanager_uncommitted:
			Utility.checkLoadStatus(this);
			pd = ProgressDialog.show(this, "", "\u6b63\u5728\u52a0\u8f7d...");
			tv_uncommitted.setBackgroundResource(R.color.darkkhaki);
			tv_committed.setBackgroundResource(R.color.lightblue);
			condition = "LogUserID ='" + Globle.curUser.User_ID
					+ "' and LogStatus = '" + "\u65b0\u5efa" + "' and Corp_ID = '"
					+ Globle.curUser.Corp_ID + "' ";
			Utility.querryForData("a_workLog", condition, handler,
					MSG_WHAT_InitData);
			break;
		case R.id.worklogmanager_committed:
			Utility.checkLoadStatus(this);
			pd = ProgressDialog.show(this, "", "\u6b63\u5728\u52a0\u8f7d...");
			tv_committed.setBackgroundResource(R.color.darkkhaki);
			tv_uncommitted.setBackgroundResource(R.color.lightblue);
			condition = "LogUserID ='" + Globle.curUser.User_ID
					+ "' and LogStatus = '" + "\u63d0\u4ea4" + "' and Corp_ID = '"
					+ Globle.curUser.Corp_ID + "' ";
			Utility.querryForData("a_workLog", condition, handler,
					MSG_WHAT_InitData);
			break;
		case R.id.worklogmanager_forward:
			// Forward moves to an earlier page and backward to a later one. checkButton then
			// disables whichever button would leave the valid range.
			index--;
			madapter.setIndex(index);
			madapter.notifyDataSetChanged();
			checkButton();
			initTextView();
			break;
		case R.id.worklogmanager_backward:
			index++;
			madapter.setIndex(index);
			madapter.notifyDataSetChanged();
			checkButton();
			initTextView();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		initData();
	}

	/** Updates the page counter text. */
	public void initTextView() {
		// Page count is the ceiling of size / 10, so 25 rows gives 2 and then 3. An empty list
		// still counts as one page.
		int total = list_workLog.size() / 10;
		if (list_workLog.size() % 10 != 0) {
			total++;
		}
		if (list_workLog.size() == 0) {
			total = 1;
		}
		totalpage.setText("/" + total);
		int current = index + 1;
		currentpage.setText(current + "");
		// With a single page both buttons are disabled. This overrides checkButton, which enables
		// backward on page one.
		if (total == current && total == 1) {
			backward.setEnabled(false);
			forward.setEnabled(false);
		}
	}

	/** Enables or disables the page buttons for the current page. */
	public void checkButton() {
		// Page one can only move to later pages. On other pages backward turns off when the rows
		// from index * 10 onward fit on this page; for example, 25 rows at index 2 leaves 5.
		if (index <= 0) {
			forward.setEnabled(false);
			backward.setEnabled(true);
		} else {
			if (list_workLog.size() - index * 10 <= 10) {
				backward.setEnabled(false);
				forward.setEnabled(true);
			} else {
				backward.setEnabled(true);
				forward.setEnabled(true);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position counts within the visible page, so it is offset by index * 10 to reach the row
		// in list_workLog.
		if (getSeeAuthority(operateArray)) {
			Bundle pBundle = new Bundle();
			pBundle.putSerializable("WorkLog",
					list_workLog.get(index * 10 + position));
			openActivity(WorkLogContentActivity.class, pBundle);
		}

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos,
			long id) {
		// Only logs with the new status offer actions; a long press on any other log does nothing.
		// Returning true consumes the press in every case.
		if (list_workLog.get(index * 10 + pos).LogStatus.equals("\u65b0\u5efa")) {
			if (lv_Operate != null) {
				position = index * 10 + pos;
				Utility.selectMessageBox(this, lv_Operate, handler,
						MSG_WHAT_MySelectDialog);
			} else {
				Utility.messageBox(this, "\u65e0\u76f8\u5e94\u7684\u6743\u9650\u64cd\u4f5c");
			}
		}
		return true;
	}

	/**
	 * Nulling pd after dismissing lets later calls pass without touching an already closed dialog.
	 */
	protected void dismissPD() {
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
	}
}
