/*
 * Lists the quotes in status '提交' for the current user's corp, ten per page, and lets the user
 * open one to view or approve it. onCreate first requests the user's operation permissions. Only
 * when they arrive does initData query v_quote, so the permission fields are set before any row
 * can be tapped. Every async reply comes back through one handler, which passes the message to all
 * five result methods, and each acts only on its own what code. Parsed rows live in list_quote and
 * list_title, and the page number index is shared by the adapter, the paging buttons and the page
 * labels.
 */
package com.qualezo.yidongxiaoshou;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.activity.BaseActivity;
import com.qualezo.adpter.MyListViewAdapter;
import com.qualezo.model.Quote;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApprovalQuoteListActivity extends BaseActivity implements
		OnClickListener, OnItemClickListener {
	private EditText et_input;
	private ImageView iv_search, iv_delete;
	private ListView listView;
	private TextView tv_currentPage, tv_totalPage;
	private Button btn_last, btn_next;
	private int index = 0;
	private List<Quote> list_quote = new ArrayList<Quote>();
	private List<Map<String, String>> list_title = new ArrayList<Map<String, String>>();
	private MyListViewAdapter madapter;
	/**
	 * These codes must stay distinct, because every message reaches every result method and each
	 * one filters only on its own code.
	 */
	private int MSG_WHAT_InitData = 1, MSG_WHAT_Search = 2,
			MSG_WHAT_MyDialog = 6, MSG_WHAT_QueryOperateList = 7,
			MSG_WHAT_InitFailed = 8;
	private String[] lv_Operate;
	private ProgressDialog pd;
	private String[] operateArray = null;// 操作权限列表
	private int position;

	/**
	 * Each reply first closes any open progress dialog, so whichever request showed pd has it
	 * dismissed when its answer arrives.
	 */
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (pd != null) {
				pd.dismiss();// 关闭界面提示框
				pd = null;
			}
			InitData(msg);// 处理初始数据
			searchResult(msg);// 查询结果
			getOperateResult(msg);// 获取操作权限结果
			initFailed(msg);// 加载失败
			to_MyDialog(msg);// 点击某项
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉Activity的标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_approvalquotelist);
		initView();
		pd = ProgressDialog.show(this, "", "加载界面操作权限...");
		queryOperateList(handler, MSG_WHAT_QueryOperateList); // 获取操作权限列表
	}

	private void initView() {
		iv_delete = (ImageView) this.findViewById(R.id.quotelist_delete);
		iv_search = (ImageView) this.findViewById(R.id.quotelist_search);
		listView = (ListView) this.findViewById(R.id.quotelist_listView);
		et_input = (EditText) this.findViewById(R.id.quotelist_inputText);
		btn_last = (Button) this.findViewById(R.id.quotelist_last);
		btn_next = (Button) this.findViewById(R.id.quotelist_next);
		tv_currentPage = (TextView) this.findViewById(R.id.quotelist_currentpage);
		tv_totalPage = (TextView) this.findViewById(R.id.quotelist_totalpage);
		this.findViewById(R.id.quotelist_back).setOnClickListener(this);
		iv_delete.setOnClickListener(this);
		iv_search.setOnClickListener(this);
		btn_last.setOnClickListener(this);
		btn_next.setOnClickListener(this);
		listView.setOnItemClickListener(this);
	}

	private void initListView() {
		madapter = new MyListViewAdapter(this, list_title);
		listView.setAdapter(madapter);
	}

	private void initData() {
		Utility.checkLoadStatus(this);
		pd = ProgressDialog.show(this, "", "正在查询...");
		// The initial list is limited to the user's own corp and to quotes with status '提交'.
		String strCondition = "Corp_ID = '" + Globle.curUser.Corp_ID + "' and Status ='提交'";
		Utility.querryForData("v_quote", strCondition, handler,
				MSG_WHAT_InitData);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.quotelist_back:// 返回按钮

			finish();
			break;
		case R.id.quotelist_search:// 搜索按钮
			pd = ProgressDialog.show(this, "", "正在查询...");
			pd.setCancelable(true);
			Utility.checkLoadStatus(this);
			// 转义单引号，防止输入破坏查询条件
			String s = et_input.getText().toString().replace("'", "''");
			// The input is matched as a substring against six columns at once, and the status and
			// corp limits still apply.
			String condition = "(Chance_ID like '%" + s + "%' or Cust_Name like '%" + s
					+ "%' or Contactor_Name like '%" + s + "%' or TotalAmount like '%" + s
					+ "%' or Quote_Date like '%" + s + "%'or Feadback like '%"
					+ s + "%') and Status ='提交'  and Corp_ID = '"
					+ Globle.curUser.Corp_ID + "'";
			Utility.querryForData("v_quote", condition, handler, MSG_WHAT_Search);
			break;
		case R.id.quotelist_delete:// 删除按钮
			et_input.setText("");
			break;
		case R.id.quotelist_last:// 上一页
			// The adapter does not exist until data has loaded, so paging does nothing before
			// that.
			if (madapter == null) break;
			index--;
			madapter.setIndex(index);
			madapter.notifyDataSetChanged();
			checkButton();
			initTextView();
			break;
		case R.id.quotelist_next:// 下一页
			if (madapter == null) break;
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

	/**
	 * A timeout or a failed reply shows a confirm box that posts MSG_WHAT_InitFailed, which closes
	 * the screen. Success stores the permissions, builds the options for the choice dialog, and
	 * only then loads the quotes.
	 */
	private void getOperateResult(Message msg) {
		if (msg.what == MSG_WHAT_QueryOperateList) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.confirmMessageBox2(this, "操作超时，请检查网络后重试。",
						handler, MSG_WHAT_InitFailed);
			} else if (Utility.isQuerySuccess(str_msg)) {
				operateArray = parserOperateList(str_msg);// 获取权限数组
				lv_Operate = getListViewOperateAuthority(operateArray);// 获取操作列表
				initData();// 获取初始数据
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
	 * On success a new adapter is built over the refilled lists and the view returns to page 0. On
	 * failure only a message is shown and the list stays as it was.
	 */
	private void InitData(Message msg) {
		if (msg.what == MSG_WHAT_InitData) {
			String str_resp = msg.obj.toString();
			if (str_resp.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(str_resp)) {
				startParserQuoteData(str_resp);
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

	private void searchResult(Message msg) {
		if (msg.what == MSG_WHAT_Search) {
			String str_resp = msg.obj.toString();
			if (str_resp.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(str_resp)) {
				startParserQuoteData(str_resp);
				// Reusing the adapter works because startParserQuoteData refills the same
				// list_title object that the adapter already holds.
				if (madapter == null) {
					initListView();
				} else {
					madapter.notifyDataSetChanged();
				}
				index = 0;
				madapter.setIndex(index);
				checkButton();
				initTextView();
			}
		}
	}

	public void initTextView() {
		// Pages are the ceiling of size/10, with a minimum of 1. For example, 23 quotes give 2
		// full pages plus 1, so 3 pages, and 0 quotes still give 1.
		int total = list_quote.size() / 10;
		if (list_quote.size() % 10 != 0) {
			total++;
		}
		if (list_quote.size() == 0) {
			total = 1;
		}
		tv_totalPage.setText("/" + total);
		int current = index+1;
		tv_currentPage.setText("" + current);
		// With a single page, this turns off the next button that checkButton always enables on
		// page 0.
		if (total == current && total == 1) {
			btn_last.setEnabled(false);
			btn_next.setEnabled(false);
		}
	}

	/**
	 * size - index*10 is the number of rows from the start of the current page onward, and 10 or
	 * fewer means this is the last page. For example, 25 quotes at index 2 give 5, so next is
	 * disabled.
	 */
	public void checkButton() {
		if (index <= 0) {
			btn_last.setEnabled(false);
			btn_next.setEnabled(true);
		} else
		{
			if (list_quote.size() - index * 10 <= 10) {
				btn_next.setEnabled(false);
				btn_last.setEnabled(true);
			} else {
				btn_last.setEnabled(true);
				btn_next.setEnabled(true);
			}
		}// if结束
	}

	// 解析数据
	private void startParserQuoteData(final String data) {
		// list_title is cleared in place rather than replaced, because the adapter keeps a
		// reference to it. list_quote is replaced by the freshly parsed list.
		list_title.clear();
		list_quote.clear();
		list_quote = Globle.gson.fromJson(Utility.getQueryResultRowsStr(data),
				new TypeToken<List<Quote>>() {
				}.getType());
		for (int i = 0; i < list_quote.size(); i++) {
			Map<String, String> map = new HashMap<String, String>();
			String custName = list_quote.get(i).Cust_Name;
			String contactName = list_quote.get(i).Contactor_Name;
			// The first title line falls back from customer name to contact name, and then to a
			// bare label.
			if(custName != null){
				map.put("Title1", "客户：" + custName);
			}else if(contactName != null){
				map.put("Title1", "联系人："+ contactName);
			}else{
				map.put("Title1", "客户：");
			}
			map.put("Title2", "总金额：" + list_quote.get(i).TotalAmount+"元");
			String quoteDate = list_quote.get(i).Quote_Date;
			map.put("Title3", "报价日期：" + Utility.separateDate(quoteDate));
			list_title.add(map);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// arg2 counts rows within the visible page, so the page offset is added to index
		// list_quote. For example, index 1 and row 3 give position 13.
		position = index * 10 + arg2;//得到点击的列表位置
		// With both view and approve rights the user picks from lv_Operate. With only one right,
		// that action runs directly.
		if (getSeeAuthority(operateArray) && getOperateAuthority("审批", operateArray)) {
			if (lv_Operate != null) {
				Utility.selectMessageBox(this, lv_Operate, handler,
						MSG_WHAT_MyDialog);
			} else {
				Utility.messageBox(this, "无相应的权限操作");
			}
		} else if(getSeeAuthority(operateArray)){
			seeDitail();
		} else if(getOperateAuthority("审批", operateArray)){
			reviewOrder();
		} else {
			Utility.messageBox(this, "无权限操作");
		}

	}

	/**
	 * msg.obj carries the chosen option's index as text. The label at that index in lv_Operate
	 * decides the action.
	 */
	private void to_MyDialog(Message msg) {
		if (msg.what == MSG_WHAT_MyDialog) {// 跳转选择框
			String str_msg = msg.obj.toString();
			int i = Integer.parseInt(str_msg);
			if (lv_Operate[i].equals("审批")) {// 跳转到界面
				reviewOrder();
			} else if (lv_Operate[i].equals("查看")) {
				seeDitail();
			} else {
				Utility.messageBox(this, "无相应的权限操作");
			}
		}
	}
	/**
	 * 查看详情
	 */
	private void seeDitail() {
		// Both actions pass the quote at position. They differ only in the request code, 4 here
		// and 3 in reviewOrder.
		Bundle pBundle = new Bundle();
		pBundle.putSerializable("Quote", list_quote.get(position));
		openActivity(ApprovalQuoteActivity.class, 4, pBundle);

	}
	/**
	 * 审批
	 */
	private void reviewOrder() {
		Bundle pBundle = new Bundle();
		pBundle.putSerializable("Quote", list_quote.get(position));
		openActivity(ApprovalQuoteActivity.class, 3, pBundle);
	}

	/**
	 * Any return from a started screen reloads from the server and resets to page 0, so the list
	 * reflects what was done there.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		initData();
	}

}
