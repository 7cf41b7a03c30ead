/*
 * Lists notices sent to the logged-in user, ten per page, split into unread and read tabs or
 * filtered by a search term. Each query builds a SQL where-clause from the user's company,
 * department and id, stores it in condition, and sends it to a_notice through
 * Utility.querryForData. The handler parses the reply into list_notice and the display maps,
 * resets to page one and updates the paging buttons. Opening a notice starts
 * NoticeContentActivity, and on return the stored condition runs again so the list reflects any
 * changes.
 */
package com.qualezo.yidongbangong;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.activity.BaseActivity;
import com.qualezo.adpter.MyListViewAdapter;
import com.qualezo.model.Notice;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通知公告 / 通知查询：当前用户收到的通知（未读、已读），可搜索，点击查看通知内容
 */
public class SearchNoticeActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private EditText et_condition;
	private TextView tv_unread, tv_read, currentpage, totalpage;
	private View tab_layout;
	private ListView listView;
	private Button btn_last, btn_next;
	private MyListViewAdapter madapter;
	private ProgressDialog pd;
	/**
	 * Permission list from the caller, checked before a notice can be opened.
	 */
	private String[] operateArray = null;
	/**
	 * The full query result. Pages hold ten rows, so page index starts at list position index*10.
	 */
	private List<Notice> list_notice = new ArrayList<Notice>();
	private List<Map<String, String>> list_title = new ArrayList<Map<String, String>>();
	/**
	 * Zero-based page number.
	 */
	private int index = 0;
	/** 最近一次查询的条件，从通知内容返回后按它刷新 */
	private String condition;

	/**
	 * What-code that links query requests to the handler's replies.
	 */
	private int MSG_WHAT_QueryNotice = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_searchnotice);
		Utility.checkLoadStatus(this);
		operateArray = getIntent().getStringArrayExtra("OperateArray");
		et_condition = (EditText) findViewById(R.id.searchnotice_inputText);
		tab_layout = findViewById(R.id.searchnotice_tab);
		tv_unread = (TextView) findViewById(R.id.searchnotice_unread);
		tv_read = (TextView) findViewById(R.id.searchnotice_read);
		listView = (ListView) findViewById(R.id.searchnotice_listView);
		btn_last = (Button) findViewById(R.id.searchnotice_forward);
		btn_next = (Button) findViewById(R.id.searchnotice_backward);
		currentpage = (TextView) findViewById(R.id.searchnotice_currentpage);
		totalpage = (TextView) findViewById(R.id.searchnotice_totalpage);
		et_condition.setHint("代码/主题/内容/时间");
		int[] ids = { R.id.searchnotice_back, R.id.searchnotice_search, R.id.searchnotice_delete,
				R.id.searchnotice_unread, R.id.searchnotice_read, R.id.searchnotice_forward,
				R.id.searchnotice_backward };
		for (int id : ids) {
			findViewById(id).setOnClickListener(this);
		}
		listView.setOnItemClickListener(this);
		initData(false);
	}

	/**
	 * 发给当前用户的有效通知：全公司、本部门或个别（接收人中有当前用户），不含自己发布的
	 */
	private String receivedCondition() {
		// Doubles single quotes so an id containing ' stays inside the SQL string literals.
		String user = Globle.curUser.User_ID.replace("'", "''");
		String now = Utility.getSysTime();
		// Released, not yet expired, not published by the user, and addressed to the whole
		// company, the user's department, or the user by id. Wrapping AcceptUserIDS in commas lets
		// "%,u1,%" match u1 in "u1,u2" without matching "u12".
		return "Corp_ID = '" + Globle.curUser.Corp_ID.replace("'", "''") + "'"
				+ " and NoticeStatus = '发布' and ReleaseUserID != '" + user + "'"
				+ " and ReleaseTime <= '" + now + "' and ExpireTime >= '" + now + "'"
				+ " and (ReadLevel = '全公司' or (ReadLevel = '本部门' and Depart = '" + Globle.curUser.Depart + "')"
				+ " or (ReadLevel = '个别' and concat(',', AcceptUserIDS, ',') like '%," + user + ",%'))";
	}

	/**
	 * 加载未读或已读通知（已读 = 当前用户已提交反馈）
	 */
	private void initData(boolean read) {
		// Shows the tabs again, since a search hides them.
		tab_layout.setVisibility(View.VISIBLE);
		// The selected tab gets darkkhaki and the other lightblue.
		tv_unread.setBackgroundResource(read ? R.color.lightblue : R.color.darkkhaki);
		tv_read.setBackgroundResource(read ? R.color.darkkhaki : R.color.lightblue);
		pd = ProgressDialog.show(this, "", "正在加载...");
		// A notice counts as read when the user has a row for it in a_noticeFeedBack. The clause
		// is kept for reloading after viewing a notice.
		condition = receivedCondition() + " and NoticeID " + (read ? "in" : "not in")
				+ " (select NoticeID from a_noticeFeedBack where User_ID = '"
				+ Globle.curUser.User_ID.replace("'", "''") + "')";
		Utility.querryForData("a_notice", condition, handler, MSG_WHAT_QueryNotice);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.searchnotice_back:
			// 搜索后返回恢复标签栏
			if (tab_layout.getVisibility() == View.GONE) {
				initData(false);
			} else {
				finish();
			}
			break;
		case R.id.searchnotice_search:
			// Hidden tabs mark search mode, which the back button checks.
			tab_layout.setVisibility(View.GONE);
			String s = et_condition.getText().toString().trim().replace("'", "''");
			pd = ProgressDialog.show(this, "", "正在查询...");
			// The term is matched as a substring of topic, content, both times and id. An empty
			// term matches every received notice.
			condition = receivedCondition() + " and (Topic like '%" + s + "%'"
					+ " or Content like '%" + s + "%'"
					+ " or ReleaseTime like '%" + s + "%'"
					+ " or ExpireTime like '%" + s + "%'"
					+ " or NoticeID like '%" + s + "%')";
			Utility.querryForData("a_notice", condition, handler, MSG_WHAT_QueryNotice);
			break;
		case R.id.searchnotice_delete:
			et_condition.setText("");
			break;
		case R.id.searchnotice_unread:
			initData(false);
			break;
		case R.id.searchnotice_read:
			initData(true);
			break;
		case R.id.searchnotice_forward:
			// Previous page. checkButton disables this button on the first page, so index does not
			// go below zero.
			index--;
			madapter.setIndex(index);
			madapter.notifyDataSetChanged();
			checkButton();
			initTextView();
			break;
		case R.id.searchnotice_backward:
			// Next page. checkButton disables this button on the last page.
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
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (getSeeAuthority(operateArray)) {
			Bundle bundle = new Bundle();
			// On page 2 (index 1), the fourth row is list_notice item 13.
			bundle.putSerializable("Notice", list_notice.get(index * 10 + position));
			openActivity(NoticeContentActivity.class, 4, bundle);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reruns the last condition whatever result came back, so changes made in the notice
		// screen show up.
		super.onActivityResult(requestCode, resultCode, data);
		pd = ProgressDialog.show(this, "", "正在加载...");
		Utility.querryForData("a_notice", condition, handler, MSG_WHAT_QueryNotice);
	}

	public Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == MSG_WHAT_QueryNotice) {
				dismissPD(pd);
				String str_msg = msg.obj.toString();
				// The reply text "timeout" signals a timeout; anything else is checked with
				// isQuerySuccess.
				if (str_msg.equals("timeout")) {
					Utility.messageBox(SearchNoticeActivity.this, "操作超时，请检查网络后重试。");
				} else if (Utility.isQuerySuccess(str_msg)) {
					parserResp(str_msg);
					// The adapter is created on the first successful reply. Later replies refill
					// list_title in place and only notify it.
					if (madapter == null) {
						madapter = new MyListViewAdapter(SearchNoticeActivity.this, list_title);
						listView.setAdapter(madapter);
					} else {
						madapter.notifyDataSetChanged();
					}
					// Every new result starts at page one.
					index = 0;
					madapter.setIndex(index);
					checkButton();
					initTextView();
				} else {
					Utility.messageBox(SearchNoticeActivity.this, "查询失败");
				}
			}
			return true;
		}
	});

	private void parserResp(String data) {
		list_title.clear();
		// list_notice is replaced by a new list, while list_title is cleared and refilled because
		// the adapter holds it.
		list_notice = Globle.gson.fromJson(Utility.getQueryResultRowsStr(data), new TypeToken<List<Notice>>() {
		}.getType());
		for (Notice n : list_notice) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("Title1", "主题：" + n.Topic);
			map.put("Title2", "通知类型：" + n.NoticeType);
			String rTime = n.ReleaseTime;
			// Only 14-character times are split by separateDateString; others are shown as they
			// come.
			map.put("Title3", "发布时间：" + (rTime != null && rTime.length() == 14 ? Utility.separateDateString(rTime) : rTime));
			list_title.add(map);
		}
	}

	private void initTextView() {
		// Ceiling division: 23 notices give 2 full pages plus 1, so 3. An empty list still shows
		// one page.
		int total = list_notice.size() / 10;
		if (list_notice.size() % 10 != 0) {
			total++;
		}
		if (list_notice.size() == 0) {
			total = 1;
		}
		totalpage.setText("/" + total);
		currentpage.setText((index + 1) + "");
		// Runs after checkButton and disables both buttons when everything fits on one page,
		// overriding checkButton's enabled next button.
		if (total == index + 1 && total == 1) {
			btn_last.setEnabled(false);
			btn_next.setEnabled(false);
		}
	}

	private void checkButton() {
		// First page: previous is off and next is on.
		if (index <= 0) {
			btn_last.setEnabled(false);
			btn_next.setEnabled(true);
		} else if ((list_notice.size() - index * 10) <= 10) {
			btn_next.setEnabled(false);
			btn_last.setEnabled(true);
		} else {
			btn_last.setEnabled(true);
			btn_next.setEnabled(true);
		}
	}
}
