/*
 * Lets a supervisor pick one of their subordinates and a date, fetches that person's submitted
 * work logs, and pages through them ten at a time. onCreate shows a progress dialog and sends the
 * subordinate query. Every server or date-picker reply comes back through the single handler,
 * which closes any open dialog and passes the message to loadName, selectData and loadData. Each
 * of these acts only on its own message code. The spinner fills strUserID, which search needs. The
 * page index, list_workLog and list_title are shared by the paging buttons, the title rows and
 * item clicks.
 */
package com.qualezo.yidongbangong;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.activity.BaseActivity;
import com.qualezo.adpter.MyListViewAdapter;
import com.qualezo.model.WorkLog;
import com.qualezo.model.user;
import com.qualezo.tool.Globle;
import com.qualezo.tool.LogUtil;
import com.qualezo.tool.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 
 * 类名称：XiaShuWorkLogActivity 
 * 类描述： 下属工作日志 
 */
public class XiaShuWorkLogActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private Spinner sp_name;
	private TextView tv_date, tv_currentPage, tv_totalPage;
	private Button btn_last, btn_next;
	private ListView listView;
	private ImageView iv_search;
	private ArrayAdapter<String> adapter;
	private String[] userName, userID;
	private String strUserID;
	private MyListViewAdapter madapter;
	private ProgressDialog pd;
	private int index = 0;
	private List<WorkLog> list_workLog = new ArrayList<WorkLog>();
	private List<Map<String, String>> list_title = new ArrayList<Map<String, String>>();
	/**
	 * Distinct codes tag each reply so that, per message, only one of the three handler methods
	 * does any work.
	 */
	private int MSG_WHAT_SEARCHDATA = 1, MSG_WHAT_INITNAME = 2, MSG_WHAT_SELECTDATE = 3;

	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Date-picker replies also pass through here, usually with pd already null, so the
			// check avoids dismissing a dialog that no longer exists.
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
			loadName(msg);
			selectData(msg);
			loadData(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_xiashu_worklog);

		// Dismissed by the handler when the subordinate query answers, whether it succeeded,
		// failed or timed out.
		pd = ProgressDialog.show(this, "", "正在加载...");
		initView();
		initName();
	}

	private void initView() {
		iv_search = (ImageView) findViewById(R.id.xs_worklog_search);
		sp_name = (Spinner) findViewById(R.id.xs_worklog_name);
		tv_date = (TextView) findViewById(R.id.xs_worklog_date);
		tv_currentPage = (TextView) findViewById(R.id.xs_worklog_currentpage);
		tv_totalPage = (TextView) findViewById(R.id.xs_worklog_totalpage);
		btn_last = (Button) findViewById(R.id.xs_worklog_last);
		btn_next = (Button) findViewById(R.id.xs_worklog_next);
		listView = (ListView) findViewById(R.id.xs_worklog_listView);
		findViewById(R.id.xs_worklog_back).setOnClickListener(this);
		iv_search.setOnClickListener(this);
		btn_last.setOnClickListener(this);
		btn_next.setOnClickListener(this);
		tv_date.setOnClickListener(this);
		listView.setOnItemClickListener(this);
	}

	private void initName() {
		// Selects users in the current user's company whose Superviser is the current user.
		String strCondition = "Corp_ID = '" + Globle.curUser.Corp_ID + "' and Superviser = '" + Globle.curUser.User_ID
				+ "'";
		Utility.querryForData("a_user", strCondition, handler, MSG_WHAT_INITNAME);
	}

	private void initSpinner(String[] name) {
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, name);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_name.setAdapter(adapter);
		// Position 0 is the placeholder entry, whose ID is "", so search stays blocked until a
		// real subordinate is chosen.
		sp_name.setSelection(0);
		sp_name.setOnItemSelectedListener(new MySpinnerListener());
	}

	private void loadName(Message msg) {
		if (msg.what == MSG_WHAT_INITNAME) {
			String resp = msg.obj.toString();
			LogUtil.e("查询下属返回值", resp);
			if (resp.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else {
				if (Utility.isQuerySuccess(resp)) {
					List<user> lu = Globle.gson.fromJson(Utility.getQueryResultRowsStr(resp),
							new TypeToken<List<user>>() {
							}.getType());
					// Both arrays are one longer than the result so slot 0 can hold the
					// placeholder. For example, 3 subordinates give length 4, and spinner position
					// 2 maps to the second subordinate's User_ID.
					userID = new String[lu.size() + 1];
					userName = new String[lu.size() + 1];
					userName[0] = "请选择下属姓名";
					userID[0] = "";
					for (int i = 0; i < lu.size(); i++) {
						userID[i + 1] = lu.get(i).User_ID;
						userName[i + 1] = lu.get(i).Name;
					}
					initSpinner(userName);
				} else {
					// On failure the spinner holds only the placeholder, so the search button
					// keeps refusing.
					userID = new String[] { "" };
					userName = new String[] { "请选择下属姓名" };
					initSpinner(userName);
					Utility.messageBox(this, "查询下属失败，与服务器交互出现故障。");
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.xs_worklog_back:
			finish();
			break;
		case R.id.xs_worklog_date:
			Utility.selectDate("", this, handler, MSG_WHAT_SELECTDATE);
			break;
		case R.id.xs_worklog_search:
			// strUserID is null before the spinner listener first fires and "" while the
			// placeholder is selected.
			if (strUserID == null || strUserID.equals("")) {
				Utility.messageBox(this, "请选择下属");
			} else {
				startSearch();
			}
			break;
		case R.id.xs_worklog_last:
			if (madapter == null) {
				break;
			}
			// The index is not bounded here, so it stays within range only because checkButton and
			// initTextView disable the buttons at the first and last pages.
			index--;
			madapter.setIndex(index);
			madapter.notifyDataSetChanged();
			// Order matters: checkButton runs first, then initTextView disables both buttons when
			// there is only one page.
			checkButton();
			initTextView();
			break;
		case R.id.xs_worklog_next:
			if (madapter == null) {
				break;
			}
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

	private void startSearch() {
		pd = ProgressDialog.show(this, "", "正在查询...");
		String date = Utility.combineDateString(tv_date.getText().toString());
		// Matches logs of the chosen user in the same company whose status is 提交 and whose LogDate
		// contains the converted date text.
		String strCondition = "LogUserID = '" + strUserID + "' and LogDate like '%" + date
				+ "%' and LogStatus = '提交' and Corp_ID = '" + Globle.curUser.Corp_ID + "'";
		Utility.querryForData("a_workLog", strCondition, handler, MSG_WHAT_SEARCHDATA);
	}

	private void loadData(Message msg) {
		if (msg.what == MSG_WHAT_SEARCHDATA) {
			String resp = msg.obj.toString();
			if (resp.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else {
				if (Utility.isQuerySuccess(resp)) {
					parserData(resp);
					// Every new result starts again from the first page.
					index = 0;
					if (madapter == null) {
						// The adapter is created once and keeps the list_title object. Later
						// searches refill that same list and only call notifyDataSetChanged.
						madapter = new MyListViewAdapter(XiaShuWorkLogActivity.this, list_title);
						madapter.setIndex(index);
						listView.setAdapter(madapter);
					} else {
						madapter.setIndex(index);
						madapter.notifyDataSetChanged();
					}
					checkButton();
					initTextView();
				} else {
					Utility.messageBox(this, "查询失败，与服务器交互出现故障");
				}
			}
		}
	}

	private void parserData(String str_resp) {
		// list_title is cleared in place rather than replaced, because the adapter holds a
		// reference to it.
		list_title.clear();
		list_workLog.clear();
		list_workLog = Globle.gson.fromJson(Utility.getQueryResultRowsStr(str_resp),
				new TypeToken<List<WorkLog>>() {
				}.getType());
		// One title map is built per log, in the same order, so position i in list_title
		// corresponds to list_workLog.get(i).
		for (int i = 0; i < list_workLog.size(); i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("Title2", "主题：" + list_workLog.get(i).Topic);
			String logDate = list_workLog.get(i).LogDate;
			map.put("Title1", "日期：" + Utility.separateDate(logDate));
			list_title.add(map);
		}
	}

	private void selectData(Message msg) {
		if (msg.what == MSG_WHAT_SELECTDATE) {
			String selectDate = msg.obj.toString();
			tv_date.setText(Utility.separateDate(selectDate));
		}
	}

	/**
	 * initTextView设置总页数、当前页数、并设置翻页按钮是否可用
	 */
	public void initTextView() {
		// Page count is the ceiling of size/10. For example, 23 logs give 2 plus 1, which is 3
		// pages. An empty result is forced to 1 page so the label reads "/1".
		int total = list_workLog.size() / 10;
		if (list_workLog.size() % 10 != 0) {
			total = total + 1;
		}
		if (list_workLog.size() == 0) {
			total = 1;
		}
		tv_totalPage.setText("/" + total);
		int current = index + 1;
		tv_currentPage.setText(current + "");
		// 如果总页数等于当前页面，且为第一页时
		if (total == current && total == 1) {
			btn_last.setEnabled(false);
			btn_next.setEnabled(false);
		}
	}

	/**
	 * check the button whether can click on
	 */
	public void checkButton() {
		if (index <= 0) {// 如果是第一页
			btn_last.setEnabled(false);
			btn_next.setEnabled(true);
		} else {
			// 剩余数据不超过一页时，没有下一页了
			if (list_workLog.size() - index * 10 <= 10) {
				btn_next.setEnabled(false);
				btn_last.setEnabled(true);
			} else {
				btn_last.setEnabled(true);
				btn_next.setEnabled(true);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		Bundle pBundle = new Bundle();
		// The row position is offset by index*10 to reach the log. For example, index 1 and row 3
		// give element 13 of list_workLog.
		pBundle.putSerializable("WorkLog", list_workLog.get(index * 10 + position));
		openActivity(WorkLogContentActivity.class, pBundle);
	}

	private class MySpinnerListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
			// userID is parallel to the userName array shown by the spinner, so the same position
			// gives the matching ID.
			strUserID = userID[position];
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}
}
