/*
 * Shows the current user's attendance records ten to a page, with a keyword search and a
 * tap-through to one record's details. initView sends the first query, restricted to the user's ID
 * and corp ID. Every reply comes back to handler as message 1. The handler dismisses the progress
 * dialog, parses the rows into list_attendace and the row titles in list_title, and resets paging
 * to the first page. The adapter is built on the first successful reply and is told the page
 * through setIndex. The paging buttons and the item click both rely on index to map between pages
 * and records.
 */
package com.qualezo.shujucaiji;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.activity.BaseActivity;
import com.qualezo.adpter.MyListViewAdapter;
import com.qualezo.model.Attendance;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttendanceListActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private int index = 0;
	private TextView tv_current, tv_total;
	private ListView listView;
	private Button btn_last, btn_next;
	private EditText et_condition;
	private ImageView iv_delete;
	private String condition;
	private ProgressDialog pd;
	/**
	 * Records from the latest successful reply; it is replaced wholesale by parserResp on each
	 * reply.
	 */
	private List<Attendance> list_attendace = new ArrayList<Attendance>();
	/**
	 * One title map per record, in the same order as list_attendace; the adapter keeps a reference
	 * to this list.
	 */
	private List<Map<String, String>> list_title = new ArrayList<Map<String, String>>();
	private MyListViewAdapter madapter;

	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
			// msg.obj must be non-null; the literal "timeout" marks a query that timed out, and
			// anything else is a server reply.
			String str_msg = msg.obj.toString();
			if (msg.what == 1) {
				if (str_msg.equals("timeout"))
					Utility.messageBox(AttendanceListActivity.this,
							"操作超时，请检查网络后重试。");
				else {
					if (Utility.isQuerySuccess(str_msg)) {
						parserResp(str_msg);
						// The adapter is created once; later replies only notify it, which works
						// because parserResp refills list_title in place.
						if (madapter == null)
							initListView();
						else
							madapter.notifyDataSetChanged();
					} else
						Utility.messageBox(AttendanceListActivity.this,
								"查询失败");
					// Paging resets to the first page after every non-timeout reply, even a failed
					// one, so the page counter and buttons are redrawn from the current list.
					index = 0;
					if (madapter != null)
						madapter.setIndex(index);
					checkButton();
					initTextView();
				}
			}
		};
	};

	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_attendancelist);
		Utility.checkLoadStatus(this);
		pd = ProgressDialog.show(this, "", "正在加载信息...");
		pd.setCancelable(true);
		initView();
	};

	private void initView() {
		tv_current = (TextView) findViewById(R.id.attendancelist_currentpage);
		tv_total = (TextView) findViewById(R.id.attendancelist_totalpage);
		listView = (ListView) findViewById(R.id.attendancelist_listView);
		btn_last = (Button) findViewById(R.id.attendancelist_forward);
		btn_next = (Button) findViewById(R.id.attendancelist_backward);
		et_condition = (EditText) findViewById(R.id.attendancelist_condition);
		iv_delete = (ImageView) findViewById(R.id.attendancelist_delete);

		condition = "UserID = '" + Globle.curUser.User_ID + "' and Corp_ID = '"
				+ Globle.curUser.Corp_ID + "'";
		Utility.querryForData("a_attendance", condition, handler, 1);

		findViewById(R.id.attendancelist_back).setOnClickListener(this);
		findViewById(R.id.attendancelist_search).setOnClickListener(this);
		btn_next.setOnClickListener(this);
		btn_last.setOnClickListener(this);
		iv_delete.setOnClickListener(this);
	}

	private void initListView() {
		madapter = new MyListViewAdapter(this, list_title);
		listView.setAdapter(madapter);
		listView.setOnItemClickListener(this);
	}

	public void initTextView() {
		// Page count rounds up, e.g. 23 records give 2, then 3; an empty list still shows one
		// page.
		int total = list_attendace.size() / 10;
		if (list_attendace.size() % 10 != 0)
			total += 1;
		if (list_attendace.size() == 0)
			total = 1;
		tv_total.setText("/" + total);
		int current = index + 1;
		tv_current.setText(current + "");
		// Runs after checkButton and overrides it only when there is a single page, disabling both
		// buttons.
		if (total == current && total == 1) {
			btn_last.setEnabled(false);
			btn_next.setEnabled(false);
		}
	}

	public void checkButton() {
		if (index <= 0) {
			btn_last.setEnabled(false);
			btn_next.setEnabled(true);
		} else {
			// Records left from this page onward, e.g. 23 records at index 2 leave 3, so this is
			// the last page.
			if (list_attendace.size() - index * 10 <= 10) {
				btn_next.setEnabled(false);
				btn_last.setEnabled(true);
			} else {
				btn_last.setEnabled(true);
				btn_next.setEnabled(true);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.attendancelist_back:
			finish();
			break;

		case R.id.attendancelist_search:
			String s = et_condition.getText().toString().trim();
			// 转义单引号，避免输入破坏查询条件
			s = s.replace("'", "''");
			pd = ProgressDialog.show(this, "", "正在查询……");
			pd.setCancelable(true);
			// Keeps the user and corp restriction and matches the keyword anywhere in date or
			// either location.
			String condition = "UserID = '"+ Globle.curUser.User_ID+"' and Corp_ID = '"+Globle.curUser.Corp_ID+"' and "
					+ "(Date like '%"+s+"%' or ArriveLocation like '%"+s+"%' or LeaveLocation like '%"+s+"%')";
			Utility.querryForData("a_attendance", condition, handler, 1);
			break;

		case R.id.attendancelist_delete:
			et_condition.setText("");
			break;

		// The forward button moves back one page; this relies on a successful reply having created
		// madapter.
		case R.id.attendancelist_forward:
			index = index - 1;
			checkButton();
			initTextView();
			madapter.setIndex(index);
			madapter.notifyDataSetChanged();
			break;

		case R.id.attendancelist_backward:
			index = index + 1;
			checkButton();
			initTextView();
			madapter.setIndex(index);
			madapter.notifyDataSetChanged();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Bundle pBundle = new Bundle();
		// position counts from the top of the current page, e.g. index 1 and position 3 select
		// record 13.
		pBundle.putSerializable("Attendance", list_attendace.get(index
				* 10 + position));
		openActivity(AttendanceContentActivity.class, pBundle);
	}

	private void parserResp(String data) {
		list_title.clear();
		list_attendace.clear();
		// list_attendace is reassigned, while list_title was cleared in place and is refilled
		// below.
		list_attendace = Globle.gson.fromJson(
				Utility.getQueryResultRowsStr(data),
				new TypeToken<List<Attendance>>() {
				}.getType());
		for (int i = 0; i < list_attendace.size(); i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("Title1", "打卡人ID："+list_attendace.get(i).UserID);
			String date = list_attendace.get(i).Date;
			map.put("Title2", "日期："+Utility.separateDate(date));
			list_title.add(map);
		}
	}
}
