/*
 * Lists the current user's open tasks ten per page, with search, paging and a long-press menu for
 * viewing, filling in or submitting a task. Open tasks are those with status 下达 or 未完成 in the
 * user's company. Startup runs in order: onCreate shows a progress dialog and requests the
 * screen's operation permissions. The permission reply starts the task query, and the task reply
 * fills the list and closes the dialog. Every server reply reaches one handler, and each handler
 * method acts only on its own message id.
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
import com.qualezo.model.Task;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class UndoTaskActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	private EditText et_condition;// 输入框
	private ImageButton ib_delete;// 清空输入框
	private ImageView iv_search;// 查询
	private Button btn_last;// 前一页
	private Button btn_next;// 后一页
	private ListView listView;// 列表
	/**
	 * Zero-based page number; with a fixed page size of ten, the first task on the page is
	 * list_task[index*10].
	 */
	private int index = 0;// 记录当前页
	private int position;// 列表中的位置
	private TextView currentpage;// 记录当前页面页码
	private TextView totalpage;// 记录总页面页码
	private MyListViewAdapter madapter;// 适配器
	/**
	 * Tasks from the latest successful query, in reply order; parserResp replaces this list on
	 * each success.
	 */
	private List<Task> list_task = new ArrayList<Task>();// 用于保存单次查询的结果
	/**
	 * Where-clause text sent with the task query, rebuilt by initData and by the search button.
	 */
	private String condition;
	/**
	 * Row texts shown by the adapter; parserResp clears and refills this same list, so the adapter
	 * created once keeps seeing current rows.
	 */
	private List<Map<String, String>> list_title = new ArrayList<Map<String, String>>();
	/**
	 * Message ids for server and dialog replies; each handler method compares msg.what against one
	 * of these.
	 */
	private int MSG_WHAT_InitData = 1;
	private int MSG_WHAT_MySelectDialog = 2;
	private int MSG_WHAT_SubmitData = 3;// 提交
	private int MSG_WHAT_ConfirmSubmit = 4;// 确认提交
	private int MSG_WHAT_QueryOperateList = 6;// 界面操作权限查询
	private int MSG_WHAT_InitFailed = 7;// 初始化失败
	/**
	 * Permission list parsed from the permission reply; getSeeAuthority reads it on each row tap.
	 */
	private String[] operateArray = null;// 原始权限列表
	/**
	 * Long-press menu entries derived from operateArray; while null, a long press only shows the
	 * no-permission message.
	 */
	private String[] lv_Operate;// 存放每一项ListView中每一项对应的权限集合
	private ProgressDialog pd;

	/**
	 * Every message passes through all six methods in turn; each checks a different id, so only
	 * the matching method acts, and messages with other ids have no effect.
	 */
	public Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			getOperateResult(msg);
			initFailed(msg);
			mySelectDialog(msg);
			initData(msg);
			submitDataResult(msg);
			confirmSubmit(msg);
			return true;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_undotask);
		Utility.checkLoadStatus(this);
		initView();
		pd = ProgressDialog.show(this, "", "加载界面操作权限...");
		// The task query is not started here; getOperateResult starts it once permissions arrive,
		// so lv_Operate is set before the list fills.
		queryOperateList(handler, MSG_WHAT_QueryOperateList);
	}

	private void initView() {
		listView = (ListView) findViewById(R.id.undotask_listView);
		btn_last = (Button) findViewById(R.id.undotask_forward);
		btn_next = (Button) findViewById(R.id.undotask_backward);
		et_condition = (EditText) findViewById(R.id.undotask_inputText);
		ib_delete = (ImageButton) findViewById(R.id.undotask_delete);
		iv_search = (ImageView) findViewById(R.id.undotask_search);
		currentpage = (TextView) findViewById(R.id.undotask_currentpage);
		totalpage = (TextView) findViewById(R.id.undotask_totalpage);
		findViewById(R.id.undotask_back).setOnClickListener(this);
		btn_next.setOnClickListener(this);
		btn_last.setOnClickListener(this);
		ib_delete.setOnClickListener(this);
		iv_search.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
	}

	public void initData() {
		Utility.checkLoadStatus(this);
		// Base filter: tasks assigned to the current user in their company with one of the two
		// open status values, with no text match.
		condition = "PerformUserID = '" + Globle.curUser.User_ID + "' ";
		condition += "and (TaskStatus ='下达' or TaskStatus  ='未完成') ";
		condition += "and Corp_ID = '" + Globle.curUser.Corp_ID + "'";
		Utility.querryForData("a_task", condition, handler, MSG_WHAT_InitData);
	}

	private void initListView() {
		// Called only while madapter is null; later reloads refresh through notifyDataSetChanged
		// on the same list_title.
		madapter = new MyListViewAdapter(this, list_title);
		listView.setAdapter(madapter);
	}

	/**
	 * 初始化页数，按钮获得焦点
	 */
	public void initTextView() {
		// Rounds up: 23 tasks gives 23/10 = 2, plus 1 for the remainder 3, so 3 pages; an empty
		// list still shows one page.
		int total = list_task.size() / 10;
		if (list_task.size() % 10 != 0) {
			total++;
		}
		// 当size为0时
		if (list_task.size() == 0) {
			total = 1;
		}
		totalpage.setText("/" + total);
		int current = index + 1;
		currentpage.setText(current + "");

		// With a single page both buttons are disabled; search_result calls this after
		// checkButton, which enables next on page one, so this setting wins.
		if (total == current && total == 1) {
			btn_last.setEnabled(false);
			btn_next.setEnabled(false);
		}
	}

	/**
	 * 用于刷新listview时对按钮的重新设置
	 */
	public void checkButton() {
		// index为0说明是第一页，不允许上一页的点击
		if (index <= 0) {
			btn_last.setEnabled(false);
			btn_next.setEnabled(true);
			// 不是第一页时，判断数据够不够一页
		} else {
			// 剩余数据不超过一页时禁用下一页，否则两边按钮都可用
			if (list_task.size() - index * 10 <= 10) {
				btn_next.setEnabled(false);
				btn_last.setEnabled(true);
			} else {
				btn_last.setEnabled(true);
				btn_next.setEnabled(true);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.undotask_back:
			finish();
			break;
		case R.id.undotask_delete:
			et_condition.setText("");
			break;
		case R.id.undotask_search:
			Utility.checkLoadStatus(this);
			String s = et_condition.getText().toString().trim();
			// 转义输入中的引号和反斜杠，防止拼接进查询条件时被注入
			s = s.replace("\\", "\\\\").replace("'", "''");
			pd = ProgressDialog.show(this, "", "正在查询...");
			// Same base filter as initData plus a match of the escaped text in six task columns;
			// the reply also arrives as MSG_WHAT_InitData, so results replace the list and return
			// to page one.
			condition = "PerformUserID = '" + Globle.curUser.User_ID + "'";
			condition += " and Corp_ID = '" + Globle.curUser.Corp_ID + "'";
			condition += " and (TaskStatus ='下达' or TaskStatus  ='未完成') ";
			condition += " and (Topic like '%" + s + "%'";
			condition += " or TaskContent like '%" + s + "%'";
			condition += " or EndTime like '%" + s + "%'";
			condition += " or StartTime like '%" + s + "%'";
			condition += " or ReleaseTime like '%" + s + "%'";
			condition += " or ReleaseUserID like '%" + s + "%')";
			Utility.querryForData("a_task", condition, handler, MSG_WHAT_InitData);
			break;
		case R.id.undotask_forward:// 跳到前一页
			// No adapter means no data has loaded yet, so paging is ignored.
			if (madapter == null) {
				break;
			}
			// index changes before the adapter is told, so the adapter shows the new page's rows;
			// checkButton then sets the final button states.
			index--;
			initTextView();
			madapter.setIndex(index);
			madapter.notifyDataSetChanged();
			checkButton();
			break;
		case R.id.undotask_backward:// 跳到下一页
			if (madapter == null) {
				break;
			}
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
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// arg2 is the row within the page, so the page offset is added to find the task in
		// list_task.
		if (getSeeAuthority(operateArray)) {
			Bundle pBundle = new Bundle();
			pBundle.putSerializable("Task", list_task.get(arg2 + index * 10));
			openActivity(TaskContentActivity.class, pBundle);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		if (lv_Operate != null) {
			// Stored for later: the menu choice comes back asynchronously as
			// MSG_WHAT_MySelectDialog.
			position = arg2;
			Utility.selectMessageBox(UndoTaskActivity.this, lv_Operate, handler, MSG_WHAT_MySelectDialog);
		} else {
			Utility.messageBox(this, "无相应的权限操作");
		}
		return true;
	}

	private void getOperateResult(Message msg) {
		if (msg.what == MSG_WHAT_QueryOperateList) {
			// The reply is either the literal timeout or a server response; a timeout or failed
			// query shows a box whose confirmation sends MSG_WHAT_InitFailed, which closes the
			// screen.
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.confirmMessageBox2(UndoTaskActivity.this, "操作超时，请检查网络后重试。", handler, MSG_WHAT_InitFailed);
			} else {
				if (Utility.isQuerySuccess(str_msg)) {
					operateArray = parserOperateList(str_msg);
					lv_Operate = getListViewOperateAuthority(operateArray);
					// The dialog from onCreate stays open while tasks load; initData(Message)
					// dismisses it.
					pd.setMessage("加载任务数据...");
					initData();
				} else {
					Utility.confirmMessageBox2(UndoTaskActivity.this, "加载失败，与服务器交互出现故障", handler,
							MSG_WHAT_InitFailed);
				}
			}
		}
	}

	private void initFailed(Message msg) {
		if (msg.what == MSG_WHAT_InitFailed) {
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
			finish();
		}
	}

	private void mySelectDialog(Message msg) {
		if (msg.what == MSG_WHAT_MySelectDialog) {
			String str_msg = msg.obj.toString();
			// msg.obj holds the index of the chosen entry in lv_Operate, and that entry's text
			// selects the action.
			int i = Integer.parseInt(str_msg);
			if (lv_Operate[i].equals("查看")) {
				Bundle pBundle = new Bundle();
				pBundle.putSerializable("Task", list_task.get(position + index * 10));
				openActivity(TaskContentActivity.class, pBundle);
			} else if (lv_Operate[i].equals("填报")) {
				Bundle mbundle = new Bundle();
				mbundle.putSerializable("Task", list_task.get(position + index * 10));
				// Opens the fill-in screen with request code 6; onActivityResult reloads the list
				// when it returns.
				openActivity(TaskResultActivity.class, 6, mbundle);
			} else if (lv_Operate[i].equals("提交")) {
				// Submitting needs a confirmation, whose answer arrives as MSG_WHAT_ConfirmSubmit
				// and uses the same stored position.
				Utility.confirmMessageBox(UndoTaskActivity.this, "确定要提交该任务吗？", handler, MSG_WHAT_ConfirmSubmit);
			} else {
				Utility.messageBox(UndoTaskActivity.this, "无相应的权限操作");
			}
		}
	}

	private void initData(Message msg) {
		if (msg.what == MSG_WHAT_InitData) {
			// search_result runs before the dialog closes, so a dialog from startup, search,
			// submit or return stays up until the list is refilled.
			search_result(msg.obj.toString());
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
		}
	}

	private void submitDataResult(Message msg) {
		if (msg.what == MSG_WHAT_SubmitData) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				if (pd != null) {
					pd.dismiss();
					pd = null;
				}
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(str_msg)) {
				initData();
				Utility.messageBox(this, "提交成功");
			} else {
				if (pd != null) {
					pd.dismiss();
					pd = null;
				}
				Utility.messageBox(this, "提交失败，与服务器交互出现故障");
			}
		}
	}

	private void confirmSubmit(Message msg) {
		if (msg.what == MSG_WHAT_ConfirmSubmit) {
			String str_msg = msg.obj.toString();
			// Only an Ok answer submits; any other reply leaves the task unchanged.
			if (str_msg.equals("Ok")) {
				todo_submit();
			}
		}
	}

	private void todo_submit() {
		pd = ProgressDialog.show(this, "", "正在提交...");
		pd.setCancelable(true);
		// Copies the selected task's fields into a new Task with status 完成. Finish and update
		// times are set to a database date expression string rather than a client time. The JSON
		// goes to updateForData, and the reply arrives as MSG_WHAT_SubmitData.
		Task t = new Task();
		t.id = list_task.get(position + index * 10).id;
		t.Topic = list_task.get(position + index * 10).Topic;
		t.StartTime = list_task.get(position + index * 10).StartTime;
		t.EndTime = list_task.get(position + index * 10).EndTime;
		t.ReleaseTime = list_task.get(position + index * 10).ReleaseTime;
		t.TaskContent = list_task.get(position + index * 10).TaskContent;
		t.Result = list_task.get(position + index * 10).Result;
		t.TaskStatus = "完成";
		t.FinishTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		t.ReleaseUserID = list_task.get(position + index * 10).ReleaseUserID;
		t.PerformUserID = list_task.get(position + index * 10).PerformUserID;
		t.Corp_ID = Globle.curUser.Corp_ID;
		t.CreateTime = list_task.get(position + index * 10).CreateTime;
		t.UpdateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		t.UpdaterID = Globle.curUser.User_ID;
		String strData = Globle.gson.toJson(t);
		Utility.updateForData("a_task", strData, handler, MSG_WHAT_SubmitData);
	}

	/**
	 * 查询
	 * 
	 * @param msg
	 */
	private void search_result(String msg) {
		// 超时
		if (msg.equals("timeout")) {
			// On timeout the list, page number and buttons stay as they were.
			Utility.messageBox(this, "操作超时，请检查网络后重试。");
		} else {
			if (Utility.isQuerySuccess(msg)) {
				// 清空数据
				list_task.clear();
				// 得到查询数据，并对其进行解析
				parserResp(msg);
				// 数据第一次为空，及第一次进来时，创建适配器
				if (madapter == null) {
					initListView();
					// 刷新数据
				} else {
					madapter.notifyDataSetChanged();
				}
			} else {
				Utility.messageBox(this, "上传数据失败");
			}

			// 将index设为0。适配器设置索引
			index = 0;
			if (madapter != null) {
				madapter.setIndex(index);
			}
			// 重置按钮
			checkButton();
			// 重置总页面页码
			initTextView();
		}
	}

	/**
	 * 得到查询数据，并对其进行解析
	 * 
	 * @param data
	 */
	private void parserResp(String data) {
		list_task.clear();
		list_title.clear();
		// list_task is replaced by the parsed rows while list_title is rebuilt in place; the two
		// stay parallel, with one title map per task in the same order.
		list_task = Globle.gson.fromJson(Utility.getQueryResultRowsStr(data), new TypeToken<List<Task>>() {
		}.getType());
		for (int i = 0; i < list_task.size(); i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("Title1", "主题：" + list_task.get(i).Topic);
			map.put("Title2", "状态：" + list_task.get(i).TaskStatus);
			// The start time is shown after formatting by separateDateString.
			map.put("Title3", "开始时间：" + Utility.separateDateString(list_task.get(i).StartTime));
			list_title.add(map);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Utility.checkLoadStatus(this);
		// Reloads after any return from a started screen, whatever the request or result code.
		pd = ProgressDialog.show(this, "", "正在加载...");
		initData();
	}

}
