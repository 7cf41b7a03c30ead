/*
 * Shows the current user's started workflows from the "v_flow" view in pages of ten, with tabs for
 * unfinished and finished flows, keyword search, tapping to open a flow, and long-press deletion.
 * Each server call goes through Utility asynchronously and replies to the single handler under a
 * message code; handleMessage passes every reply to all result methods and each acts only on its
 * own code. Deletion is a chain of such replies: option dialog, an action check for unfinished
 * flows, a confirm dialog, the delete on "a_flow", a success dialog, then a reload of the matching
 * tab.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.adpter.MyListViewAdapter;
import com.qualezo.flow.FlowActionDetailActivity;
import com.qualezo.flow.StartFlowActivity;
import com.qualezo.model.Flow;
import com.qualezo.model.FlowAction;
import com.qualezo.tool.Globle;
import com.qualezo.tool.LogUtil;
import com.qualezo.tool.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StartFlowListActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener{
	
	private Button btn_last, btn_next; 
	private TextView tv_title, tv_undo, tv_do, tv_totalPage, tv_currentPage;
	private EditText et_input;
	private Button iv_back, iv_insert;
	private ImageView  iv_delete, iv_search;
	/**
	 * WHERE text of the latest list query; onRestart sends it again so returning from another
	 * screen reloads the same tab or search.
	 */
	private String strCondition;
	private LinearLayout tab_layout;
	/**
	 * Zero-based page number; the page shows list_flow entries index*10 to index*10+9, and the
	 * adapter is given the same index.
	 */
	private int index = 0;
	/**
	 * Absolute index into list_flow of the long-pressed row, kept across the deletion steps
	 * because each step arrives as a separate message.
	 */
	private int position;
	private ListView listView;  //list列表控件
	private MyListViewAdapter madapter;									  			//list适配器
	/**
	 * One map of display strings per flow, held by the adapter by reference, so it is cleared and
	 * refilled in place rather than replaced.
	 */
	private List<Map<String, String>> list_title = new ArrayList<Map<String, String>>(); 	//list标题
	private List<Flow> list_flow = new ArrayList<Flow>(); 
	
	/**
	 * Each asynchronous request names one of these codes, and the handler's result methods tell
	 * replies apart by it.
	 */
	private int MSG_WHAT_InitData = 0x0001;
	private int MSG_WHAT_ConfirmDelete = 0x0002;
	private int MSG_WHAT_DeleteData = 0x0003;
	private int MSG_WHAT_Dialog = 0x0004;
	private int MSG_WHAT_DeleteResult = 0x0005;
	private int MSG_WHAT_QueryFlowAction = 0x0006;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_listmanage);
		initView();
		initUndoData();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloads with the stored condition so changes made in other screens, such as a newly
		// started flow, appear on return.
		Utility.checkLoadStatus(this);
		pd = ProgressDialog.show(this, "", "正在加载...");
		Utility.querryForData("v_flow", strCondition, handler, MSG_WHAT_InitData);
	}
	
	private void initView(){
		
		tv_title = (TextView) findViewById(R.id.listmanage_title);
		tv_undo = (TextView) findViewById(R.id.listmanage_undo);
		tv_do = (TextView) findViewById(R.id.listmanage_do);
		et_input = (EditText) findViewById(R.id.listmanage_inputText);
		iv_insert=(Button)findViewById(R.id.listmanage_insert);
		iv_insert.setVisibility(View.VISIBLE);
		iv_insert.setOnClickListener(this);
		tv_title.setText("流程发起");
		tv_undo.setText("未完成");
		tv_do.setText("已完成");
		et_input.setHint("流程名称/流程状态/发起时间");
		
		tab_layout=(LinearLayout) findViewById(R.id.listmanage_tab);
		tab_layout.setVisibility(View.VISIBLE);
		
		iv_back = (Button) findViewById(R.id.listmanage_back);
		iv_delete = (ImageView) findViewById(R.id.listmanage_delete);
		iv_search = (ImageView) findViewById(R.id.listmanage_search);
		btn_next = (Button) findViewById(R.id.listmanage_next);
		btn_last = (Button) findViewById(R.id.listmanage_last);
		tv_currentPage = (TextView) findViewById(R.id.listmanage_currentpage);
		tv_totalPage = (TextView) findViewById(R.id.listmanage_totalpage);
		listView = (ListView) findViewById(R.id.listmanage_listView);
		
		madapter = new MyListViewAdapter(this,list_title);
		listView.setAdapter(madapter);
		
		
		tv_undo.setOnClickListener(this);
		tv_do.setOnClickListener(this);
		iv_back.setOnClickListener(this);
		iv_delete.setOnClickListener(this);
		iv_search.setOnClickListener(this);
		btn_last.setOnClickListener(this);
		btn_next.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		
	}
	
	/**
	 * 未完成的流程
	 */
	private void initUndoData() {
		Utility.checkLoadStatus(this);
		pd = ProgressDialog.show(this, "", "正在加载...");
		tv_undo.setBackgroundResource(R.color.darkkhaki);
		tv_do.setBackgroundResource(R.color.lightblue);
		// Both tabs reply with MSG_WHAT_InitData, so one parser serves them; the background
		// colours mark which tab is selected.
		strCondition = "status = '未完成' and startUserId = '" + Globle.curUser.id + "'";
		Utility.querryForData("v_flow", strCondition, handler, MSG_WHAT_InitData);
	}	
	
	/**
	 * 已完成的流程
	 */
	private void initDoData() {
		Utility.checkLoadStatus(this);
		pd = ProgressDialog.show(this, "", "正在加载...");
		tv_do.setBackgroundResource(R.color.darkkhaki);
		tv_undo.setBackgroundResource(R.color.lightblue);
		strCondition = "status = '完成' and startUserId = '" + Globle.curUser.id + "'";
		Utility.querryForData("v_flow", strCondition, handler, MSG_WHAT_InitData);
	}
	
	/**
	 * 通过关键字搜索流程
	 * @param input 关键字
	 */
	private void initQueryData(String input) {
		Utility.checkLoadStatus(this);
		pd = ProgressDialog.show(this, "", "正在加载...");
		// 转义单引号，避免关键字破坏查询条件
		String safeInput = input == null ? null : input.replace("'", "''");
		// Keeps the search to the current user's flows and matches any of three columns; for input
		// abc the condition ends with "and(flowName like '%abc%' or statusName like '%abc%' or
		// startTime like '%abc%')".
		strCondition = "startUserId = '" + Globle.curUser.id + "'";
		strCondition += " and(" + "flowName like '%" + safeInput + "%'"; 
		strCondition += " or statusName like '%" + safeInput + "%'";
		strCondition += " or startTime like '%" + safeInput + "%')";
		Utility.querryForData("v_flow", strCondition, handler, MSG_WHAT_InitData);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.listmanage_back:
			// A search hides the tabs, so back first restores the tabs and the unfinished list and
			// only leaves the screen when the tabs are already showing.
			if(tab_layout.getVisibility()==View.GONE){
				tab_layout.setVisibility(View.VISIBLE);
				initUndoData();
			}else{
				finish();
			}
			break;
		case R.id.listmanage_insert:
			Intent i=new Intent();
			i.setClass(this, StartFlowActivity.class);
			startActivity(i);
			break;
		case R.id.listmanage_search:
			tab_layout.setVisibility(View.GONE);
			// The trimmed input passes through Utility.combineDateString before becoming the
			// keyword.
			String input = Utility.combineDateString(et_input.getText().toString().trim());
			initQueryData(input);
			break;
		case R.id.listmanage_delete:
			et_input.setText("");
			break;
		case R.id.listmanage_undo:
			initUndoData();
			break;
		case R.id.listmanage_do:
			initDoData();
			break;
		case R.id.listmanage_last:
			// Paging only moves index and redraws; the enabled state set by checkButton is what
			// keeps index inside the page range.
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
	 * 初始化tv_totalPage、tv_currentPage
	 */
	public void initTextView() {
		// Page count is the size divided by ten, rounded up, with at least one page; for example
		// 23 flows give 2 plus 1 for the remainder, so 3 pages, and 0 flows give 1.
		int total = list_flow.size() / 10;
		if (list_flow.size() % 10 != 0) {
			total += 1;
		}
		if (list_flow.size() == 0) {
			total = 1;
		}
		tv_totalPage.setText("/" + total);
		int current = index + 1;
		tv_currentPage.setText(current + "");
		// This only disables both buttons when there is a single page; enabling is left to
		// checkButton, which is why initDataResult calls checkButton first.
		if (total == current && total == 1) {
			btn_last.setEnabled(false);
			btn_next.setEnabled(false);
		}
	}
	
	/**
	 * 检查btn_last、btn_next
	 */
	public void checkButton() {
		// On the first page previous is off and next is on; next turns off once the entries from
		// this page's start fit in one page, e.g. 23 flows on index 2 leave 23 - 20 = 3.
		if (index <= 0) {
			btn_last.setEnabled(false);
			btn_next.setEnabled(true);
		} else if (list_flow.size() - index * 10 <= 10) {
			btn_next.setEnabled(false);
			btn_last.setEnabled(true);
		} else {
			btn_last.setEnabled(true);
			btn_next.setEnabled(true);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id){
		Intent i=new Intent(this,FlowActionDetailActivity.class);
		Bundle mBundle=new Bundle();
		// pos counts from the top of the visible page, so the page offset is added to reach the
		// flow in list_flow.
		mBundle.putSerializable("Flow", list_flow.get(index*10+pos));
		i.putExtras(mBundle);
		startActivity(i);
	}
	
	private Handler handler = new Handler(new Handler.Callback(){

		@Override
		public boolean handleMessage(Message msg) {
			// Any reply ends the wait, so the progress dialog is dismissed before dispatch and pd
			// cleared so a later reply does not dismiss it again.
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}

			// Every method receives every message and returns at once unless msg.what is its own
			// code.
			initDataResult(msg);			//加载流程数据
			myDialog(msg);					//长按选择框
			confirmDeleteResult(msg);		//确认删除
			deleteResult(msg);				//删除结果
			deleteSuccess(msg);				//删除成功后刷新
			queryFLowActionResult(msg);		//查询流程执行数据
			
			return true;
		}
		
	});
	private ProgressDialog pd;
	
	/**
	 * 加载流程数据
	 * @param msg
	 */
	private void initDataResult(Message msg) {
		if (msg.what == MSG_WHAT_InitData) {
			String str_msg = msg.obj.toString();
			LogUtil.i("StartFlowListActivity加载流程数据", str_msg);
			// The reply is a string: "timeout" for a network timeout, otherwise a response that
			// Utility.isQuerySuccess checks.
			if (str_msg.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(str_msg)) {
				parserResp(str_msg);
				// New data always starts on the first page.
				index = 0;
				madapter.setIndex(index);
				checkButton();
				initTextView();
			} else {
				Utility.messageBox(this, "查询失败,与服务器交互出现故障");
			}
		}
		
	}
	
	private void parserResp(String data) {
		// list_title is cleared in place for the adapter, while list_flow is replaced by the list
		// Gson builds from the rows.
		list_flow.clear();
		list_title.clear();

		list_flow = Globle.gson.fromJson(
				Utility.getQueryResultRowsStr(data),
				new TypeToken<List<Flow>>() {
				}.getType());
		for (int i = 0; i < list_flow.size(); i++) {
			Map<String, String> map = new HashMap<String, String>();
			// The adapter reads the keys Title1, Title2 and Title3.
			map.put("Title2", "流程名称：" + list_flow.get(i).flowName);
			map.put("Title3", "流程状态：" + list_flow.get(i).statusName);
			map.put("Title1", "流程代码：" + list_flow.get(i).flowNo);
			list_title.add(map);
		}
		madapter.notifyDataSetChanged();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
		// Stores the absolute index, as in onItemClick, before the dialog reply arrives.
		position = index * 10 + pos;
		// The dialog has a single option, so its reply "0" means delete was chosen.
		Utility.selectMessageBox(this, new String[]{"删除"}, handler, MSG_WHAT_Dialog);
		return true;
	}
	
	/**
	 * 长按选择"删除"后的处理：未完成的流程需先确认没有执行数据
	 * @param msg
	 */
	private void myDialog(Message msg) {
		if (msg.what == MSG_WHAT_Dialog && msg.obj.toString().equals("0")) {
			// An unfinished flow first needs a check that it has no actions in "a_flowaction"; a
			// finished flow goes straight to confirmation, and any other status does nothing.
			if (list_flow.get(position).status.equals("未完成")) {
				String condition = "flowId = '" + list_flow.get(position).id + "'";
				Utility.querryForData("a_flowaction", condition, handler, MSG_WHAT_QueryFlowAction);
			} else if (list_flow.get(position).status.equals("完成")) {
				Utility.confirmMessageBox(this, "流程执行数据将被删除，是否继续？", handler, MSG_WHAT_ConfirmDelete);
			}
		}
	}
	
	/**
	 * 查询流程执行数据，流程已启动则不允许删除
	 * @param msg
	 */
	private void queryFLowActionResult(Message msg) {
		if (msg.what == MSG_WHAT_QueryFlowAction) {
			String str_msg = msg.obj.toString();
			LogUtil.i("StartFlowListActivity删除流程数据", str_msg);
			if (str_msg.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(str_msg)) {
				List<FlowAction> list_fa = Globle.gson.fromJson(
						Utility.getQueryResultRowsStr(str_msg),
						new TypeToken<List<FlowAction>>() {
						}.getType());
				// Only a flow with no action rows may be deleted; any recorded action blocks it.
				if (list_fa.size() == 0) {
					Utility.confirmMessageBox(this, "流程执行数据将被删除，是否继续？", handler, MSG_WHAT_ConfirmDelete);
				} else {
					Utility.messageBox(this, "流程已经启动，无法删除");
				}
			} else {
				Utility.messageBox(this, "删除失败,与服务器交互出现故障");
			}
		}
	}
	
	/**
	 * 确认删除
	 * @param msg
	 */
	private void confirmDeleteResult(Message msg) {
		// Only the "Ok" reply continues; the row is deleted from "a_flow" by its id.
		if (msg.what == MSG_WHAT_ConfirmDelete && msg.obj.toString().equals("Ok")) {
			pd = ProgressDialog.show(this, "", "正在删除...");
			String condition = "id = '" + list_flow.get(position).id + "'";
			Utility.deletesForData("a_flow", condition, handler, MSG_WHAT_DeleteData);
		}
	}
	
	/**
	 * 删除流程数据
	 * @param msg
	 */
	private void deleteResult(Message msg) {
		if (msg.what == MSG_WHAT_DeleteData) {
			String str_msg = msg.obj.toString();
			LogUtil.i("StartFlowListActivity删除流程数据", str_msg);
			if (str_msg.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(str_msg)) {
				// The success dialog's reply, MSG_WHAT_DeleteResult, triggers the reload in
				// deleteSuccess.
				Utility.confirmMessageBox2(this, "删除成功", handler, MSG_WHAT_DeleteResult);
			} else {
				Utility.messageBox(this, "删除失败,与服务器交互出现故障");
			}
		}
	}
	
	/**
	 * 删除成功后重新加载对应列表
	 * @param msg
	 */
	private void deleteSuccess(Message msg) {
		if (msg.what == MSG_WHAT_DeleteResult) {
			// list_flow still holds the data from before the delete here, so position still gives
			// the deleted flow's status, which decides which tab is reloaded.
			if (list_flow.get(position).status.equals("未完成")) {
				initUndoData();
			} else {
				initDoData();
			}
		}
	}

}
