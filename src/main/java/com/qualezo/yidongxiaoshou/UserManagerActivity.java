/*
 * Shows the signed-in user's customers as a ten-row paged list and lets the user search, add,
 * view, edit or delete them. Every server request is passed the shared handler and a what code,
 * and the reply comes back as a Message that the handler offers to all result methods in turn. The
 * flow is chained: the permission reply starts the customer load, the type-list reply starts the
 * subordinate load, and a delete runs two relation checks and a confirmation before it is sent.
 * The customer list, the current page and the chosen row are fields shared by these steps.
 */
package com.qualezo.yidongxiaoshou;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.activity.BaseActivity;
import com.qualezo.adpter.MyListViewAdapter;
import com.qualezo.model.Customer;
import com.qualezo.model.SysParameter;
import com.qualezo.model.user;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A single Activity acts as listener for the buttons and for list clicks and long-presses, so each
 * onClick branch is picked by view id.
 */
public class UserManagerActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	private ImageView icon_f, icon_s;// 精确查询，简单查询
	private EditText input;// 输入框
	private ImageView delete_input;// 清空按钮
	private TextView currentpage, totalpage;// 当前页数，显示页数
	private Button up, down, back, insert;// 上一页，下一页，返回，新增
	private ListView listView;// 显示列表
	private ArrayAdapter<String> adapter;// 客户类型
	private ArrayAdapter<String> adapter1;// 经办人
	private MyListViewAdapter madapter;// 客户列表适配器
	private EditText et_address, et_custname;// 地址//名称
	private String str_address, str_custname;// 地址//名称
	private Spinner sp_type, sp_userid;// 类型//经办人
	private String str_type, str_userid;// 类型//经办人
	/**
	 * Zero-based page number; a row's place in list_customer is index * 10 + row on screen, e.g.
	 * page index 2, row 3 is customer 23.
	 */
	private int index = 0;

	private List<Customer> list_customer = new ArrayList<Customer>();// 客户数据
	private List<Map<String, String>> list_title = new ArrayList<Map<String, String>>();// 客户列表显示数据
	private List<String> list_userName = new ArrayList<String>();
	private List<String> list_UserID = new ArrayList<String>();

	/**
	 * Reply codes, one per request type; each result method acts only on its own code, so the
	 * values must stay distinct.
	 */
	private int MSG_WHAT_InitData = 0;
	private int MSG_WHAT_Search = 1;
	private int MSG_WHAT_Delete = 2;
	private int MSG_WHAT_InitSpinner = 3;
	private int MSG_WHAT_MyDialog = 4;
	private int MSG_WHAT_ConfirmDelete = 5;
	private int MSG_WHAT_OBJExist_Chance = 6;
	private int MSG_WHAT_OBJExist_Contact = 7;
	private int MSG_WHAT_QueryOperateList = 8;
	private int MSG_WHAT_InitFailed = 9;
	private int MSG_WHAT_InitUser = 10;
	/**
	 * Absolute index in list_customer of the long-pressed customer, read later by the edit, view
	 * and delete steps as their replies arrive.
	 */
	private int position;// 点击到的Listview位置

	private ProgressDialog pd; // 进度条

	/**
	 * Single dispatcher for all asynchronous replies sent with this handler.
	 */
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Closes whatever progress dialog is open as soon as any reply arrives, before it is
			// dispatched.
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
			// Every result method sees every message and filters on msg.what, so at most one of
			// them acts on a given reply.
			to_InitListData(msg);
			to_ShowSearchResult(msg);
			to_ShowDeleteResult(msg);
			to_InitSpinnerData(msg);
			to_MyDialog(msg);
			to_ConfirmDelete(msg);
			to_CheckOBJExist_Chance(msg);
			to_CheckOBJExist_Contact(msg);
			initFailed(msg);
			getOperateResult(msg);
			queryPerformUserResult(msg);
		};
	};

	@Override
	// 系统初始化
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_usermanager);
		Utility.checkLoadStatus(this);
		// Views must be bound before the permission request goes out, because its reply handler
		// sets the insert button.
		initView();
		pd = ProgressDialog.show(UserManagerActivity.this, "",
				"加载界面操作权限...");
		// Its reply is handled by getOperateResult, which then starts the customer load.
		queryOperateList(handler, MSG_WHAT_QueryOperateList);
	}

	// 控件初始化
	private void initView() {
		icon_f = (ImageView) findViewById(R.id.usermanager_icon_f);
		icon_s = (ImageView) findViewById(R.id.usermanager_icon_s);
		input = (EditText) findViewById(R.id.usermanager_inputText);
		delete_input = (ImageView) findViewById(R.id.usermanager_delete);
		currentpage = (TextView) findViewById(R.id.usermanager_currentpage);
		totalpage = (TextView) findViewById(R.id.usermanager_totalpage);
		up = (Button) findViewById(R.id.usermanager_up);
		down = (Button) findViewById(R.id.usermanager_down);
		back = (Button) findViewById(R.id.usermanager_back);
		insert = (Button) findViewById(R.id.usermanager_insert);
		listView = (ListView) findViewById(R.id.usermanager_listView);

		icon_f.setOnClickListener(this);
		icon_s.setOnClickListener(this);
		delete_input.setOnClickListener(this);
		up.setOnClickListener(this);
		down.setOnClickListener(this);
		back.setOnClickListener(this);
		insert.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
	}

	/**
	 * Permission labels parsed from the permission reply; also passed on when opening the customer
	 * detail screen.
	 */
	private String[] operateArray;
	/**
	 * Labels offered in the long-press menu; to_MyDialog matches the chosen one by its text.
	 */
	private String[] lv_Operate;

	// 处理界面操作权限的查询结果
	private void getOperateResult(Message msg) {
		// On a timeout or a failed reply, the confirm box posts MSG_WHAT_InitFailed, which
		// initFailed turns into closing the screen.
		if (msg.what == MSG_WHAT_QueryOperateList) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				// 超时处理
				Utility.confirmMessageBox2(UserManagerActivity.this,
						"操作超时，请检查网络后重试。", handler, MSG_WHAT_InitFailed);
			} else {
				if (Utility.isQuerySuccess(str_msg)) {
					operateArray = parserOperateList(str_msg);
					setOperateForm(insert, "新增", operateArray);
					lv_Operate = getListViewOperateAuthority(operateArray);
					// The customer list is only requested after permissions are known, so
					// lv_Operate is set before any row can be long-pressed.
					initCustomerList();
				} else {
					Utility.confirmMessageBox2(UserManagerActivity.this,
							"加载失败，与服务器交互出现故障", handler, MSG_WHAT_InitFailed);
				}
			}
		}
	}

	// 处理加载权限失败
	private void initFailed(Message msg) {
		// Closes the screen when loading the permissions failed.
		if (msg.what == MSG_WHAT_InitFailed) {
			this.finish();
		}
	}

	// 初始化ListView
	public void initCustomerList() {
		Utility.checkLoadStatus(UserManagerActivity.this);
		pd = ProgressDialog.show(UserManagerActivity.this, "", "正在加载客户列表...");
		pd.setCancelable(true);

		// Customers the current user owns or supervises, limited to the user's company.
		String strCondition = "(User_ID = '" + Globle.curUser.User_ID
				+ "'  or Superviser = '" + Globle.curUser.User_ID
				+ "') and Corp_ID = '" + Globle.curUser.Corp_ID + "'";
		Utility.querryForData("v_customer", strCondition, handler,
				MSG_WHAT_InitData);
	}

	// 加载ListView
	private void to_InitListData(Message msg) {
		if (msg.what == MSG_WHAT_InitData) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				// 超时处理
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else {
				if (Utility.isQuerySuccess(str_msg)) {
					// Replaces the list data, then builds a new adapter over list_title and
					// returns to the first page.
					startParser(str_msg);
					madapter = new MyListViewAdapter(UserManagerActivity.this,
							list_title);
					listView.setAdapter(madapter);
					// 初始化第一页，包括按钮显示状况和按钮的实现状况
					index = 0;
					// checkButton runs before initTextView so that, with only one page,
					// initTextView's rule disabling both buttons is applied last.
					madapter.setIndex(index);
					checkButton();
					initTextView();
				} else {
					Utility.messageBox(this, "加载失败，与服务器交互出现故障");
				}
			}
		}
	}

	// 查询结果传递Handler，决定后面是否改变ListView内容
	private void to_ShowSearchResult(Message msg) {
		if (msg.what == MSG_WHAT_Search) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				// 超时处理
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else {
				if (Utility.isQuerySuccess(str_msg)) {
					// startParser refills list_title in place, so an adapter already bound to it
					// shows the new rows after notifyDataSetChanged.
					startParser(str_msg);
					// 刷新ListView，第一页
					if (madapter != null) {
						madapter.notifyDataSetChanged();
					} else {
						madapter = new MyListViewAdapter(
								UserManagerActivity.this, list_title);
						listView.setAdapter(madapter);
					}
					// 初始化按钮状态
					index = 0;
					madapter.setIndex(index);
					checkButton();
					// 初始化textview
					initTextView();
					// 判断当前的内容
					if (Utility.getQueryResultCount(str_msg) == 0) {
						// 提示不存在相关客户
						Toast.makeText(this, "不存在类似输入的客户！", Toast.LENGTH_LONG)
								.show();
					}
				} else {
					Utility.messageBox(this, "查询失败，与服务器交互出现故障");
				}
			}
		}
	}

	@SuppressLint("InlinedApi")
	// 进入精确查找页面加载信息
	public void multi_search() {
		// Builds the advanced search dialog; its spinners are filled later, when the type and
		// subordinate replies arrive.
		View view = LayoutInflater.from(this).inflate(
				R.layout.multi_search_layout, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("精确查询");

		et_custname = (EditText) view.findViewById(R.id.multisearch_et_custname);
		et_address = (EditText) view.findViewById(R.id.multisearch_et_address);
		sp_userid = (Spinner) view.findViewById(R.id.multisearch_et_userid);
		sp_type = (Spinner) view.findViewById(R.id.multisearch_sp_type);
		// Starts the chain: the type reply fills sp_type and then requests the subordinate list
		// for sp_userid.
		loadCustType();

		builder.setView(view);
		builder.setPositiveButton("查询", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reads the fields bound when the dialog was built, so it must run while those
				// views are current.
				queryByCondition();
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	// 多条件查询
	private void queryByCondition() {
		// Builds a filter from the dialog fields; empty fields become like '%%' and match any
		// value.
		pd = ProgressDialog.show(UserManagerActivity.this, "", "正在查询……");
		pd.setCancelable(true);

		// 单引号转义，避免输入内容破坏查询条件
		str_address = et_address.getText().toString().trim().replace("'", "''");
		str_custname = et_custname.getText().toString().trim().replace("'", "''");
		// 未选择客户类型时，设置为空
		if (str_type == null || str_type.equals("请选择客户类型")) {
			// The placeholder entry is never sent as a filter.
			str_type = "";
		}

		// Address, name and type are all substring matches, joined with the company filter.
		String condition = "Address like '%" + str_address + "%' ";
		condition += "and Cust_Name like '%" + str_custname + "%' ";
		condition += "and CustType like '%" + str_type + "%' ";
		condition += "and Corp_ID = '" + Globle.curUser.Corp_ID + "'";
		// With a subordinate chosen, only that person's customers supervised by the current user
		// are searched; otherwise only the current user's own customers.
		if (str_userid != null) {
			condition += " and ( User_ID = '" + str_userid
					+ "'  and Superviser = '" + Globle.curUser.User_ID
					+ "') ";
		} else {
			condition += " and User_ID = '" + Globle.curUser.User_ID + "' ";
		}

		Utility.querryForData("v_customer", condition, handler,
				MSG_WHAT_Search);
	}

	// 在精确查找中加载客户类别
	private void loadCustType() {
		// Reads the customer types stored as a system parameter for the user's company.
		String condition = "ParaID = 'CustType' and Corp_ID = '"
				+ Globle.curUser.Corp_ID + "'";
		Utility.querryForData("a_sysParameter", condition, handler,
				MSG_WHAT_InitSpinner);
	}

	// 在精确查询中加载下属人员信息
	private void loadPerformUserID() {
		// Subordinates are users whose Superviser is the current user in the same company.
		pd = ProgressDialog.show(UserManagerActivity.this, "", "正在加载下属信息...");
		String condition = "Superviser = '" + Globle.curUser.User_ID
				+ "' and Corp_ID = '" + Globle.curUser.Corp_ID + "'";
		Utility.querryForData("a_user", condition, handler, MSG_WHAT_InitUser);
	}

	// 处理下属人员查询结果，初始化经办人Spinner
	private void queryPerformUserResult(Message msg) {
		if (msg.what == MSG_WHAT_InitUser) {
			String str_resp = msg.obj.toString();
			if (str_resp.equals("timeout")) {
				// 超时处理
				Utility.messageBox(UserManagerActivity.this, "操作超时，请检查网络后重试。");
			} else {
				if (Utility.isQuerySuccess(str_resp)) {
					// The rows are parsed into user objects with Gson.
					List<user> lu = Globle.gson.fromJson(
							Utility.getQueryResultRowsStr(str_resp),
							new TypeToken<List<user>>() {
							}.getType());
					list_userName.clear();
					list_UserID.clear();
					// Placeholder at position 0 means list_UserID is one behind list_userName,
					// e.g. spinner position 2 maps to list_UserID[1].
					list_userName.add("请选择经办人");
					for (int i = 0; i < lu.size(); i++) {
						list_userName.add(lu.get(i).Name);
						list_UserID.add(lu.get(i).User_ID);
					}
					// This overload fills sp_userid; the String[] overload fills sp_type.
					initSpinner(list_userName);
				} else {
					Utility.messageBox(UserManagerActivity.this,
							"加载下属信息失败，与服务器交互出现故障");
				}
			}
		}
	}

	// 通用初始化Spinner
	private void initSpinner(List<String> list) {
		// 将可选内容与ArrayAdapter连接起来
		adapter1 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list);
		// 设置下拉列表的风格
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// 将adapter1 添加到spinner中
		sp_userid.setAdapter(adapter1);

		// 设置默认值
		sp_userid.setSelection(0);
		// The subordinate spinner is made visible once it has data.
		sp_userid.setVisibility(View.VISIBLE);

		sp_userid
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// Position 0 is the placeholder, so str_userid is null and
						// queryByCondition falls back to the user's own customers.
						if (arg2 > 0) {
							str_userid = list_UserID.get(arg2 - 1);
						} else str_userid = null;
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}

				});

	}

	/**
	 * Options for the customer type spinner, including the placeholder at position 0.
	 */
	private String[] str;

	// 在精确查找中加载客户类别，并初始化Spinner
	private void to_InitSpinnerData(Message msg) {
		if (msg.what == MSG_WHAT_InitSpinner) {
			// 取出返回结果
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.messageBox(UserManagerActivity.this, "操作超时，请检查网络后重试。");
			} else {
				if (Utility.isQuerySuccess(str_msg)) {
					// 将json转换为list
					List<SysParameter> list_sp = Globle.gson.fromJson(
							Utility.getQueryResultRowsStr(str_msg),
							new TypeToken<List<SysParameter>>() {
							}.getType());

					// Only the first parameter row is used; its comma-separated Data becomes the
					// options after a placeholder, e.g. Data "A,B" gives placeholder, A, B.
					if (list_sp.size() != 0) {
						String s = "请选择客户类型,";
						s += list_sp.get(0).Data;
						str = s.split(",");
					} else {
						String[] s = { "请选择客户类型" };
						str = s;
					}

					// 初始化Spinner
					initSpinner(str);
					// 初始化下属Spinner
					loadPerformUserID();
				} else {
					// On failure the subordinate load is not started.
					Utility.messageBox(UserManagerActivity.this, "与服务器交互出现故障");
				}
			}
		}
	}

	// 通用初始化Spinner
	private void initSpinner(final String[] str) {
		// 将可选内容与ArrayAdapter连接起来
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, str);

		// 设置下拉列表的风格
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// 将adapter 添加到spinner中
		sp_type.setAdapter(adapter);

		// 设置默认值
		sp_type.setSelection(0);
		// The type spinner is made visible once it has data.
		sp_type.setVisibility(View.VISIBLE);

		// Stores the selected label text; queryByCondition treats the placeholder as no type.
		sp_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				str_type = adapter.getItem(arg2);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}

		});
	}

	// 刷新TextView
	public void initTextView() {
		// Rounds pages up, e.g. 23 customers give 2 full pages plus 1, so 3; an empty list still
		// shows 1 page.
		int total = list_customer.size() / 10;
		if (list_customer.size() % 10 != 0) {
			total++;
		}
		if (list_customer.size() == 0) {
			total = 1;
		}
		totalpage.setText("/" + total);
		int current = index + 1;
		currentpage.setText(current + "");
		// 当有且只有一页时初始化按钮
		if (total == current && total == 1) {
			// Only one page exists, so neither previous nor next is possible.
			up.setEnabled(false);
			down.setEnabled(false);
		}
	}

	// 当前页面状态判断按键的可用性
	public void checkButton() {
		// On the first page only next is offered.
		if (index <= 0) {
			up.setEnabled(false);
			down.setEnabled(true);
			return;
		}
		// Fewer than eleven rows remain from this page on, e.g. 23 customers at index 2 leaves 3,
		// so this is the last page.
		if (list_customer.size() - index * 10 <= 10) {
			down.setEnabled(false);
			up.setEnabled(true);
			return;
		}
		// Any middle page enables both directions.
		if (index > 0) {
			up.setEnabled(true);
			down.setEnabled(true);
			return;
		}
	}

	// 解析客户数据并生成列表显示用的stringmap
	public void startParser(String str) {
		// 初始化
		list_title.clear();
		// list_title is cleared rather than replaced because adapters already hold a reference to
		// it.
		list_customer.clear();
		// 数据解析，由gson事先解析
		list_customer = Globle.gson.fromJson(
				Utility.getQueryResultRowsStr(str),
				new TypeToken<List<Customer>>() {
				}.getType());
		// 将string类型转化为Map的形式插入
		for (int i = 0; i < list_customer.size(); i++) {
			// One map per customer with the three text lines the list adapter shows.
			Map<String, String> map = new HashMap<String, String>();
			map.put("Title1", "客户：" + list_customer.get(i).Cust_Name);
			map.put("Title2", "电话：" + list_customer.get(i).Tel);
			map.put("Title3", "地址：" + list_customer.get(i).Address);
			list_title.add(map);
		}
	}

	@Override
	// 按钮的点击事件
	public void onClick(View v) {
		// Stays null for the insert screen, which opens with no customer data.
		Bundle mBundle = null;
		switch (v.getId()) {
		case R.id.usermanager_back:
			this.finish();
			break;
		case R.id.usermanager_insert:
			// 进入新增页面
			openActivity(InsertUserActivity.class, 2, mBundle);
			break;
		case R.id.usermanager_icon_s:
			// 简单查找
			pd = ProgressDialog.show(UserManagerActivity.this, "", "正在查询...");
			pd.setCancelable(true);
			// 单引号转义，避免输入内容破坏查询条件
			String s = input.getText().toString().replace("'", "''");
			// Simple search: name substring over customers the user owns or supervises, in the
			// user's company.
			String condition1 = "(User_ID = '" + Globle.curUser.User_ID
					+ "' or Superviser = '" + Globle.curUser.User_ID
					+ "') and Cust_Name like '%" + s + "%' and Corp_ID = '"
					+ Globle.curUser.Corp_ID + "'";
			Utility.querryForData("v_customer", condition1, handler,
					MSG_WHAT_Search);
			break;
		case R.id.usermanager_delete:
			input.setText("");
			break;
		case R.id.usermanager_icon_f:
			// 精确查找
			multi_search();
			break;
		case R.id.usermanager_up:
			// 上一页
			if (madapter == null) break;
			// The page number changes first, then labels, adapter page and button states follow
			// it.
			index--;
			initTextView();
			madapter.setIndex(index);
			madapter.notifyDataSetChanged();
			checkButton();
			break;
		case R.id.usermanager_down:
			// 下一页
			if (madapter == null) break;
			// Moves one page forward; checkButton disables next on the last page.
			index++;
			initTextView();
			madapter.setIndex(index);
			madapter.notifyDataSetChanged();
			checkButton();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		// Only customers whose User_ID is the current user can be edited or deleted; supervised
		// customers are refused.
		if (list_customer.get(index * 10 + arg2).User_ID
				.equals(Globle.curUser.User_ID)) {
			if (lv_Operate == null) {
				Utility.messageBox(UserManagerActivity.this, "无相应的权限操作");
			} else {
				// Stored as an absolute index, since the shown row number restarts on each page.
				position = index * 10 + arg2;
				// The chosen menu item comes back as MSG_WHAT_MyDialog with its index in msg.obj.
				Utility.selectMessageBox(UserManagerActivity.this, lv_Operate,
						handler, MSG_WHAT_MyDialog);
			}
		} else {
			Utility.messageBox(UserManagerActivity.this, "只能操作自己创建的客户");
		}
		return true;
	}

	// Dialog弹出的操作，在这里进行了实现,判断权限的操作
	private void to_MyDialog(Message msg) {
		if (msg.what == MSG_WHAT_MyDialog) {
			String str_msg = msg.obj.toString();
			// The reply text is the selected index in lv_Operate.
			int i = Integer.parseInt(str_msg);
			// Actions are chosen by label text, so a label not matched here falls through to the
			// no-permission message.
			if (lv_Operate[i].equals("编辑")) {
				Bundle mBundle = new Bundle();
				mBundle.putSerializable("Customer",
						(Customer) list_customer.get(position));
				openActivity(InsertUserActivity.class, 3, mBundle);
			} else if (lv_Operate[i].equals("查看")) {
				Bundle mBundle = new Bundle();
				mBundle.putStringArray("OperateArray", operateArray);
				mBundle.putString("Cust_ID", list_customer.get(position).Cust_ID);
				openActivity(CustomerContentActivity.class, mBundle);
			} else if (lv_Operate[i].equals("删除")) {
				// Deletion starts with a check for related rows in a_chance.
				String strCustID = list_customer.get(position).Cust_ID;
				String strCondition = "Cust_ID = '" + strCustID
						+ "' and Corp_ID = '" + Globle.curUser.Corp_ID + "'";
				// Its reply goes to to_CheckOBJExist_Chance.
				Utility.ExistOrNot("a_chance", strCondition, handler,
						MSG_WHAT_OBJExist_Chance);
			} else {
				// 无相应的权限操作
				Utility.messageBox(UserManagerActivity.this, "无相应的权限操作");
			}
		}
	}

	// 在a_chance中查询客户的关联度。如果有关联项不可删除
	private void to_CheckOBJExist_Chance(Message msg) {
		if (msg.what == MSG_WHAT_OBJExist_Chance) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				// 超时处理
				Utility.messageBox(UserManagerActivity.this, "操作超时，请检查网络后重试。");
			} else {
				// A successful reply is taken to mean related rows exist, so deletion is refused.
				if (Utility.isQuerySuccess(str_msg)) {
					Utility.messageBox(UserManagerActivity.this, "该客户已关联其它信息，不可删除");
				} else {
					// 在a_contacts中查询
					String strCustID = list_customer.get(position).Cust_ID;
					// Second check, on the customer's contacts, is sent only when no related
					// a_chance rows were found.
					String strCondition = "CustID = '" + strCustID
							+ "' and Corp_ID = '" + Globle.curUser.Corp_ID
							+ "'";
					Utility.ExistOrNot("a_contacts", strCondition, handler,
							MSG_WHAT_OBJExist_Contact);
				}
			}
		}
	}

	// 判断客户联系人是否关联
	private void to_CheckOBJExist_Contact(Message msg) {
		if (msg.what == MSG_WHAT_OBJExist_Contact) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				// 超时处理
				Utility.messageBox(UserManagerActivity.this, "操作超时，请检查网络后重试。");
			} else {
				// As with the first check, a successful reply means related rows exist.
				if (Utility.isQuerySuccess(str_msg)) {
					Utility.messageBox(UserManagerActivity.this, "该客户已关联其它信息，不可删除");
				} else {
					// Only after both checks find nothing does the user get a confirmation; its
					// answer arrives as MSG_WHAT_ConfirmDelete.
					Utility.confirmMessageBox(UserManagerActivity.this,
							"你确定删除该客户吗？", handler, MSG_WHAT_ConfirmDelete);
				}
			}
		}
	}

	// 点击删除按钮后弹出的提示框的信息
	private void to_ConfirmDelete(Message msg) {
		if (msg.what == MSG_WHAT_ConfirmDelete) {
			// Any answer other than Ok leaves the customer untouched.
			if (msg.obj.toString().equals("Ok")) {
				// 确定删除
				String strCondition = "id = '" + list_customer.get(position).id
						+ "' and Corp_ID = '" + Globle.curUser.Corp_ID + "'";
				// Deletes by the row's id field, not Cust_ID, within the user's company.
				Utility.deletesForData("a_customer", strCondition, handler,
						MSG_WHAT_Delete);
			} else {
				// 取消删除
				return;
			}
		}
	}

	// 判断删除是否成功
	private void to_ShowDeleteResult(Message msg) {
		if (msg.what == MSG_WHAT_Delete) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				// 超时处理
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else {
				// After a successful delete the whole list is reloaded from the server.
				if (Utility.isQuerySuccess(str_msg)) {
					Toast.makeText(this, "删除成功", Toast.LENGTH_LONG).show();
					// 重新加载客户列表
					initCustomerList();
				} else {
					Utility.messageBox(UserManagerActivity.this, "与服务器交互出现故障");
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Whatever the request or result code, returning from a child screen resets to the first
		// page.
		super.onActivityResult(requestCode, resultCode, data);
		// 重新初始化数据
		index = 0;
		// Reloads so that adds and edits made in the child screen are shown.
		initCustomerList();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// Opens the detail screen only when the permissions include viewing.
		if (getSeeAuthority(operateArray)) {
			// Converts the on-screen row to its index in list_customer, as onItemLongClick does.
			int position2 = arg2 + index * 10;
			Bundle mBundle = new Bundle();
			mBundle.putStringArray("OperateArray", operateArray);
			mBundle.putString("Cust_ID", list_customer.get(position2).Cust_ID);
			openActivity(CustomerContentActivity.class, mBundle);
		}
	}

}
