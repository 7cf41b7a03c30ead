/*
 * Lists the current user's sales chances ten per page and drives viewing, editing and deleting
 * through a chain of asynchronous requests. Every reply comes back to one Handler, which routes it
 * by its MSG_WHAT code. Startup first loads the operation permissions, and only when that succeeds
 * does it load the list and read the launching intent. Deletion goes from long press to choice
 * box, then a reference check against a_quote, a confirmation, the delete and a reload. The page
 * index, the remembered position and the shared progress dialog carry state between these steps;
 * with requestCode 10 the screen instead returns the tapped chance's ids and names.
 */
package com.qualezo.yidongxiaoshou;

import android.annotation.SuppressLint;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.activity.BaseActivity;
import com.qualezo.adpter.MyListViewAdapter;
import com.qualezo.model.Chance;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChanceManagerActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

	private Button btn_back, btn_save, btn_last, btn_next;
	private ImageView iv_search, iv_delete;
	private EditText et_condition;
	private TextView tv_current, tv_total, tv_title;
	private ListView listView;
	private ProgressDialog pd;

	/**
	 * Operation labels offered on long press, derived from the permission list; null means the
	 * user gets a no-permission message instead of a menu.
	 */
	private String[] lv_Operate;

	private MyListViewAdapter madapter;
	/**
	 * Full query result; the adapter only receives list_title, one map per chance in the same
	 * order, so a visible row's chance is found at index * 10 + row.
	 */
	private List<Chance> list_chance = new ArrayList<Chance>();
	private List<Map<String, String>> list_title = new ArrayList<Map<String, String>>();

	/**
	 * index is the zero-based page number, position the absolute list index picked by the last
	 * long press (read later by the edit, view and delete steps), and requestCode the mode read
	 * from the launching intent.
	 */
	private int index = 0, position, requestCode;
	/**
	 * Distinct codes that route each async reply to its step in the handler; every to_ method
	 * ignores messages carrying another code.
	 */
	private int MSG_WHAT_InitData = 1, MSG_WHAT_Search = 2,
			MSG_WHAT_Delete = 3, MSG_WHAT_MyDialog = 4,
			MSG_WHAT_ConfirmDelete = 5, MSG_WHAT_QueryOperateList = 6,
			MSG_WHAT_InitFailed = 7, MSG_WHAT_ExistOrNot = 8;

	private String[] operateArray = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_chancemanager);
		Utility.checkLoadStatus(this);
		initView();
		// The handler dismisses this dialog when the permission reply arrives.
		pd = ProgressDialog.show(this, "", "加载界面操作权限...");
		queryOperateList(handler, MSG_WHAT_QueryOperateList);
	}

	/**
	 * Picker mode (requestCode 10) hides the add button and retitles the screen; it runs after
	 * setOperateForm, so its GONE is the last visibility set here.
	 */
	private void loadIntent() {
		requestCode = getIntent().getIntExtra("requestCode", -1);
		if (requestCode == 10) {
			btn_save.setVisibility(View.GONE);
			tv_title = (TextView) findViewById(R.id.chancemanager_title);
			tv_title.setText("商机列表");
		}

	}

	private void initView() {
		btn_back = (Button) findViewById(R.id.chancemanager_back);
		btn_save = (Button) findViewById(R.id.chancemanager_insert);
		iv_search = (ImageView) findViewById(R.id.chancemanager_search);
		iv_delete = (ImageView) findViewById(R.id.chancemanager_delete);
		et_condition = (EditText) findViewById(R.id.chancemanager_inputText);
		listView = (ListView) findViewById(R.id.chancemanager_listView);
		tv_current = (TextView) findViewById(R.id.chancemanager_currentpage);
		tv_total = (TextView) findViewById(R.id.chancemanager_totalpage);
		btn_last = (Button) findViewById(R.id.chancemanager_forward);
		btn_next = (Button) findViewById(R.id.chancemanager_backward);
		btn_back.setOnClickListener(this);
		btn_save.setOnClickListener(this);
		iv_search.setOnClickListener(this);
		iv_delete.setOnClickListener(this);

		btn_last.setOnClickListener(this);
		btn_next.setOnClickListener(this);
		// Paging stays disabled until data arrives and checkButton sets it.
		btn_last.setEnabled(false);
		btn_next.setEnabled(false);

	}

	private void initListView() {
		// The adapter is bound to the list_title object itself, which is why parserResp clears and
		// refills that list rather than replacing it.
		madapter = new MyListViewAdapter(this, list_title);
		listView.setAdapter(madapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
	}

	private void initData() {
		pd = ProgressDialog.show(this, "", "正在加载...");
		pd.setCancelable(true);
		// Limits rows to those the user operates or supervises within their own company; the reply
		// returns as MSG_WHAT_InitData.
		String condition = "(Operator_ID = '" + Globle.curUser.User_ID
				+ "' or Superviser = '" + Globle.curUser.User_ID
				+ "') and Corp_ID = '" + Globle.curUser.Corp_ID + "'";
		Utility.querryForData("v_chance", condition, handler, MSG_WHAT_InitData);
	}

	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Any reply closes the pending progress dialog before dispatch, so steps that start a
			// new request can open a fresh one; dismissing after dispatch would close that new
			// dialog.
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}

			// Each call below acts only when msg.what matches its own code, so exactly one of them
			// runs per message.
			to_MyDialog(msg);

			to_ConfirmDelete(msg);

			to_DeleteResult(msg);

			to_initData(msg);

			to_ShowSearchResult(msg);
			
			initFailed(msg);
			
			getOperateResult(msg);
			
			existOrnotResult(msg);
		}

	};
	
	private void getOperateResult(Message msg) {
		if (msg.what == MSG_WHAT_QueryOperateList) {
			String str_msg = msg.obj.toString();
			// A timeout or failed reply shows a box whose answer comes back as
			// MSG_WHAT_InitFailed, which closes the screen.
			if (str_msg.equals("timeout")) {
				Utility.confirmMessageBox2(this, "操作超时，请检查网络后重试。", handler,
						MSG_WHAT_InitFailed);
			} else if(Utility.isQuerySuccess(str_msg)) {
				operateArray = parserOperateList(str_msg);
				setOperateForm(btn_save, "新增", operateArray);
				lv_Operate=getListViewOperateAuthority(operateArray);
				
				// The list is requested only after the permissions arrive, and the intent mode is
				// read last.
				initData();
				loadIntent();
	
			} else {
				Utility.confirmMessageBox2(this, "加载失败，与服务器交互出现故障",
						handler, MSG_WHAT_InitFailed);
			}
		}
	}

	private void initFailed(Message msg) {
		if (msg.what == MSG_WHAT_InitFailed)
			finish();
	}

	private void to_initData(Message msg) {
		if (msg.what == MSG_WHAT_InitData) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else {
				if (Utility.isQuerySuccess(str_msg)) {
					parserResp(str_msg);
					initListView();
					// A fresh load always returns to the first page; checkButton must run before
					// initTextView, which overrides it and disables both buttons when there is a
					// single page.
					index = 0;
					madapter.setIndex(index);
					checkButton();
					initTextView();
				} else {
					Utility.messageBox(this, "与服务器交互出现故障");
				}
			}

		}

	}

	private void parserResp(String data) {
		list_title.clear();
		list_chance.clear();
		// list_chance is replaced by the parsed rows while list_title keeps its identity; Title1
		// to Title3 are the keys handed to the adapter for each row.
		list_chance = Globle.gson.fromJson(Utility.getQueryResultRowsStr(data),
				new TypeToken<List<Chance>>() {
				}.getType());
		for (int i = 0; i < list_chance.size(); i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("Title1", "主题：" + list_chance.get(i).Topic);
			map.put("Title3", "内容：" + list_chance.get(i).Requirement);
			map.put("Title2", "日期："
					+ Utility.separateDate(list_chance.get(i).Chance_Date));
			list_title.add(map);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.chancemanager_back:
			finish();
			break;

		case R.id.chancemanager_insert:
			openActivity(NewChanceActivity.class, 2, null);
			break;

		case R.id.chancemanager_search:
			startSearch();
			break;

		case R.id.chancemanager_delete:
			et_condition.setText("");
			break;

		// The forward id is the previous-page button and backward the next-page one; at either end
		// checkButton disables the button, so no bounds check is made here.
		case R.id.chancemanager_forward:
			index--;
			madapter.setIndex(index);
			madapter.notifyDataSetChanged();
			checkButton();
			initTextView();
			break;

		case R.id.chancemanager_backward:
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

	public void initTextView() {
		// The page count is the ceiling of size / 10 with a minimum of one: 23 chances give 2 full
		// pages plus a remainder, so 3, while 0 chances give 1.
		int total = list_chance.size() / 10;
		if (list_chance.size() % 10 != 0)
			total++;
		if (list_chance.size() == 0)
			total = 1;
		tv_total.setText("/" + total);
		int current = index + 1;
		tv_current.setText(current + "");
		// On the only page both buttons are disabled, undoing checkButton, which enables next
		// whenever index is 0.
		if (total == current && total == 1) {
			btn_last.setEnabled(false);
			btn_next.setEnabled(false);
		}
	}

	public void checkButton() {
		// Decides by how many chances remain from the current page on: with 23 chances, page 1
		// leaves 13, so both buttons are enabled, and page 2 leaves 3, so next is disabled.
		if (index <= 0) {
			btn_last.setEnabled(false);
			btn_next.setEnabled(true);
		} else if (list_chance.size() - index * 10 <= 10) {
			btn_next.setEnabled(false);
			btn_last.setEnabled(true);
		} else {
			btn_last.setEnabled(true);
			btn_next.setEnabled(true);
		}
	}

	private void startSearch() {
		// escape quotes so the search text cannot break out of the SQL literal
		String s = et_condition.getText().toString().replace("'", "''");
		pd = ProgressDialog.show(this, "", "正在查询...");
		pd.setCancelable(true);
		Utility.checkLoadStatus(this);
		String condition = "(Operator_ID = '" + Globle.curUser.User_ID
				+ "' or Superviser = '" + Globle.curUser.User_ID
				+ "') and Corp_ID = '" + Globle.curUser.Corp_ID
				+ "' and (Topic like '%" + s + "%' or Chance_ID like '%" + s
				+ "%' or Requirement like '%" + s + "%' or Chance_Date like '%"
				+ s + "%')";
		// The text is wrapped in % wildcards, so an empty search matches every row that initData
		// would load.
		Utility.querryForData("v_chance", condition, handler, MSG_WHAT_Search);
	}

	private void to_ShowSearchResult(Message msg) {
		if (msg.what == MSG_WHAT_Search) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else {
				if (Utility.isQuerySuccess(str_msg)) {
					parserResp(str_msg);
					// A search can be answered before the first load has built the adapter, so the
					// adapter is created here if it is still missing.
					if (madapter == null)
						initListView();
					else
						madapter.notifyDataSetChanged();
					index = 0;
					madapter.setIndex(index);
					checkButton();
					initTextView();
				} else
					Utility.messageBox(this, "与服务器交互出现故障");
			}

		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// In picker mode the chosen chance's ids and names are put on the launching intent and
		// returned with requestCode as the result code.
		if (requestCode == 10) {
			getIntent().putExtra("Chance_ID",
					list_chance.get(index * 10 + position).Chance_ID);
			getIntent().putExtra("Cust_ID",
					list_chance.get(index * 10 + position).Cust_ID);
			getIntent().putExtra("Cust_Name",
					list_chance.get(index * 10 + position).Cust_Name);
			getIntent().putExtra("Contact_ID",
					list_chance.get(index * 10 + position).Contactor_ID);
			getIntent().putExtra("Contactor_Name",
					list_chance.get(index * 10 + position).Contactor_Name);
			this.setResult(requestCode, getIntent());
			finish();
		} else {
			// Otherwise the detail screen opens only when the permission list allows viewing.
			if (getSeeAuthority(operateArray)) {
				Bundle pBundle = new Bundle();
				pBundle.putSerializable("Chance", list_chance.get(index * 10
						+ position));
				openActivity(ChanceContentActivity.class, pBundle);
			}
		}

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		// Returning false in picker mode leaves the long press unhandled, so no menu appears.
		if (requestCode == 10)
			return false;
		else {
			// Only the chance's creator gets the menu; the absolute position is stored because the
			// menu choice comes back later through the handler.
			if (list_chance.get(index * 10 + arg2).Operator_ID
					.equals(Globle.curUser.User_ID)) {
				if(lv_Operate!=null){
					position = index * 10 + arg2;
					Utility.selectMessageBox(this, lv_Operate, handler, MSG_WHAT_MyDialog);
				}else
					Utility.messageBox(ChanceManagerActivity.this, "无相应的权限操作");
			} else
				Utility.messageBox(ChanceManagerActivity.this, "只能操作自己创建的商机");
			return true;
		}
	}

	private void to_MyDialog(Message msg) {
		if (msg.what == MSG_WHAT_MyDialog) {
			String str_msg = msg.obj.toString();
			// The selection box reports the chosen entry's index as text; the label at that index,
			// not the index itself, picks the action.
			int i = Integer.parseInt(str_msg);
			if (lv_Operate[i].equals("编辑")) {
				Bundle mBundle = new Bundle();
				mBundle.putSerializable("Chance", list_chance.get(position));
				openActivity(NewChanceActivity.class, 3, mBundle);
			} else if (lv_Operate[i].equals("查看")) {
				Bundle pBundle = new Bundle();
				pBundle.putSerializable("Chance", list_chance.get(position));
				openActivity(ChanceContentActivity.class, pBundle);
			} else if (lv_Operate[i].equals("删除")) {
				pd = ProgressDialog.show(this, "", "正在检测是否可删除...");
				// Deletion first looks for quote rows referencing this chance in the same company;
				// the reply arrives as MSG_WHAT_ExistOrNot.
				Utility.ExistOrNot("a_quote", "Chance_ID = '"
						+ list_chance.get(position).Chance_ID + "' and Corp_ID = '"
						+ Globle.curUser.Corp_ID + "'", handler, MSG_WHAT_ExistOrNot);
			}else
				Utility.messageBox(ChanceManagerActivity.this, "无相应的权限操作");
		}
	}
	
	private void existOrnotResult(Message msg) {
		if (msg.what == MSG_WHAT_ExistOrNot) {
			String resp = msg.obj.toString();
			if (resp.equals("timeout")) {
				Utility.messageBox(ChanceManagerActivity.this, "操作超时，请检查网络后重试。");
			} else if(Utility.isQuerySuccess(resp)){
				Utility.messageBox(ChanceManagerActivity.this, "本条商机已被关联使用，不能删除");
			} else{
				Utility.confirmMessageBox(ChanceManagerActivity.this,
						"你确定删除该商机吗？", handler, MSG_WHAT_ConfirmDelete);
			}
		}
	}

	private void to_ConfirmDelete(Message msg) {
		if (msg.what == MSG_WHAT_ConfirmDelete) {
			// Only the answer "Ok" proceeds, and the row is then deleted by its id within the
			// user's company.
			if (msg.obj.toString().equals("Ok")) {

				pd = ProgressDialog.show(this, "", "正在删除...");
				pd.setCancelable(true);

				String condition = "id='" + list_chance.get(position).id
						+ "' and Corp_ID = '"+Globle.curUser.Corp_ID+"'";
				Utility.deletesForData("a_chance", condition, handler,
						MSG_WHAT_Delete);

			}

		}

	}

	private void to_DeleteResult(Message msg) {
		if (msg.what == MSG_WHAT_Delete) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else {
				if (Utility.isQuerySuccess(str_msg)) {
					// After success the whole list is reloaded, which also resets the view to the
					// first page.
					initData();
					Utility.messageBox(this, "删除成功");
				} else
					Utility.messageBox(this, "删除失败，与服务器交互出现故障");
			}

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every return from a child screen reloads the list, whatever the request or result code.
		initData();
		super.onActivityResult(requestCode, resultCode, data);
	}

}
