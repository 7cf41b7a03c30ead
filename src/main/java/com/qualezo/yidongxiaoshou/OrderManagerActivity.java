/*
 * Shows the current user's sales orders for their company from the remote "v_order" view, filtered
 * by status tab or by a text search, ten rows to a page, and lets the user open, edit, add or
 * delete them. onCreate first requests the screen's operation permissions, and only their
 * successful reply calls initData to load orders. Every reply arrives at the single handler, which
 * passes each message to all result methods; each acts only on its own what code. Deletion is a
 * chain of messages sharing the position field: menu choice, confirmation, header delete, line
 * delete, then reload. requestCode 4 turns the screen into a picker of issued orders that returns
 * the tapped order to its caller.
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
import com.qualezo.model.Order;
import com.qualezo.paidactivity.NewOrderActivity;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 *订单管理模块
 */
public class OrderManagerActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	private Button iv_back;
	private Button iv_insert;// 新增按钮
	private EditText et_input;
	private ImageView iv_delete;
	private ImageView iv_search;
	private ListView listView;
	private MyListViewAdapter madapter;
	private Button btn_last;
	private Button btn_next;
	private TextView tv_currentPage;
	private TextView tv_totalPage;
	private LinearLayout tablayout;// 新建、提交、下达

	private TextView tv_new;
	private TextView tv_committed;
	private TextView tv_approved;
	private TextView tv_title;

	/**
	 * Message codes 1 to 8 are distinct, so each result method below reacts to exactly one reply
	 * kind.
	 */
	private int MSG_WHAT_Search = 1;
	private int MSG_WHAT_Delete = 2;
	private int MSG_WHAT_DeleteLine = 3;
	private int MSG_WHAT_ConfirmDelete = 4;
	private int MSG_WHAT_InitData = 5;
	private int MSG_WHAT_MyDialog = 6;
	private int MSG_WHAT_QueryOperateList = 7;
	private int MSG_WHAT_InitFailed = 8;

	/**
	 * Shared query and delete condition, overwritten by each request, so it holds only the latest
	 * request's filter.
	 */
	private String condition;
	/**
	 * Read from the launching intent, with -1 when absent; the value 4 selects picker mode
	 * throughout the class.
	 */
	private int requestCode;
	private String[] operateArray = null;
	private String[] lv_Operate;
	private ProgressDialog pd;
	/**
	 * Zero-based page number; a row's absolute order index is index * 10 plus its row on screen.
	 */
	private int index = 0;
	/**
	 * Absolute index of the long-pressed order, kept for the later dialog, confirm and delete
	 * messages, so list_order must not be reloaded before that chain finishes.
	 */
	private int position;
	private List<Order> list_order = new ArrayList<Order>();
	private List<Map<String, String>> list_title = new ArrayList<Map<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_ordermanager);
		initView();
		// The dialog is dismissed by the handler on the first reply of any kind.
		pd = ProgressDialog.show(this, "", "加载界面操作权限...");
		queryOperateList(handler, MSG_WHAT_QueryOperateList);
	}

	private void initView() {
		iv_back = (Button) findViewById(R.id.ordermanager_back);
		iv_insert = (Button) findViewById(R.id.ordermanager_insert);
		et_input = (EditText) findViewById(R.id.ordermanager_inputText);
		iv_delete = (ImageView) findViewById(R.id.ordermanager_delete);
		iv_search = (ImageView) findViewById(R.id.ordermanager_search);
		listView = (ListView) findViewById(R.id.ordermanager_listView);
		btn_last = (Button) findViewById(R.id.ordermanager_last);
		btn_next = (Button) findViewById(R.id.ordermanager_next);
		tv_currentPage = (TextView) findViewById(R.id.ordermanager_currentpage);
		tv_totalPage = (TextView) findViewById(R.id.ordermanager_totalpage);
		tablayout = (LinearLayout) findViewById(R.id.ordermanager_tab);
		tv_new = (TextView) findViewById(R.id.ordermanager_new);
		tv_committed = (TextView) findViewById(R.id.ordermanager_committed);
		tv_approved = (TextView) findViewById(R.id.ordermanager_approved);
		tv_title = (TextView) findViewById(R.id.ordermanager_title);
		tv_new.setOnClickListener(this);
		tv_committed.setOnClickListener(this);
		tv_approved.setOnClickListener(this);
		iv_back.setOnClickListener(this);
		iv_insert.setOnClickListener(this);
		iv_delete.setOnClickListener(this);
		iv_search.setOnClickListener(this);
		btn_last.setOnClickListener(this);
		btn_next.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
	}

	private void initListView() {
		madapter = new MyListViewAdapter(this, list_title);
		listView.setAdapter(madapter);
	}

	/**
	 * Picker mode loads only issued (下达) orders and hides the add button and status tabs;
	 * otherwise it loads new (新建) orders and highlights the new tab.
	 */
	private void initData() {
		requestCode = this.getIntent().getIntExtra("requestCode", -1);
		if (requestCode == 4) {
			tv_title.setText("订单列表");
			iv_insert.setVisibility(View.GONE);
			tablayout.setVisibility(View.GONE);
			Utility.checkLoadStatus(this);
			condition = "Status = '下达' and Operator_ID = '"
					+ Globle.curUser.User_ID + "' and Corp_ID = '"
					+ Globle.curUser.Corp_ID + "'";
			Utility.querryForData("v_order", condition, handler, MSG_WHAT_InitData);
		} else {
			Utility.checkLoadStatus(this);
			tv_approved.setBackgroundResource(R.color.lightblue);
			tv_new.setBackgroundResource(R.color.darkkhaki);
			tv_committed.setBackgroundResource(R.color.lightblue);
			Utility.querryForData("v_order", "Status = '新建' and Operator_ID = '"
					+ Globle.curUser.User_ID + "' and Corp_ID = '"
					+ Globle.curUser.Corp_ID + "' ", handler, MSG_WHAT_InitData);
		}
	}

	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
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

	/**
	 * A timeout or failed reply opens a box that replies with MSG_WHAT_InitFailed, which closes
	 * the activity, so the screen is never shown without permissions.
	 */
	private void getOperateResult(Message msg) {
		if (msg.what == MSG_WHAT_QueryOperateList) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.confirmMessageBox2(this, "操作超时，请检查网络后重试。", handler,
						MSG_WHAT_InitFailed);
			} else if (Utility.isQuerySuccess(str_msg)) {
				operateArray = parserOperateList(str_msg);
				setOperateForm(iv_insert, "新增", operateArray);
				lv_Operate = getListViewOperateAuthority(operateArray);
				initData();
			} else {
				Utility.confirmMessageBox2(this, "加载失败，与服务器交互出现故障", handler,
						MSG_WHAT_InitFailed);
			}
		}
	}

	private void initFailed(Message msg) {
		if (msg.what == MSG_WHAT_InitFailed) {
			finish();
		}
	}

	/**
	 * The adapter is rebuilt on each load and the page reset to zero, so a reload after a tab
	 * switch or delete always starts on page one.
	 */
	private void initListData(Message msg) {
		if (msg.what == MSG_WHAT_InitData) {
			String str_resp = msg.obj.toString();
			if (str_resp.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(str_resp)) {
				startParserOrderData(str_resp);
				initListView();
				index = 0;
				madapter.setIndex(index);
				checkButton();
				initTextView();
			} else {
				Utility.messageBox(this, "加载失败，与服务器交出现故障");
			}
		}
	}

	/**
	 * Unlike initListData, an existing adapter is reused and only notified, since list_title is
	 * refilled in place.
	 */
	private void searchResult(Message msg) {
		if (msg.what == MSG_WHAT_Search) {
			String str_resp = msg.obj.toString();
			if (str_resp.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(str_resp)) {
				startParserOrderData(str_resp);
				if (madapter == null) {
					initListView();
				} else {
					madapter.notifyDataSetChanged();
				}
				index = 0;
				madapter.setIndex(index);
				checkButton();
				initTextView();
			} else {
				Utility.messageBox(this, "查询失败，与服务器交出现故障");
			}
		}
	}

	/**
	 * list_title is cleared and refilled in place, so the list object handed to MyListViewAdapter
	 * stays the same, while list_order is replaced by the parsed list. Each order becomes one row
	 * map with keys Title1 to Title3 for customer, total amount and date.
	 */
	private void startParserOrderData(String data) {
		list_title.clear();
		list_order.clear();
		list_order = Globle.gson.fromJson(Utility.getQueryResultRowsStr(data),
				new TypeToken<List<Order>>() {
				}.getType());
		for (int i = 0; i < list_order.size(); i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("Title1", "客户：" + list_order.get(i).Cust_Name);
			map.put("Title2", "总金额：" + list_order.get(i).TotalAmount + "元");
			String orderDate = list_order.get(i).Order_Date;
			map.put("Title3",
					"订单日期：" + Utility.separateDate(orderDate));
			list_title.add(map);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		// Returning false in picker mode leaves the long press unconsumed.
		boolean bool = true;
		if (requestCode == 4) {
			bool = false;
		} else if (lv_Operate != null) {
			// For example, the fourth row (arg2 = 3) on the second page (index 1) refers to
			// list_order entry 13.
			position = index * 10 + arg2;
			// The operation menu opens only for orders still in the new status; other statuses get
			// no response.
			if (list_order.get(position).Status.equals("新建"))
				Utility.selectMessageBox(this, lv_Operate, handler, MSG_WHAT_MyDialog);
		} else {
			Utility.messageBox(this, "无相应的权限操作");
		}
		return bool;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// The caller receives Order_ID, Cust_ID, Cust_Name and TotalAmount in this activity's own
		// intent, with result code 4.
		if (requestCode == 4) {// 从选择列表传过来
			this.getIntent().putExtra("Order_ID",
					list_order.get(index * 10 + arg2).Order_ID);
			this.getIntent().putExtra("Cust_ID",
					list_order.get(index * 10 + arg2).Cust_ID);
			this.getIntent().putExtra("Cust_Name",
					list_order.get(index * 10 + arg2).Cust_Name);
			this.getIntent().putExtra("TotalAmount",
					list_order.get(index * 10 + arg2).TotalAmount);
			this.setResult(requestCode, this.getIntent());
			finish();
		} else if (getSeeAuthority(operateArray)) {
			Bundle pBundle = new Bundle();
			pBundle.putSerializable("Order", list_order.get(index * 10 + arg2));
			openActivity(ApprovalOrderActivity.class, 4, pBundle);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ordermanager_back:
			// After a search the tabs are hidden, so the first back press restores them and
			// reloads the new-status list; a second press, or any press in picker mode, closes the
			// screen.
			if (requestCode == 4 || tablayout.getVisibility() != View.GONE) {
				this.finish();
				break;
			}
			tablayout.setVisibility(View.VISIBLE);// 显示新建、提交、下达标签
			initData();
			break;
		case R.id.ordermanager_insert:
			Intent intent = new Intent(OrderManagerActivity.this,
					NewOrderActivity.class);
			intent.putExtra("requestCode", 2);
			this.startActivityForResult(intent, 2);
			break;
		case R.id.ordermanager_search:
			pd = ProgressDialog.show(this, "", "正在查询...");
			// A cancelable dialog lets the user dismiss a slow search.
			pd.setCancelable(true);
			Utility.checkLoadStatus(this);
			tablayout.setVisibility(View.GONE);
			// 转义单引号，防止输入破坏查询条件
			String s = et_input.getText().toString().replace("'", "''");
			// The input is matched with like against every listed column and then narrowed to the
			// user's and company's orders; picker mode also restricts it to issued orders.
			condition = "(Order_ID like '%" + s + "%' or Quote_ID like '%" + s + "%' or ";
			condition += "Cust_Name like '%" + s + "%' or ";
			condition += "Contactor_Name like '%" + s + "%' or ";
			condition += "TotalAmount like '%" + s + "%' or ";
			condition += "Order_Date like '%" + s + "%' or ";
			condition += "Require_Date like '%" + s + "%' or ";
			condition += "Status like '%" + s + "%' or ";
			condition += "Rem like '%" + s + "%') ";
			condition += "and Operator_ID = '" + Globle.curUser.User_ID + "'";
			condition += "and Corp_ID = '" + Globle.curUser.Corp_ID + "'";
			if (requestCode == 4) {
				condition += " and Status = '下达'";
			}
			Utility.querryForData("v_order", condition, handler, MSG_WHAT_Search);
			break;
		case R.id.ordermanager_delete:
			et_input.setText("");
			break;
		// The three tab cases differ only in the status filtered and which tab gets the darkkhaki
		// highlight.
		case R.id.ordermanager_new:
			Utility.checkLoadStatus(this);
			tv_approved.setBackgroundResource(R.color.lightblue);
			tv_new.setBackgroundResource(R.color.darkkhaki);
			tv_committed.setBackgroundResource(R.color.lightblue);
			condition = "Status = '新建' and Operator_ID = '"
					+ Globle.curUser.User_ID + "' and Corp_ID = '"
					+ Globle.curUser.Corp_ID + "'";
			Utility.querryForData("v_order", condition, handler, MSG_WHAT_InitData);
			break;
		case R.id.ordermanager_committed:
			Utility.checkLoadStatus(this);
			tv_approved.setBackgroundResource(R.color.lightblue);
			tv_new.setBackgroundResource(R.color.lightblue);
			tv_committed.setBackgroundResource(R.color.darkkhaki);
			condition = "Status = '提交' and Operator_ID = '"
					+ Globle.curUser.User_ID + "' and Corp_ID = '"
					+ Globle.curUser.Corp_ID + "'";
			Utility.querryForData("v_order", condition, handler, MSG_WHAT_InitData);
			break;
		case R.id.ordermanager_approved:
			Utility.checkLoadStatus(this);
			tv_approved.setBackgroundResource(R.color.darkkhaki);
			tv_new.setBackgroundResource(R.color.lightblue);
			tv_committed.setBackgroundResource(R.color.lightblue);
			condition = "Status = '下达' and Operator_ID = '"
					+ Globle.curUser.User_ID + "' and Corp_ID = '"
					+ Globle.curUser.Corp_ID + "'";
			Utility.querryForData("v_order", condition, handler, MSG_WHAT_InitData);
			break;
		case R.id.ordermanager_last:
			// Paging is ignored until a list has been loaded, because madapter is still null.
			if (madapter == null) break;
			index--;
			madapter.setIndex(index);
			madapter.notifyDataSetChanged();
			checkButton();
			initTextView();
			break;
		case R.id.ordermanager_next:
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
	 * Total pages is the order count divided by ten, rounded up, with a minimum of one: 23 orders
	 * give 2 plus 1 for the remainder, so 3 pages, and 0 orders give 1.
	 */
	public void initTextView() {
		int total = list_order.size() / 10;
		if (list_order.size() % 10 != 0) {
			total = total + 1;
		}
		if (list_order.size() == 0) {
			total = 1;
		}
		tv_totalPage.setText("/" + total);
		int current = index + 1;
		tv_currentPage.setText(current + "");
		// Both buttons are disabled only on a single-page list; this runs after checkButton so it
		// overrides the next button that checkButton enables on page one.
		if (total == current && total == 1) {
			btn_last.setEnabled(false);
			btn_next.setEnabled(false);
		}
	}

	/**
	 * Next is disabled when the orders left from the current page's start number ten or fewer:
	 * with 23 orders on index 2, 23 - 20 = 3, so next turns off.
	 */
	public void checkButton() {
		if (index <= 0) {
			btn_last.setEnabled(false);
			btn_next.setEnabled(true);
		} else {
			if (list_order.size() - index * 10 <= 10) {
				btn_next.setEnabled(false);
				btn_last.setEnabled(true);
			} else {
				btn_last.setEnabled(true);
				btn_next.setEnabled(true);
			}
		}
	}

	private void to_MyDialog(Message msg) {
		if (msg.what == MSG_WHAT_MyDialog) {
			String str_msg = msg.obj.toString();
			// The reply carries the chosen entry's index in lv_Operate as text.
			int i = Integer.parseInt(str_msg);
			if (lv_Operate[i].equals("编辑")) {
				Bundle pBundle = new Bundle();
				pBundle.putSerializable("Order", list_order.get(position));
				openActivity(NewOrderActivity.class, 3, pBundle);
			} else if (lv_Operate[i].equals("查看")) {
				Bundle pBundle = new Bundle();
				pBundle.putSerializable("Order", list_order.get(position));
				openActivity(ApprovalOrderActivity.class, 4, pBundle);
			} else if (lv_Operate[i].equals("删除")) {
				Utility.confirmMessageBox(this, "你确定删除该订单吗？", handler,
						MSG_WHAT_ConfirmDelete);
			} else {
				Utility.messageBox(this, "无相应的权限操作");
			}
		}
	}

	private void to_ConfirmDelete(Message msg) {
		if (msg.what == MSG_WHAT_ConfirmDelete) {
			String str_msg = msg.obj.toString();
			// Only an "Ok" reply deletes the header row in a_order; any other reply ends the chain
			// silently.
			if (str_msg.equals("Ok")) {
				condition = "id = '" + list_order.get(position).id + "' and Corp_ID = '"
						+ Globle.curUser.Corp_ID + "'";
				Utility.deletesForData("a_order", condition, handler, MSG_WHAT_Delete);
			}
		}
	}

	private void to_ShowDeleteResult(Message msg) {
		if (msg.what == MSG_WHAT_Delete) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(str_msg)) {
				// The line rows are deleted only after the header delete succeeds, and they are
				// matched by the Order_ID of the same position entry.
				condition = "Order_ID = '" + list_order.get(position).Order_ID
						+ "' and Corp_ID = '" + Globle.curUser.Corp_ID + "'";
				Utility.deletesForData("a_orderline", condition, handler,
						MSG_WHAT_DeleteLine);
			} else {
				Utility.messageBox(this, "删除主报价信息失败，与服务器交互出现故障");
			}
		}
	}

	private void to_ShowDeleteLineResult(Message msg) {
		if (msg.what == MSG_WHAT_DeleteLine) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(str_msg)) {
				Utility.messageBox(this, "删除成功");
				// Reloading only after both deletes succeed keeps position pointing at the removed
				// order throughout the chain.
				initData();
			} else {
				Utility.messageBox(this, "删除报价明细失败，与服务器交互出现故障");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 3 || resultCode == 2) {
			initData();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity directly instead of restoring tabs as the on-screen back
		// button does, and the event is still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
