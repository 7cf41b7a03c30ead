/*
 * Shows the current user's approval requests and lets them page through and open each one.
 * onCreate wires the views and initData sends a query, and each of the two tab buttons and the
 * search button sends a filtered query. All of these queries answer through the same handler. On
 * success, parserResp refills list_apply and the title rows, the adapter shows a 10-row page
 * chosen by index, and checkButton and initTextView update the paging buttons and labels. Picking
 * a row opens a read-only view or an editing screen, and returning from another screen reloads the
 * unreviewed list.
 */
package com.qualezo.yidongbangong;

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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.activity.BaseActivity;
import com.qualezo.adpter.MyListViewAdapter;
import com.qualezo.model.Apply;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 描述：审批中心—审批申请
 */
public class ApprovalApplyActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	// 申请的集合
	private List<Apply> list_apply = new ArrayList<Apply>();
	// 请求网络的等待加载框
	private ProgressDialog pd;
	// 返回按钮
	private Button iv_back;
	// 搜索按钮
	private ImageView iv_search;
	// 清除搜索内容按钮
	private ImageButton ib_delete;
	// 编辑搜索内容的控件
	private EditText et_condition;
	// 审核，未审核按钮
	private TextView tv_review, tv_unreview;
	// 用来显示申请内容的列表控件
	private ListView listView;
	// 列表显示的标题数据
	private List<Map<String, String>> list_title = new ArrayList<Map<String, String>>();
	// 页码重置,显示区域截取开始位置
	private int index = 0;
	// listView的适配器
	private MyListViewAdapter madapter;
	// 前一页，下一页按钮
	private Button btn_last, btn_next;
	// 当前页数
	private TextView currentpage;
	// 总页数
	private TextView totalpage;
	// 条件
	private String condition;
	/**
	 * 描述：处理网络请求的返回结果
	 */
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		// Runs for every query reply, whether it came from the first load, a tab or a search. On
		// success it always returns to the first page, because the new result may have fewer pages
		// than the old one.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Set to null after dismissing so a later reply does not dismiss the same dialog
			// twice.
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.messageBox(ApprovalApplyActivity.this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(str_msg)) {
				list_apply.clear();
				parserResp(str_msg);
				// The adapter is created on the first successful reply only, and later replies
				// just refresh it.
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
				Utility.messageBox(ApprovalApplyActivity.this, "与服务器交互故障");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be called before setContentView, or Android rejects the window feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_approvalapply);
		Utility.checkLoadStatus(this);
		initView();
		// initView must run first, because initData sets backgrounds on the tab views it looks up.
		initData();
	}

	// 获取网络数据
	private void initData() {
		pd = ProgressDialog.show(this, "", "正在加载...");
		pd.setCancelable(true);
		// Highlights the unreviewed tab, the same colour choice the unreviewed button makes.
		tv_review.setBackgroundResource(R.color.lightblue);
		tv_unreview.setBackgroundResource(R.color.darkkhaki);
		// Selects requests still in the submitted state that are assigned to the current user as
		// approver, within the user's company.
		condition = "Approve_UserID = '" + Globle.curUser.User_ID + "' and ApplyStarus = '提交' and Corp_ID = '" + Globle.curUser.Corp_ID + "'";
		Utility.querryForData("a_apply", condition, handler, 1);
	}

	/**
	 * 页码文本设置
	 */
	public void initTextView() {
		// Rounds the page count up for 10 rows per page, with at least one page. For 23 items,
		// 23/10 = 2 plus one for the remainder of 3 gives "/3", and 0 items gives "/1".
		int total = list_apply.size() / 10;
		if (list_apply.size() % 10 != 0) {
			total++;
		}
		if (list_apply.size() == 0) {
			total = 1;
		}
		totalpage.setText("/" + total);
		int current = index + 1;
		currentpage.setText(current + "");
		// For a single page this disables both buttons and overrides checkButton, which always
		// enables next on the first page.
		if (total == current && total == 1) {
			btn_last.setEnabled(false);
			btn_next.setEnabled(false);
		}
	}

	/**
	 * 页码判断
	 */
	public void checkButton() {
		if (index <= 0) {
			btn_last.setEnabled(false);
			btn_next.setEnabled(true);
		} else {
			// Counts the items from the start of the current page. With 23 items at index 2, 23 -
			// 20 = 3 is at most 10, so this is the last page and next turns off.
			if ((list_apply.size() - (index * 10)) <= 10) {
				btn_next.setEnabled(false);
				btn_last.setEnabled(true);
			} else {
				btn_last.setEnabled(true);
				btn_next.setEnabled(true);
			}
		}
	}

	private void initView() {
		iv_back = (Button) findViewById(R.id.approvalapply_back);
		iv_search = (ImageView) findViewById(R.id.approvalapply_search);
		ib_delete = (ImageButton) findViewById(R.id.approvalapply_delete);
		et_condition = (EditText) findViewById(R.id.approvalapply_inputText);
		listView = (ListView) findViewById(R.id.approvalapply_listView);
		btn_last = (Button) findViewById(R.id.approvalapply_forward);
		btn_next = (Button) findViewById(R.id.approvalapply_backward);
		currentpage = (TextView) findViewById(R.id.approvalapply_currentpage);
		totalpage = (TextView) findViewById(R.id.approvalapply_totalpage);
		tv_review = (TextView) findViewById(R.id.approvalapply_review);
		tv_unreview = (TextView) findViewById(R.id.approvalapply_unreview);
		iv_back.setOnClickListener(this);
		iv_search.setOnClickListener(this);
		ib_delete.setOnClickListener(this);
		btn_last.setOnClickListener(this);
		btn_next.setOnClickListener(this);
		tv_review.setOnClickListener(this);
		tv_unreview.setOnClickListener(this);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View view) {
		String strCondition;
		switch (view.getId()) {
		case R.id.approvalapply_back:// 返回按钮
			finish();
			break;
		case R.id.approvalapply_search:// 搜索按钮
			// 单引号转义，避免搜索内容破坏查询条件
			String s = et_condition.getText().toString().replace("'", "''");
			pd = ProgressDialog.show(this, "", "正在查询...");
			pd.setCancelable(true);
			// Always searches among submitted requests, whichever tab is highlighted, and matches
			// the text against several columns. The condition field is not changed here.
			strCondition = "Approve_UserID = '" + Globle.curUser.User_ID + "' and ApplyStarus = '提交' and Corp_ID = '" + Globle.curUser.Corp_ID + "' " + "and (ApplyID like '%" + s + "%'" + "or Topic like '%" + s + "%' " + "or StartTime like '%" + s + "%' "
					+ "or EndTime like '%" + s + "%' " + "or ApplyTime like '%" + s + "%' " + "or ApplyContent like '%" + s + "%' " + "or ApplyType like'%" + s + "%')";
			Utility.querryForData("a_apply", strCondition, handler, 1);
			break;
		case R.id.approvalapply_delete:// 清除按钮
			et_condition.setText("");
			break;
		// Same filter and colours as initData, but this dialog is not made cancelable.
		case R.id.approvalapply_unreview:// 未审核按钮
			Utility.checkLoadStatus(this);
			pd = ProgressDialog.show(this, "", "正在加载信息...");
			tv_review.setBackgroundResource(R.color.lightblue);
			tv_unreview.setBackgroundResource(R.color.darkkhaki);
			condition = "Approve_UserID = '" + Globle.curUser.User_ID + "' and ApplyStarus = '提交' and Corp_ID = '" + Globle.curUser.Corp_ID + "'";
			Utility.querryForData("a_apply", condition, handler, 1);
			break;
		case R.id.approvalapply_review:// 已审核按钮
			Utility.checkLoadStatus(this);
			pd = ProgressDialog.show(this, "", "正在加载信息...");
			tv_unreview.setBackgroundResource(R.color.lightblue);
			tv_review.setBackgroundResource(R.color.darkkhaki);
			// The reviewed tab selects requests this user either approved or rejected.
			condition = "Approve_UserID = '" + Globle.curUser.User_ID + "' and (ApplyStarus = '批准' or ApplyStarus = '驳回') and Corp_ID = '" + Globle.curUser.Corp_ID + "'";
			Utility.querryForData("a_apply", condition, handler, 1);
			break;
		case R.id.approvalapply_forward:// 前一页
			// Before the first successful reply there is no adapter, so paging does nothing.
			if (madapter == null) {
				break;
			}
			// Nothing stops index from going below zero here. Staying in range depends on
			// checkButton having disabled this button on the first page.
			index--;
			madapter.setIndex(index);
			madapter.notifyDataSetChanged();
			checkButton();
			initTextView();
			break;
		case R.id.approvalapply_backward:// 后一页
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

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 实例化封装界面的数据对象
		Bundle mBundle = new Bundle();
		// 给Bundle传递数据
		mBundle.putSerializable("Apply", list_apply.get(index * 10 + position));
		// Approved or rejected requests open read-only, and any other status opens the editing
		// screen.
		if (list_apply.get(index * 10 + position).ApplyStarus.equals("批准") || list_apply.get(index * 10 + position).ApplyStarus.equals("驳回")) {
			openActivity(ApplyContentActivity.class, mBundle);
		} else {
			openActivity(EditApprovalActivity.class, 3, mBundle);
		}
	}

	/**
	 * 描述：取出获取的数据并显示到列表当中
	 */
	private void parserResp(String data) {
		list_title.clear();
		// The list is reassigned from the Gson result right after this, so this clear only affects
		// the old list object.
		list_apply.clear();
		// list_title, by contrast, is cleared and refilled rather than reassigned, so it stays the
		// same object that initListView passed to the adapter.
		list_apply = Globle.gson.fromJson(Utility.getQueryResultRowsStr(data), new TypeToken<List<Apply>>() {
		}.getType());
		for (int i = 0; i < list_apply.size(); i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("Title3", "主题：" + list_apply.get(i).Topic);
			map.put("Title2", "类型：" + list_apply.get(i).ApplyType);
			String applyTime = list_apply.get(i).ApplyTime;
			// Only 14-character time strings are reformatted. Any other value is shown as it is,
			// and a null time appears as "null".
			if (applyTime != null && applyTime.length() == 14) {
				map.put("Title1", "时间：" + Utility.separateDateString(applyTime));
			} else {
				map.put("Title1", "时间：" + applyTime);
			}
			list_title.add(map);
		}
	}

	/**
	 * 显示列表
	 */
	private void initListView() {
		madapter = new MyListViewAdapter(this, list_title);
		listView.setAdapter(madapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Ignores the request and result codes and always reloads the unreviewed list, which also
		// resets the tab highlight.
		initData();
	}
}
