/*
 * Lists the current user's receipts within the corporation from v_receive in pages of ten, with
 * search, add, view, edit and delete. It reuses the payment screen's layout and ids. The rights
 * query must succeed before the handler calls initData, and a failed rights query closes the
 * screen through the MSG_WHAT_InitFailed confirm. All replies, menu choices and delete
 * confirmations go to one handler keyed by msg.what. list_receive and list_title are rebuilt
 * together, and rows are addressed as page * 10 + row.
 */
package com.qualezo.yidongxiaoshou;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.activity.BaseActivity;
import com.qualezo.adpter.MyListViewAdapter;
import com.qualezo.model.Receive;
import com.qualezo.paidactivity.NewReceiveActivity;
import com.qualezo.paidactivity.ReceiveDetailActivity;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 收款管理：对收款（a_receive）做付款管理对付款所做的事——浏览、查询、新增、编辑、查看、删除，
 * 与付款管理共用界面。
 */
public class ReceiveManagerActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/** v_receive 的一行：收款及其订单总额（编辑收款时据此算未收款余额）。 */
	public static class ReceiveRow extends Receive {
		/**
		 * Rows are passed through Bundle.putSerializable, so the subclass declares its own serial
		 * version.
		 */
		private static final long serialVersionUID = 1L;
		/**
		 * Filled by Gson from the v_receive column of the same name; only editing passes it on.
		 */
		public String TotalAmount;
	}

	private Button btn_insert, btn_last, btn_next;
	private EditText et_input;
	private ListView listView;
	private TextView tv_currentPage, tv_totalPage;
	private ProgressDialog pd;
	private MyListViewAdapter madapter;
	/**
	 * index is the zero-based page number; position is the absolute index of the long-pressed row,
	 * kept for the later menu and delete steps.
	 */
	private int index = 0, position;
	/**
	 * Typed as ReceiveRow so that Gson also fills TotalAmount.
	 */
	private List<ReceiveRow> list_receive = new ArrayList<ReceiveRow>();
	private List<Map<String, String>> list_title = new ArrayList<Map<String, String>>();
	private String[] operateArray = null, lv_Operate;
	private int MSG_WHAT_InitData = 1, MSG_WHAT_MyDialog = 2, MSG_WHAT_ConfirmDelete = 3,
			MSG_WHAT_Delete = 4, MSG_WHAT_QueryOperateList = 5, MSG_WHAT_InitFailed = 6;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_paymentmanager);
		((TextView) findViewById(R.id.paymentmanager_title)).setText("收款管理");
		btn_insert = (Button) findViewById(R.id.paymentmanager_insert);
		btn_last = (Button) findViewById(R.id.paymentmanager_last);
		btn_next = (Button) findViewById(R.id.paymentmanager_next);
		et_input = (EditText) findViewById(R.id.paymentmanager_inputText);
		listView = (ListView) findViewById(R.id.paymentmanager_listView);
		tv_currentPage = (TextView) findViewById(R.id.paymentmanager_currentpage);
		tv_totalPage = (TextView) findViewById(R.id.paymentmanager_totalpage);
		for (int id : new int[] { R.id.paymentmanager_back, R.id.paymentmanager_insert, R.id.paymentmanager_search,
				R.id.paymentmanager_delete, R.id.paymentmanager_last, R.id.paymentmanager_next })
			findViewById(id).setOnClickListener(this);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		pd = ProgressDialog.show(this, "", "加载界面操作权限...");
		queryOperateList(handler, MSG_WHAT_QueryOperateList);
	}

	private void initData() {
		Utility.checkLoadStatus(this);
		// Limits the list to receipts whose Operator_ID is the current user, within the user's
		// corporation.
		query("Operator_ID = '" + Globle.curUser.User_ID + "' and Corp_ID = '" + Globle.curUser.Corp_ID + "'");
	}

	private void query(String condition) {
		pd = ProgressDialog.show(this, "", "正在加载数据...");
		Utility.querryForData("v_receive", condition, handler, MSG_WHAT_InitData);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.paymentmanager_back:
			finish();
			break;
		case R.id.paymentmanager_insert:
			openActivity(NewReceiveActivity.class, 2, null);
			break;
		case R.id.paymentmanager_search:
			Utility.checkLoadStatus(this);
			// Single quotes are doubled so a typed quote stays inside the SQL string literal.
			String s = et_input.getText().toString().replace("'", "''");
			// Matches the text as a substring of five columns, Amount and Receive_Date included.
			// The user and corporation filters are ANDed outside the parentheses.
			query("(Receive_ID like '%" + s + "%' or Order_ID like '%" + s + "%' or Cust_Name like '%" + s
					+ "%' or Amount like '%" + s + "%' or Receive_Date like '%" + s + "%') and Operator_ID = '"
					+ Globle.curUser.User_ID + "' and Corp_ID = '" + Globle.curUser.Corp_ID + "'");
			break;
		case R.id.paymentmanager_delete:
			// Clears only the search box; the list is not reloaded.
			et_input.setText("");
			break;
		case R.id.paymentmanager_last:
			showPage(index - 1);
			break;
		case R.id.paymentmanager_next:
			showPage(index + 1);
			break;
		}
	}

	/**
	 * Before the first load madapter is null and paging does nothing. Total pages is the ceiling
	 * of size / 10, and at least 1: 11 receipts give 2 pages. The buttons are enabled only while a
	 * page exists in that direction.
	 */
	private void showPage(int page) {
		if (madapter == null) return;
		index = page;
		madapter.setIndex(index);
		madapter.notifyDataSetChanged();
		int total = Math.max(1, (list_receive.size() + 9) / 10);
		tv_currentPage.setText((index + 1) + "");
		tv_totalPage.setText("/" + total);
		btn_last.setEnabled(index > 0);
		btn_next.setEnabled(index + 1 < total);
	}

	public void onItemClick(AdapterView<?> parent, View view, int itemPosition, long id) {
		if (getSeeAuthority(operateArray)) {
			Bundle bundle = new Bundle();
			// Offsets the row by the page, so row 0 on index 2 is item 20.
			bundle.putSerializable("Receive", list_receive.get(index * 10 + itemPosition));
			openActivity(ReceiveDetailActivity.class, bundle);
		}
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view, int itemPosition, long id) {
		if (lv_Operate != null) {
			// Saved because the menu choice arrives later, in the handler.
			position = index * 10 + itemPosition;
			Utility.selectMessageBox(this, lv_Operate, handler, MSG_WHAT_MyDialog);
		} else {
			Utility.messageBox(this, "无相应的权限操作");
		}
		return true;
	}

	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
			// Depending on msg.what this is a server reply, "timeout", a menu index, or the
			// confirm dialog's answer.
			String str_msg = msg.obj.toString();
			if (msg.what == MSG_WHAT_QueryOperateList) {
				if (str_msg.equals("timeout")) {
					Utility.confirmMessageBox2(ReceiveManagerActivity.this, "操作超时，请检查网络后重试。", handler,
							MSG_WHAT_InitFailed);
				} else if (Utility.isQuerySuccess(str_msg)) {
					operateArray = parserOperateList(str_msg);
					// Unlike the product screen there is no picker mode, so the insert button's
					// rights are always applied.
					setOperateForm(btn_insert, "新增", operateArray);
					lv_Operate = getListViewOperateAuthority(operateArray);
					initData();
				} else {
					Utility.confirmMessageBox2(ReceiveManagerActivity.this, "加载失败，与服务器交互出现故障", handler,
							MSG_WHAT_InitFailed);
				}
			} else if (msg.what == MSG_WHAT_InitFailed) {
				finish();
			} else if (msg.what == MSG_WHAT_InitData) {
				if (str_msg.equals("timeout")) {
					Utility.messageBox(ReceiveManagerActivity.this, "操作超时，请检查网络后重试。");
				} else if (Utility.isQuerySuccess(str_msg)) {
					parserReceiveData(str_msg);
					madapter = new MyListViewAdapter(ReceiveManagerActivity.this, list_title);
					listView.setAdapter(madapter);
					// A new adapter for each load; the list returns to the first page.
					showPage(0);
				} else {
					Utility.messageBox(ReceiveManagerActivity.this, "加载失败，与服务器交出现故障");
				}
			} else if (msg.what == MSG_WHAT_MyDialog) {
				// The menu reply is the index of the chosen label in lv_Operate.
				String operate = lv_Operate[Integer.parseInt(str_msg)];
				Bundle bundle = new Bundle();
				bundle.putSerializable("Receive", list_receive.get(position));
				if (operate.equals("编辑")) {
					// Only editing adds the order total, as a separate string extra next to the
					// receipt.
					bundle.putString("TotalAmount", list_receive.get(position).TotalAmount);
					openActivity(NewReceiveActivity.class, 3, bundle);
				} else if (operate.equals("查看")) {
					openActivity(ReceiveDetailActivity.class, bundle);
				} else if (operate.equals("删除")) {
					Utility.confirmMessageBox(ReceiveManagerActivity.this, "你确定删除该条收款信息吗？", handler,
							MSG_WHAT_ConfirmDelete);
				} else {
					Utility.messageBox(ReceiveManagerActivity.this, "无相应的权限操作");
				}
			} else if (msg.what == MSG_WHAT_ConfirmDelete && str_msg.equals("Ok")) {
				// Deletes from the a_receive table, not the v_receive view, matching by id and
				// corporation.
				Utility.deletesForData("a_receive", "id = '" + list_receive.get(position).id + "' and Corp_ID = '"
						+ Globle.curUser.Corp_ID + "'", handler, MSG_WHAT_Delete);
			} else if (msg.what == MSG_WHAT_Delete) {
				if (str_msg.equals("timeout")) {
					Utility.messageBox(ReceiveManagerActivity.this, "操作超时，请检查网络后重试。");
				} else if (Utility.isQuerySuccess(str_msg)) {
					Utility.messageBox(ReceiveManagerActivity.this, "删除成功");
					initData();
				} else {
					Utility.messageBox(ReceiveManagerActivity.this, "删除收款信息失败，与服务器交互出现故障");
				}
			}
		}
	};

	private void parserReceiveData(String data) {
		list_title.clear();
		// The TypeToken names ReceiveRow, so every parsed row carries TotalAmount.
		list_receive = Globle.gson.fromJson(Utility.getQueryResultRowsStr(data), new TypeToken<List<ReceiveRow>>() {
		}.getType());
		// Iterates as Receive because the list lines use only base-class fields; the date text
		// goes through Utility.separateDate.
		for (Receive r : list_receive) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("Title1", "客户：" + r.Cust_Name);
			map.put("Title2", "收款类型：" + r.Receive_Type);
			map.put("Title3", "收款日期：" + Utility.separateDate(r.Receive_Date));
			list_title.add(map);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A child returning result 2 or 3 causes a reload; other results leave the list unchanged.
		if (resultCode == 2 || resultCode == 3)
			initData();
	}
}
