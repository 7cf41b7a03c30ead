/*
 * Shows dispatch records from the v_dispatch view as a paged list of ten per page, and lets the
 * user search, open, add, edit or delete them. Each load builds a where-clause string in
 * strCondition and calls Utility.querryForData with the shared handler and a message code. The
 * handler passes every reply through all five result methods, and each acts only when msg.what
 * equals its own code. Opened with requestCode 7, the list shows only the current user's records,
 * and a tap returns the chosen record to the caller instead of opening its details.
 */
package com.qualezo.yidongbangong;

import android.app.Activity;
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
import com.qualezo.adpter.MyListViewAdapter;
import com.qualezo.flow.DispatchDetailActivity;
import com.qualezo.flow.DispatchEditActivity;
import com.qualezo.model.Dispatch;
import com.qualezo.tool.Globle;
import com.qualezo.tool.LogUtil;
import com.qualezo.tool.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 发文管理
 */

public class DispatchListActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{
	private Button iv_back,btn_last,btn_next,iv_insert;
	private TextView tv_title, tv_currentPage, tv_totalPage;
	private EditText et_input;
	private ImageView iv_delete, iv_search;
	private ListView listView;
	private int requestCode;// 7：从工作流选择发文，点击条目回传
	private MyListViewAdapter madapter;
	/**
	 * Zero-based page number; a row on screen maps to list_dis at index * 10 + row.
	 */
	private int index = 0;
	/**
	 * Display rows for the adapter, kept parallel to list_dis so the same position in each refers
	 * to the same record.
	 */
	private List<Map<String, String>> list_title = new ArrayList<Map<String, String>>();
	private List<Dispatch> list_dis = new ArrayList<Dispatch>();
	private ProgressDialog pd;// 进度条效果条对话框
	private String strCondition;// 查询条件的拼接，每次查询数据记得重置清空此条件
	/**
	 * Each reply is routed only by these codes, so they must stay distinct.
	 */
	private int MSG_WHAT_InitData = 1, MSG_WAHT_MyDialog = 2,
			MSG_WHAT_ConfirmDelete = 3, MSG_WHAT_DeleteDispatch = 4,
			MSG_WHAT_DeleteSuccess = 5;
	/**
	 * Absolute index into list_dis, set on long click and read later when the edit or delete
	 * dialogs reply.
	 */
	private int position;// 点中条目的位置

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_listmanage);
		initView();
		// Runs after initView because both load paths change tv_title or iv_insert and show pages
		// through the adapter.
		loadIntentData();
	}

	private void initView() {
		tv_title = (TextView) findViewById(R.id.listmanage_title);
		et_input = (EditText) findViewById(R.id.listmanage_inputText);
		tv_title.setText("发文管理");
		et_input.setHint("紧急度/机密度/标题/签发日期");
		iv_insert = (Button) findViewById(R.id.listmanage_insert);
		iv_insert.setVisibility(View.VISIBLE);
		iv_back = (Button) findViewById(R.id.listmanage_back);
		iv_delete = (ImageView) findViewById(R.id.listmanage_delete);
		iv_search = (ImageView) findViewById(R.id.listmanage_search);
		btn_next = (Button) findViewById(R.id.listmanage_next);
		btn_last = (Button) findViewById(R.id.listmanage_last);
		tv_currentPage = (TextView) findViewById(R.id.listmanage_currentpage);
		tv_totalPage = (TextView) findViewById(R.id.listmanage_totalpage);
		listView = (ListView) findViewById(R.id.listmanage_listView);
		// The adapter holds list_title itself; parserResp clears and refills that same list rather
		// than replacing it, so notifyDataSetChanged shows the new rows.
		madapter = new MyListViewAdapter(this, list_title);
		listView.setAdapter(madapter);
		
		iv_insert.setOnClickListener(this);
		iv_back.setOnClickListener(this);
		iv_delete.setOnClickListener(this);
		iv_search.setOnClickListener(this);
		btn_last.setOnClickListener(this);
		btn_next.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
	}
	/**
	 * 接收申请发文界面发出的requestCode
	 */
	private void loadIntentData() {
		// Defaults to 0 when no extra is given, which selects the full company list.
		requestCode = getIntent().getIntExtra("requestCode", 0);
		if (requestCode == 7) {
			/* 只查看当前操作员的发文 */
			iv_insert.setVisibility(View.GONE);
			tv_title.setText("发文列表");
			initCurUserData();
		} else {
			initData();
		}
	}
	/**
	 * 加载当前操作员的管理的数据
	 */
	private void initCurUserData() {
		Utility.checkLoadStatus(this);
		pd = ProgressDialog.show(this, "", "正在加载...");
		strCondition = "author = '" + Globle.curUser.id + "'";
		Utility.querryForData("v_dispatch", strCondition, handler, MSG_WHAT_InitData);
	}
	/**
	 * 查询加载当前操作员的管理的数据
	 */
	private void initQueryCurUserData(String input) {
		Utility.checkLoadStatus(this);
		pd = ProgressDialog.show(this, "", "正在加载...");
		strCondition = "author = '" + Globle.curUser.id + "' ";
		strCondition += " and ( urgent like '%" + input + "%'";
		strCondition += " or secret like '%" + input + "%'";
		strCondition += " or signDate like '%" + input + "%'";
		strCondition += " or topic like '%" + input + "%')";
		Utility.querryForData("v_dispatch", strCondition, handler, MSG_WHAT_InitData);
	}

	private void initData() {
		Utility.checkLoadStatus(this);
		pd = ProgressDialog.show(this, "", "正在加载...");
		// AND binds tighter than OR, so the outer parentheses keep Corp_ID applied to all three
		// cases: company-wide grade, own-department grade with matching DepartID, or records the
		// user wrote.
		strCondition = "(grade = '全公司'" 
				+ " or (grade = '本部门' and DepartID = '"
				+ Globle.curUser.Depart + "')" 
				+ " or author = '"+ Globle.curUser.id + "')" + " and Corp_ID = '"
				+ Globle.curUser.Corp_ID + "'";
		Utility.querryForData("v_dispatch", strCondition, handler, MSG_WHAT_InitData);
	}

	private void initQueryData(String input) {
		Utility.checkLoadStatus(this);
		pd = ProgressDialog.show(this, "", "正在加载...");
		// Same scope as initData, with the four-column LIKE filter from the search box added.
		strCondition = "(grade = '全公司' ";
		strCondition += "or (grade = '本部门' and DepartID = '"
				+ Globle.curUser.Depart + "') ";
		strCondition += "or author = '"+ Globle.curUser.id + "') ";
		strCondition += "and Corp_ID = '" + Globle.curUser.Corp_ID + "'";
		strCondition += " and ( urgent like '%" + input + "%'";
		strCondition += " or secret like '%" + input + "%'";
		strCondition += " or signDate like '%" + input + "%'";
		strCondition += " or topic like '%" + input + "%')";
		Utility.querryForData("v_dispatch", strCondition, handler, MSG_WHAT_InitData);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.listmanage_back:
			finish();
			break;
		case R.id.listmanage_insert:
			Intent i = new Intent();
			i.setClass(this, DispatchEditActivity.class);
			// The edit screen's result codes 2 or 3 make onActivityResult reload the list.
			i.putExtra("requestCode", 2);
			startActivityForResult(i, 2);
			break;
		case R.id.listmanage_search:
			// The trimmed text goes through Utility.combineDateString, and its result is what gets
			// matched against the four columns.
			String input = Utility.combineDateString(et_input.getText()
					.toString().trim());
			if (input != null) {
				// 转义单引号，防止输入内容改变查询条件
				input = input.replace("'", "''");
			}
			// The search keeps the scope the screen was opened with.
			if (requestCode == 7) {
				initQueryCurUserData(input);
			} else {
				initQueryData(input);
			}
			break;
		case R.id.listmanage_delete:
			et_input.setText("");
			break;
		case R.id.listmanage_last:
			// Stays at zero or above only because checkButton disables btn_last on the first page.
			index--;
			initTextView();
			madapter.setIndex(index);
			madapter.notifyDataSetChanged();
			checkButton();
			break;
		case R.id.listmanage_next:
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
	/**
	 * 页数标签修改
	 */
	public void initTextView() {
		// Ceiling division, for example 23 records give 23 / 10 = 2, and the remainder 3 adds one
		// page, for 3. Zero records still show one page.
		int total = list_dis.size() / 10;
		if (list_dis.size() % 10 != 0) {
			total++;
		}
		if (list_dis.size() == 0) {
			total = 1;
		}
		tv_totalPage.setText("/" + total);
		int current = index + 1;
		tv_currentPage.setText(current + "");
		// On a single page both buttons are disabled. In initDataResult this runs after
		// checkButton, so it overrides the enabled next button that checkButton sets when index is
		// 0.
		if (total == current && total == 1) {
			btn_last.setEnabled(false);
			btn_next.setEnabled(false);
		}
	}
	/**
	 * 页数按钮可用性检查
	 */
	public void checkButton() {
		if (index <= 0) {
			btn_last.setEnabled(false);
			btn_next.setEnabled(true);
		} else if ((list_dis.size() - index * 10) <= 10) {
			btn_next.setEnabled(false);
			btn_last.setEnabled(true);
		} else {
			btn_last.setEnabled(true);
			btn_next.setEnabled(true);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		Bundle mBundle = new Bundle();
		// arg2 is the row within the visible page, so the page offset is added.
		mBundle.putSerializable("Dispatch", list_dis.get(index * 10 + arg2));
		if (requestCode == 7) {
			// 从工作流请求发文，点击列表直接回传条目
			getIntent().putExtras(mBundle);
			this.setResult(requestCode, getIntent());
			this.finish();
		} else {
			// 从菜单直接进入发文管理，点击列表进入条目详情
			Intent intent = new Intent();
			intent.putExtras(mBundle);
			intent.setClass(this, DispatchDetailActivity.class);
			startActivity(intent);
		}
	}

	private void initDataResult(Message msg) {
		if (msg.what == MSG_WHAT_InitData) {
			String str_msg = msg.obj.toString();
			LogUtil.i("DispatchListActivity加载数据", str_msg);
			// The reply string "timeout" is checked before the success test.
			if (str_msg.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(str_msg)) {
				// 加载发文列表成功
				parserResp(str_msg);
				// Every successful load, search included, jumps back to the first page.
				index = 0;
				madapter.setIndex(index);
				checkButton();
				initTextView();
			} else {
				Utility.messageBox(this, "查询失败,与服务器交互出现故障");
			}
		}
	}
	/**
	 * 解析后台数据，并写入适配器和条目实体，更新数据
	 * @param data
	 */
	private void parserResp(String data) {
		list_dis.clear();
		list_title.clear();
		// list_dis is replaced by the parsed list, so the earlier clear affects only the old
		// object.
		list_dis = Globle.gson.fromJson(Utility.getQueryResultRowsStr(data),
				new TypeToken<List<Dispatch>>() {}.getType());	
		for (int i = 0; i < list_dis.size(); i++) {
			Map<String, String> map = new HashMap<String, String>();
			// The Title1 to Title3 keys are the fields the adapter reads for each row.
			map.put("Title2", "日期：" + Utility.separateDate(list_dis.get(i).signDate));
			map.put("Title1", "紧急度：" + list_dis.get(i).urgent);
			map.put("Title3", "主题：" + list_dis.get(i).topic);
			list_title.add(map);
		}
		madapter.notifyDataSetChanged();
	}

	/**
	 * Created during field setup on the UI thread, so replies are handled there. Any reply first
	 * dismisses the progress dialog, whichever operation it belongs to.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
			// 加载发文列表
			initDataResult(msg);
			// 长按条目的弹出对话框
			myDialog(msg);
			// 询问是否删除数据结果
			confirmDeleteResult(msg);
			// 删除条目数据结果
			deleteDispatchResult(msg);
			// 删除数据成功
			deleteSuccess(msg);
			return true;
		}
	});

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both result codes reload with initData's company-wide scope.
		if (resultCode == 2 || resultCode == 3) {
			initData();
		}
	}
	/**
	 * 长按发文条目发出提示对话框
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		// In pick mode a long press does nothing, but returning true still consumes it, so no item
		// click follows.
		if (requestCode != 7) {
			position = index * 10 + arg2;
			// Only the author of a record is offered edit and delete.
			if (list_dis.get(position).author.equals(Globle.curUser.id)) {
				Utility.selectMessageBox(this, new String[] { "编辑", "删除" },
						handler, MSG_WAHT_MyDialog);
			} else {
				Utility.messageBox(this, "本条数据无权限操作");
			}
		}
		return true;
	}

	private void myDialog(Message msg) {
		if (msg.what == MSG_WAHT_MyDialog) {
			String resp = msg.obj.toString();
			// Replies "0" and "1" match the option positions, edit and delete. "2" opens the
			// detail screen for the same record.
			if (resp.equals("0")) {
				Intent intent = new Intent(this, DispatchEditActivity.class);
				intent.putExtra("requestCode", 3);
				Bundle mBundle = new Bundle();
				mBundle.putSerializable("Dispatch", list_dis.get(position));
				intent.putExtras(mBundle);
				startActivityForResult(intent, 3);
			} else if (resp.equals("1")) {
				// The user's answer comes back as MSG_WHAT_ConfirmDelete.
				Utility.confirmMessageBox(this, "确定要删除该发文信息吗？", handler, MSG_WHAT_ConfirmDelete);
			} else if (resp.equals("2")) {
				Intent intent = new Intent();
				Bundle mBundle = new Bundle();
				mBundle.putSerializable("Dispatch", list_dis.get(position));
				intent.putExtras(mBundle);
				intent.putExtra("requestCode", 3);
				intent.setClass(this, DispatchDetailActivity.class);
				startActivityForResult(intent, 3);
			}
		}
	}

	private void confirmDeleteResult(Message msg) {
		if (msg.what == MSG_WHAT_ConfirmDelete
				&& msg.obj.toString().equals("Ok")) {
			pd = ProgressDialog.show(this, "", "正在删除...");
			// The row is removed from a_dispatch by the id of the record at position, while the
			// list itself is read from v_dispatch.
			Utility.deletesForData("a_dispatch", "id = '" + list_dis.get(position).id
					+ "'", handler, MSG_WHAT_DeleteDispatch);
		}
	}

	private void deleteDispatchResult(Message msg) {
		if (msg.what == MSG_WHAT_DeleteDispatch) {
			String str_msg = msg.obj.toString();
			LogUtil.i("DispatchListActivity删除数据结果", str_msg);
			if (str_msg.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(str_msg)) {
				// Closing this notice posts MSG_WHAT_DeleteSuccess, which triggers the reload.
				Utility.confirmMessageBox2(this, "删除成功", handler,
						MSG_WHAT_DeleteSuccess);
			} else {
				Utility.messageBox(this, "查询失败,与服务器交互出现故障");
			}
		}
	}

	private void deleteSuccess(Message msg) {
		if (msg.what == MSG_WHAT_DeleteSuccess) {
			// The reload always uses the full company scope and drops any search text filter.
			initData();
		}
	}
}
