/*
 * Lists the current user's quotes from the v_quote view, filtered by a status tab or by search
 * text, and pages them ten rows at a time. Startup first asks for the screen's operate
 * permissions, and only after that reply succeeds does initData send the first list query. Every
 * server reply, menu choice and confirmation comes back through the single handler. The handler
 * dismisses any progress dialog and then offers the message to each handler method, and each
 * method acts only on its own what code. list_quote, list_title, index and position are shared by
 * these methods. When launched with requestCode 4 the screen acts as a picker of '下达' quotes and
 * returns the chosen quote's ids.
 */
package com.qualezo.yidongxiaoshou;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.activity.BaseActivity;
import com.qualezo.adpter.MyListViewAdapter;
import com.qualezo.model.Quote;
import com.qualezo.paidactivity.NewQuoteActivity;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class QuoteManagerActivity extends BaseActivity implements android.view.View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private TextView tv_title, tv_currentPage, tv_totalPage, tv_new,
			tv_committed, tv_approved;
	private Button iv_back, iv_insert, btn_last, btn_next;
	private ImageView iv_delete, iv_search;
	private EditText et_input;
	private ListView listView;
	private LinearLayout tablayout;
	private MyListViewAdapter madapter;
	private ProgressDialog pd;
	/**
	 * Zero-based page number passed to the adapter; row p on the visible page is list_quote
	 * element index * 10 + p.
	 */
	private int index = 0;

	/**
	 * strCondition holds the where clause last sent to the server; a null lv_Operate makes a long
	 * press show the no-permission message instead of a menu.
	 */
	private String strCondition, lv_Operate[];
	private List<Quote> list_quote = new ArrayList<Quote>();
	private List<Map<String, String>> list_title = new ArrayList<Map<String, String>>();
	/**
	 * requestCode comes from the launch intent, and 4 selects picker mode; position is the
	 * list_quote index of the last long-pressed row, reused by edit, view and both delete steps.
	 */
	private int requestCode, position;

	/**
	 * Distinct what codes, so each incoming message is handled by exactly one of the handler
	 * methods.
	 */
	private int MSG_WHAT_Search = 1, MSG_WHAT_Delete = 2,
			MSG_WHAT_DeleteLine = 3, MSG_WHAT_ConfirmDelete = 4,
			MSG_WHAT_InitData = 5, MSG_WHAT_MyDialog = 6,
			MSG_WHAT_QueryOperateList = 7, MSG_WHAT_InitFailed = 8;
	private String[] operateArray = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because window features cannot be requested once content
		// is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_quotemanager);
		initView();
		// Dismissed by the handler when the permission reply arrives.
		pd = ProgressDialog.show(this, "", "加载界面操作权限...");
		queryOperateList(handler, MSG_WHAT_QueryOperateList);
	}

	private void initView() {
		iv_back = (Button) findViewById(R.id.quotemanager_back);
		iv_insert = (Button) findViewById(R.id.quotemanager_insert);
		iv_delete = (ImageView) findViewById(R.id.quotemanager_delete);
		iv_search = (ImageView) findViewById(R.id.quotemanager_search);
		et_input = (EditText) findViewById(R.id.quotemanager_inputText);
		listView = (ListView) findViewById(R.id.quotemanager_listView);
		btn_last = (Button) findViewById(R.id.quotemanager_last);
		btn_next = (Button) findViewById(R.id.quotemanager_next);
		tv_currentPage = (TextView) findViewById(R.id.quotemanager_currentpage);
		tv_totalPage = (TextView) findViewById(R.id.quotemanager_totalpage);
		tv_title = (TextView) findViewById(R.id.quotemanager_title);
		tablayout = (LinearLayout) findViewById(R.id.quotemanager_tab);
		tv_new = (TextView) findViewById(R.id.quotemanager_new);
		tv_committed = (TextView) findViewById(R.id.quotemanager_committed);
		tv_approved = (TextView) findViewById(R.id.quotemanager_approved);
		tv_new.setOnClickListener(this);
		tv_committed.setOnClickListener(this);
		tv_approved.setOnClickListener(this);
		iv_back.setOnClickListener(this);
		iv_insert.setOnClickListener(this);
		iv_delete.setOnClickListener(this);
		iv_search.setOnClickListener(this);
		btn_last.setOnClickListener(this);
		btn_next.setOnClickListener(this);
	}

	/**
	 * Creates a new adapter over list_title on each successful load; list_title keeps its
	 * identity, so later searches can just notify the existing adapter.
	 */
	private void initListView() {
		madapter = new MyListViewAdapter(this, list_title);
		listView.setAdapter(madapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
	}

	/**
	 * Picker mode hides the add button and the tabs and loads only '下达' quotes; otherwise it
	 * highlights the '新建' tab and loads those. Both modes restrict rows to the current user and
	 * corp, and the reply goes to initListData.
	 */
	private void initData() {
		requestCode = getIntent().getIntExtra("requestCode", -1);
		if (requestCode == 4) {
			tv_title.setText("报价列表");
			iv_insert.setVisibility(View.GONE);
			tablayout.setVisibility(View.GONE);
			Utility.checkLoadStatus(this);
			tv_approved.setBackgroundResource(R.color.lightblue);
			tv_new.setBackgroundResource(R.color.lightblue);
			tv_committed.setBackgroundResource(R.color.darkkhaki);
			strCondition = "Status = " + "'下达'" + " and Operator_ID = "
					+ "'" + Globle.curUser.User_ID + "'" + " and Corp_ID = '"
					+ Globle.curUser.Corp_ID + "'";
			Utility.querryForData("v_quote",
					strCondition, handler, MSG_WHAT_InitData);
		} else {
			Utility.checkLoadStatus(this);
			tv_approved.setBackgroundResource(R.color.lightblue);
			tv_new.setBackgroundResource(R.color.darkkhaki);
			tv_committed.setBackgroundResource(R.color.lightblue);
			strCondition = "Status = " + "'新建'" + " and Operator_ID = "
					+ "'" + Globle.curUser.User_ID + "'" + " and Corp_ID = '"
					+ Globle.curUser.Corp_ID + "' ";
			Utility.querryForData("v_quote",
					strCondition, handler, MSG_WHAT_InitData);
		}
	}

	/**
	 * On success it parses the permissions, applies them to the add button, derives the long-press
	 * menu and only then loads the list. On timeout or failure the dialog posts
	 * MSG_WHAT_InitFailed, which closes the screen.
	 */
	private void getOperateResult(Message msg) {
		if (msg.what == MSG_WHAT_QueryOperateList) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.confirmMessageBox2(this, "操作超时，请检查网络后重试。",
						handler, MSG_WHAT_InitFailed);
			} else if (Utility.isQuerySuccess(str_msg)) {
				operateArray = parserOperateList(str_msg);
				setOperateForm(iv_insert, "新增", operateArray);
				lv_Operate = getListViewOperateAuthority(operateArray);
				initData();
			} else {
				Utility.confirmMessageBox2(this, "加载失败，与服务器交互出现故障",
						handler, MSG_WHAT_InitFailed);
			}
		}
	}

	private void initFailed(Message msg) {
		if (msg.what == MSG_WHAT_InitFailed) {
			finish();
		}
	}

	/**
	 * Rebuilds the adapter and returns to page 0. Button and page labels are refreshed even after
	 * a failed reply, so they match whatever list_quote still holds.
	 */
	private void initListData(Message msg) {
		if (msg.what == MSG_WHAT_InitData) {
			String str_resp = msg.obj.toString();
			if (str_resp.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else {
				if (Utility.isQuerySuccess(str_resp)) {
					startParserQuoteData(str_resp);
					initListView();
					index = 0;
					madapter.setIndex(index);
				} else {
					Utility.messageBox(this, "加载失败，与服务器交出现故障");
				}
				checkButton();
				initTextView();
			}
		}
	}

	/**
	 * Same as initListData, except that it reuses the adapter when one exists; a search can be the
	 * first load if the permission reply never arrived.
	 */
	private void searchResult(Message msg) {
		if (msg.what == MSG_WHAT_Search) {
			String str_resp = msg.obj.toString();
			if (str_resp.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else {
				if (Utility.isQuerySuccess(str_resp)) {
					startParserQuoteData(str_resp);
					if (madapter == null) {
						initListView();
					} else {
						madapter.notifyDataSetChanged();
					}
					index = 0;
					madapter.setIndex(index);
				} else {
					Utility.messageBox(this, "查询失败，与服务器交出现故障");
				}
				checkButton();
				initTextView();
			}
		}
	}

	/**
	 * list_quote is replaced by the list Gson returns, so clearing it only empties the old list,
	 * while list_title is refilled in place for the adapter. Title1 prefers the customer name,
	 * then the contact name; for example, a null Cust_Name and a Contactor_Name of X gives
	 * "联系人：X".
	 */
	private void startParserQuoteData(String data) {
		list_title.clear();
		list_quote.clear();
		list_quote = Globle.gson.fromJson(Utility.getQueryResultRowsStr(data),
				new TypeToken<List<Quote>>() {
				}.getType());
		for (int i = 0; i < list_quote.size(); i++) {
			Map<String, String> map = new HashMap<String, String>();
			String custName = list_quote.get(i).Cust_Name;
			String contactName = list_quote.get(i).Contactor_Name;
			if (custName != null) {
				map.put("Title1", "客户：" + custName);
			} else if (contactName != null) {
				map.put("Title1", "联系人：" + contactName);
			} else {
				map.put("Title1", "客户：");
			}
			map.put("Title2", "总金额：" + list_quote.get(i).TotalAmount + "元");
			String Quote_Date = list_quote.get(i).Quote_Date;
			map.put("Title3", "报价日期：" + Utility.separateDate(Quote_Date));
			list_title.add(map);
		}
	}

	/**
	 * arg2 is the row within the visible page, so on page index 2 row 3 selects list_quote element
	 * 23. Picker mode writes the ids into its own launch intent and returns it with result code 4;
	 * otherwise the quote opens in ApprovalQuoteActivity.
	 */
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		if (requestCode == 4) {
			getIntent().putExtra("Quote_ID",
					list_quote.get(index * 10 + arg2).Quote_ID);
			getIntent().putExtra("Cust_ID",
					list_quote.get(index * 10 + arg2).Cust_ID);
			getIntent().putExtra("Contact_ID",
					list_quote.get(index * 10 + arg2).Contactor_ID);
			getIntent().putExtra("Cust_Name",
					list_quote.get(index * 10 + arg2).Cust_Name);
			getIntent().putExtra("Contactor_Name",
					list_quote.get(index * 10 + arg2).Contactor_Name);
			setResult(requestCode, getIntent());
			finish();
		} else {
			Bundle pBundle = new Bundle();
			pBundle.putSerializable("Quote", list_quote.get(index * 10 + arg2));
			openActivity(ApprovalQuoteActivity.class, 4, pBundle);
		}
	}

	/**
	 * Picker mode returns false, leaving the long press unconsumed; the menu appears only for
	 * quotes whose Status is '新建'.
	 */
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		if (requestCode == 4) {
			return false;
		} else {
			if (lv_Operate != null) {
				position = index * 10 + arg2;
				if (list_quote.get(position).Status.equals("新建")) {
					Utility.selectMessageBox(this, lv_Operate, handler,
							MSG_WHAT_MyDialog);
				}
			} else {
				Utility.messageBox(this, "无相应的权限操作");
			}
			return true;
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.quotemanager_back:
			// After a search has hidden the tabs, the first back press restores the tabs and
			// reloads the default list instead of closing; in picker mode, or with the tabs shown,
			// it closes.
			if (requestCode == 4 || tablayout.getVisibility() != View.GONE) {
				finish();
				break;
			}
			tablayout.setVisibility(View.VISIBLE);
			initData();
			break;
		case R.id.quotemanager_insert:
			Intent intent = new Intent(this, NewQuoteActivity.class);
			intent.putExtra("requestCode", 2);
			// onActivityResult reloads the list when this screen returns result code 2 or 3.
			startActivityForResult(intent, 2);
			break;
		case R.id.quotemanager_search:
			pd = ProgressDialog.show(this, "", "正在查询...");
			pd.setCancelable(true);
			Utility.checkLoadStatus(this);
			// Hiding the tabs marks search mode, which the back button checks.
			tablayout.setVisibility(View.GONE);
			// Double single quotes so the search text stays inside the SQL literal
			String s = et_input.getText().toString().replace("'", "''");
			strCondition = "(Chance_ID like " + "'%" + s + "%'"
					+ " or Cust_Name like " + "'%" + s + "%'"
					+ " or Contactor_Name like " + "'%" + s + "%'"
					+ " or TotalAmount like " + "'%" + s + "%'"
					+ " or Quote_Date like " + "'%" + s + "%'"
					+ " or Status like " + "'%" + s + "%'"
					+ " or Feadback like " + "'%" + s + "%'" + ")"
					+ " and Operator_ID = " + "'" + Globle.curUser.User_ID
					+ "'" + "and Corp_ID = '" + Globle.curUser.Corp_ID + "'";
			// Keeps picker-mode searches within '下达' quotes, like its initial list.
			if (requestCode == 4) {
				strCondition = strCondition + " and Status = " + "'下达'";
			}
			Utility.querryForData("v_quote",
					strCondition, handler, MSG_WHAT_Search);
			break;
		case R.id.quotemanager_delete:
			et_input.setText("");
			break;
		// Each status tab darkens its own label, lightens the other two and reloads through
		// MSG_WHAT_InitData, so the adapter is rebuilt and paging restarts at page 0.
		case R.id.quotemanager_new:
			Utility.checkLoadStatus(this);
			tv_approved.setBackgroundResource(R.color.lightblue);
			tv_new.setBackgroundResource(R.color.darkkhaki);
			tv_committed.setBackgroundResource(R.color.lightblue);
			strCondition = "Status = " + "'新建'" + " and Operator_ID = "
					+ "'" + Globle.curUser.User_ID + "'" + " and Corp_ID = '"
					+ Globle.curUser.Corp_ID + "'";
			Utility.querryForData("v_quote",
					strCondition, handler, MSG_WHAT_InitData);
			break;
		case R.id.quotemanager_committed:
			Utility.checkLoadStatus(this);
			tv_approved.setBackgroundResource(R.color.lightblue);
			tv_new.setBackgroundResource(R.color.lightblue);
			tv_committed.setBackgroundResource(R.color.darkkhaki);
			strCondition = "Status = " + "'提交'" + " and Operator_ID = "
					+ "'" + Globle.curUser.User_ID + "'" + " and Corp_ID = '"
					+ Globle.curUser.Corp_ID + "'";
			Utility.querryForData("v_quote",
					strCondition, handler, MSG_WHAT_InitData);
			break;
		case R.id.quotemanager_approved:
			Utility.checkLoadStatus(this);
			tv_approved.setBackgroundResource(R.color.darkkhaki);
			tv_new.setBackgroundResource(R.color.lightblue);
			tv_committed.setBackgroundResource(R.color.lightblue);
			strCondition = "Status = " + "'下达'" + " and Operator_ID = "
					+ "'" + Globle.curUser.User_ID + "'" + " and Corp_ID = '"
					+ Globle.curUser.Corp_ID + "'";
			Utility.querryForData("v_quote",
					strCondition, handler, MSG_WHAT_InitData);
			break;
		case R.id.quotemanager_last:
			// No adapter exists until a list has loaded, so paging is ignored before then.
			if (madapter == null) break;
			// checkButton disables the buttons at the ends, which keeps index within the pages
			// that exist.
			index--;
			madapter.setIndex(index);
			madapter.notifyDataSetChanged();
			checkButton();
			initTextView();
			break;
		case R.id.quotemanager_next:
			if (madapter == null) break;
			index++;
			madapter.setIndex(index);
			madapter.notifyDataSetChanged();
			checkButton();
			initTextView();
			break;
		}
	}

	/**
	 * Total pages are size / 10 rounded up, with a minimum of 1. For example, 23 quotes give 2
	 * full pages plus 1 more, so 3, and 0 quotes give 1. With a single page it disables both
	 * buttons, overriding checkButton, which is why callers run checkButton first.
	 */
	public void initTextView() {
		int total = list_quote.size() / 10;
		if (list_quote.size() % 10 != 0) {
			total += 1;
		}
		if (list_quote.size() == 0) {
			total = 1;
		}
		tv_totalPage.setText("/" + total);
		int current = index + 1;
		tv_currentPage.setText(current + "");
		if (total == current && total == 1) {
			btn_last.setEnabled(false);
			btn_next.setEnabled(false);
		}
	}

	/**
	 * Next is disabled once the rows from the current page onward fit in one page; for example,
	 * with 23 rows at index 2, 23 - 20 = 3 <= 10. At index 0 Next is always enabled here, and
	 * initTextView turns it off for single-page lists.
	 */
	public void checkButton() {
		if (index <= 0) {
			btn_last.setEnabled(false);
			btn_next.setEnabled(true);
		} else if (list_quote.size() - index * 10 <= 10) {
			btn_next.setEnabled(false);
			btn_last.setEnabled(true);
		} else {
			btn_last.setEnabled(true);
			btn_next.setEnabled(true);
		}
	}

	/**
	 * msg.obj carries the chosen menu position as text; it indexes lv_Operate, and the entry's
	 * label picks the action. Edit opens NewQuoteActivity with code 3, view opens
	 * ApprovalQuoteActivity with code 4, and delete first asks for confirmation.
	 */
	private void to_MyDialog(Message msg) {
		if (msg.what == MSG_WHAT_MyDialog) {
			String str_msg = msg.obj.toString();
			int i = Integer.parseInt(str_msg);
			if (lv_Operate[i].equals("编辑")) {
				Bundle mBundle = new Bundle();
				mBundle.putSerializable("Quote", list_quote.get(position));
				openActivity(NewQuoteActivity.class, 3, mBundle);
			} else if (lv_Operate[i].equals("查看")) {
				Bundle pBundle = new Bundle();
				pBundle.putSerializable("Quote", list_quote.get(position));
				openActivity(ApprovalQuoteActivity.class, 4, pBundle);
			} else if (lv_Operate[i].equals("删除")) {
				Utility.confirmMessageBox(this, "你确定删除该报价吗？", handler,
						MSG_WHAT_ConfirmDelete);
			} else {
				Utility.messageBox(this, "无相应的权限操作");
			}
		}
	}

	/**
	 * Only an "Ok" reply continues. Deleting is a two-step chain: first the a_quote header by id
	 * and corp, then its lines, as follows.
	 */
	private void to_ConfirmDelete(Message msg) {
		if (msg.what == MSG_WHAT_ConfirmDelete) {
			String strResultConfirm = msg.obj.toString();
			if (strResultConfirm.equals("Ok")) {
				String strCondition = "id = " + "'" + list_quote.get(position).id
						+ "'" + " and Corp_ID = '" + Globle.curUser.Corp_ID + "'";
				Utility.deletesForData("a_quote",
						strCondition, handler, MSG_WHAT_Delete);
			}
		}
	}

	/**
	 * The lines in a_quoteline are deleted by Quote_ID only after the header delete succeeds; the
	 * step relies on position and list_quote staying unchanged between the two replies.
	 */
	private void to_ShowDeleteResult(Message msg) {
		if (msg.what == MSG_WHAT_Delete) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else {
				if (Utility.isQuerySuccess(str_msg)) {
					String strCondition = "Quote_ID = " + "'"
							+ list_quote.get(position).Quote_ID + "'"
							+ " and Corp_ID = '" + Globle.curUser.Corp_ID
							+ "'";
					Utility.deletesForData("a_quoteline",
							strCondition, handler, MSG_WHAT_DeleteLine);
				} else {
					Utility.messageBox(this, "删除主报价信息失败，与服务器交互出现故障");
				}
			}
		}
	}

	/**
	 * After both deletes succeed, initData reloads, which also resets the tab highlight to the
	 * default status.
	 */
	private void to_ShowDeleteLineResult(Message msg) {
		if (msg.what == MSG_WHAT_DeleteLine) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else {
				if (Utility.isQuerySuccess(str_msg)) {
					Utility.messageBox(this, "删除成功");
					initData();
				} else {
					Utility.messageBox(this, "删除报价明细失败，与服务器交互出现故障");
				}
			}
		}
	}

	/**
	 * The requestCode parameter hides the field of the same name, and only resultCode decides the
	 * reload. Results other than 2 or 3, such as the list returning from ApprovalQuoteActivity,
	 * leave the list as it was.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 3 || resultCode == 2) {
			initData();
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	// 响应消息队列统一处理类
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Runs for every message, including menu choices; clearing pd stops later messages
			// from dismissing it again.
			if (pd != null) {
				pd.dismiss();
				// 确保pd已经释放掉
				pd = null;
			}

			// Each method checks msg.what itself, so calling all of them in turn runs exactly one
			// branch per message.
			initListData(msg);
			to_MyDialog(msg);
			to_ConfirmDelete(msg);
			to_ShowDeleteResult(msg);
			searchResult(msg);
			to_ShowDeleteLineResult(msg);
			getOperateResult(msg);
			initFailed(msg);
		}

	};
}
