/*
 * Lists the corporation's products from v_product in pages of ten, with search, add, view, edit
 * and delete. Started with requestCode 4, it becomes a picker that returns the tapped product.
 * Startup happens in a fixed order: onCreate requests the screen's operation rights, and only a
 * successful rights reply stores them and calls initData to load the products. A failed rights
 * query ends the activity through the MSG_WHAT_InitFailed confirm. Every reply, menu choice and
 * delete confirmation reaches the one handler, keyed by msg.what. index and position address
 * list_product as page * 10 + row.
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
import com.qualezo.model.Product;
import com.qualezo.paidactivity.NewProductActivity;
import com.qualezo.paidactivity.ProductDetailActivity;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 产品管理：浏览、查询、新增、编辑、查看、删除产品。
 * 带 requestCode 4 启动时为产品选择列表，点选的产品以 resultCode 4 和 Product_ID、Product_Name、Price 返回。
 */
public class ProductManagerActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private Button btn_insert, btn_last, btn_next;
	private EditText et_input;
	private ListView listView;
	private TextView tv_currentPage, tv_totalPage;
	private ProgressDialog pd;
	private MyListViewAdapter madapter;
	/**
	 * index is the zero-based page number. position is the absolute list index of the long-pressed
	 * row, kept until the menu choice and delete confirmation arrive. requestCode is -1 when the
	 * starting intent has none.
	 */
	private int index = 0, position, requestCode;
	private List<Product> list_product = new ArrayList<Product>();
	/**
	 * Parallel to list_product: one map per product, in the same order, is the adapter's display
	 * data.
	 */
	private List<Map<String, String>> list_title = new ArrayList<Map<String, String>>();
	/**
	 * operateArray holds the parsed rights; lv_Operate holds the long-press menu labels, and null
	 * means no list operations are allowed.
	 */
	private String[] operateArray = null, lv_Operate;
	/**
	 * Distinct codes for every asynchronous reply, so the handler can tell them apart.
	 */
	private int MSG_WHAT_InitData = 1, MSG_WHAT_MyDialog = 2, MSG_WHAT_ConfirmDelete = 3,
			MSG_WHAT_Delete = 4, MSG_WHAT_QueryOperateList = 5, MSG_WHAT_InitFailed = 6;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_productmanager);
		btn_insert = (Button) findViewById(R.id.productmanager_insert);
		btn_last = (Button) findViewById(R.id.productmanager_last);
		btn_next = (Button) findViewById(R.id.productmanager_next);
		et_input = (EditText) findViewById(R.id.productmanager_inputText);
		listView = (ListView) findViewById(R.id.productmanager_listView);
		tv_currentPage = (TextView) findViewById(R.id.productmanager_currentpage);
		tv_totalPage = (TextView) findViewById(R.id.productmanager_totalpage);
		for (int id : new int[] { R.id.productmanager_back, R.id.productmanager_insert, R.id.productmanager_search,
				R.id.productmanager_delete, R.id.productmanager_last, R.id.productmanager_next })
			findViewById(id).setOnClickListener(this);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		requestCode = getIntent().getIntExtra("requestCode", -1);
		// Picker mode changes the title and hides the insert button; rows then return a product
		// instead of opening it.
		if (requestCode == 4) {
			((TextView) findViewById(R.id.productmanager_title)).setText("产品列表");
			btn_insert.setVisibility(View.GONE);
		}
		pd = ProgressDialog.show(this, "", "加载界面操作权限...");
		// Products are not loaded here; the handler calls initData once the rights have arrived.
		queryOperateList(handler, MSG_WHAT_QueryOperateList);
	}

	private void initData() {
		Utility.checkLoadStatus(this);
		query("Corp_ID = '" + Globle.curUser.Corp_ID + "'");
	}

	/**
	 * Every load, including a search, replies with MSG_WHAT_InitData, so a search result replaces
	 * the list just as the first load does.
	 */
	private void query(String condition) {
		pd = ProgressDialog.show(this, "", "正在加载数据...");
		Utility.querryForData("v_product", condition, handler, MSG_WHAT_InitData);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.productmanager_back:
			finish();
			break;
		case R.id.productmanager_insert:
			// Request code 2 is for a new product; onActivityResult reloads when the child returns
			// result 2 or 3.
			openActivity(NewProductActivity.class, 2, null);
			break;
		case R.id.productmanager_search:
			Utility.checkLoadStatus(this);
			// Single quotes are doubled so a typed quote stays inside the SQL string literal, so
			// O'Neil is sent as O''Neil.
			String s = et_input.getText().toString().replace("'", "''");
			// Matches the text as a substring of any of four columns. The parentheses keep the ORs
			// together before the corporation filter is ANDed on.
			query("(Product_ID like '%" + s + "%' or Product_Name like '%" + s + "%' or Style like '%" + s
					+ "%' or PName like '%" + s + "%') and Corp_ID = '" + Globle.curUser.Corp_ID + "'");
			break;
		case R.id.productmanager_delete:
			// Clears only the search box and does not reload; the list keeps the last result until
			// the next search.
			et_input.setText("");
			break;
		case R.id.productmanager_last:
			showPage(index - 1);
			break;
		case R.id.productmanager_next:
			showPage(index + 1);
			break;
		}
	}

	/**
	 * Before the first load madapter is null and paging does nothing. Total pages is the ceiling
	 * of size / 10, and at least 1: 25 products give (25 + 9) / 10 = 3 pages, and 0 give 1. The
	 * previous and next buttons are enabled only while a page exists in that direction.
	 */
	private void showPage(int page) {
		if (madapter == null) return;
		index = page;
		madapter.setIndex(index);
		madapter.notifyDataSetChanged();
		int total = Math.max(1, (list_product.size() + 9) / 10);
		tv_currentPage.setText((index + 1) + "");
		tv_totalPage.setText("/" + total);
		btn_last.setEnabled(index > 0);
		btn_next.setEnabled(index + 1 < total);
	}

	public void onItemClick(AdapterView<?> parent, View view, int itemPosition, long id) {
		// The adapter shows one page, so the row is offset by the page: row 3 on index 1 is list
		// item 13.
		Product p = list_product.get(index * 10 + itemPosition);
		if (requestCode == 4) {
			// The extras go onto this activity's own intent, which is returned with result code 4,
			// the same value as the request code.
			getIntent().putExtra("Product_ID", p.Product_ID);
			getIntent().putExtra("Product_Name", p.Product_Name);
			getIntent().putExtra("Price", p.Price);
			setResult(requestCode, getIntent());
			finish();
		} else if (getSeeAuthority(operateArray)) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("Product", p);
			openActivity(ProductDetailActivity.class, bundle);
		}
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view, int itemPosition, long id) {
		// Returning false in picker mode leaves the long press unconsumed, and no menu is shown.
		if (requestCode == 4)
			return false;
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
			// Depending on msg.what this is a server reply, "timeout", the index of the chosen
			// menu item, or the confirm dialog's answer.
			String str_msg = msg.obj.toString();
			if (msg.what == MSG_WHAT_QueryOperateList) {
				if (str_msg.equals("timeout")) {
					Utility.confirmMessageBox2(ProductManagerActivity.this, "操作超时，请检查网络后重试。", handler,
							MSG_WHAT_InitFailed);
				} else if (Utility.isQuerySuccess(str_msg)) {
					operateArray = parserOperateList(str_msg);
					// In picker mode the insert button stays hidden, so its rights are not
					// applied.
					if (requestCode != 4)
						setOperateForm(btn_insert, "新增", operateArray);
					lv_Operate = getListViewOperateAuthority(operateArray);
					initData();
				} else {
					Utility.confirmMessageBox2(ProductManagerActivity.this, "加载失败，与服务器交互出现故障", handler,
							MSG_WHAT_InitFailed);
				}
			} else if (msg.what == MSG_WHAT_InitFailed) {
				finish();
			} else if (msg.what == MSG_WHAT_InitData) {
				if (str_msg.equals("timeout")) {
					Utility.messageBox(ProductManagerActivity.this, "操作超时，请检查网络后重试。");
				} else if (Utility.isQuerySuccess(str_msg)) {
					parserProductData(str_msg);
					// A new adapter is created for each load, and showPage(0) returns to the first
					// page.
					madapter = new MyListViewAdapter(ProductManagerActivity.this, list_title);
					listView.setAdapter(madapter);
					showPage(0);
				} else {
					Utility.messageBox(ProductManagerActivity.this, "加载失败，与服务器交出现故障");
				}
			} else if (msg.what == MSG_WHAT_MyDialog) {
				// The menu reply is the index of the chosen label in lv_Operate.
				String operate = lv_Operate[Integer.parseInt(str_msg)];
				Bundle bundle = new Bundle();
				bundle.putSerializable("Product", list_product.get(position));
				if (operate.equals("编辑")) {
					// Editing uses request code 3, which onActivityResult also accepts for a
					// reload.
					openActivity(NewProductActivity.class, 3, bundle);
				} else if (operate.equals("查看")) {
					openActivity(ProductDetailActivity.class, bundle);
				} else if (operate.equals("删除")) {
					Utility.confirmMessageBox(ProductManagerActivity.this, "你确定删除该产品吗？", handler,
							MSG_WHAT_ConfirmDelete);
				} else {
					Utility.messageBox(ProductManagerActivity.this, "无相应的权限操作");
				}
			} else if (msg.what == MSG_WHAT_ConfirmDelete && str_msg.equals("Ok")) {
				// Deletes from the a_product table, not the v_product view that was listed,
				// matching by id and corporation.
				Utility.deletesForData("a_product", "id = '" + list_product.get(position).id + "' and Corp_ID = '"
						+ Globle.curUser.Corp_ID + "'", handler, MSG_WHAT_Delete);
			} else if (msg.what == MSG_WHAT_Delete) {
				if (str_msg.equals("timeout")) {
					Utility.messageBox(ProductManagerActivity.this, "操作超时，请检查网络后重试。");
				} else if (Utility.isQuerySuccess(str_msg)) {
					Utility.messageBox(ProductManagerActivity.this, "删除成功");
					// Reloads after a successful delete, which also resets to the first page.
					initData();
				} else {
					Utility.messageBox(ProductManagerActivity.this, "删除产品信息失败，与服务器交互出现故障");
				}
			}
		}
	};

	/**
	 * Replaces list_product with the parsed rows and rebuilds list_title from it, keeping both
	 * lists the same length and order.
	 */
	private void parserProductData(String data) {
		list_title.clear();
		// The TypeToken subclass carries the generic List<Product> type, so Gson can build Product
		// objects.
		list_product = Globle.gson.fromJson(Utility.getQueryResultRowsStr(data), new TypeToken<List<Product>>() {
		}.getType());
		for (Product p : list_product) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("Title1", "产品：" + p.Product_Name);
			map.put("Title2", "价格：" + p.Price + "元");
			map.put("Title3", "生产企业：" + p.PName);
			list_title.add(map);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result codes 2 and 3 trigger a reload; any other result leaves the list as it is.
		if (resultCode == 2 || resultCode == 3)
			initData();
	}
}
