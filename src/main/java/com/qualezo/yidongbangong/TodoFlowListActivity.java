/*
 * Lists the current user's workflow nodes from the "v_node" query and lets the user switch between
 * unfinished and finished tabs, search by text, page through results ten at a time, and open a
 * node. Each load builds a condition string, shows a progress dialog and calls
 * Utility.querryForData, which reports back through handler. The handler dismisses the dialog and
 * passes the reply to initDataResult. That method parses the rows into list_node and the adapter's
 * list_title, then resets paging. Page buttons change index, and onItemClick uses it to map a
 * tapped row back to its node.
 */
package com.qualezo.yidongbangong;

import android.app.Activity;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.adpter.MyListViewAdapter;
import com.qualezo.flow.FlowActionDetailActivity;
import com.qualezo.model.vNode;
import com.qualezo.tool.Globle;
import com.qualezo.tool.LogUtil;
import com.qualezo.tool.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TodoFlowListActivity extends Activity implements OnClickListener,OnItemClickListener{
	private 	TextView tv_title,tv_undo,tv_do, tv_currentPage, tv_totalPage;
	private Button btn_next,btn_last;
	private EditText et_input;
	private ImageView iv_delete,iv_search;
	private ProgressDialog pd;
	private LinearLayout tab_layout;
	/**
	 * Zero-based page number. Rows for page n are list_node entries n*10 through n*10+9.
	 */
	private int index = 0;										//页Index
	
	private ListView listView;
	private MyListViewAdapter madapter;
	private List<Map<String, String>> list_title = new ArrayList<Map<String, String>>();		//ListView 的Data_Source
	
	/**
	 * Holds the last query condition, so onRestart can repeat exactly the tab or search the user
	 * was viewing.
	 */
	private String strCondition;
	/**
	 * Holds the full parsed result. list_title holds one display map per node, in the same order.
	 */
	private List<vNode> list_node = new ArrayList<vNode>();
	private int MSG_WHAT_InitData = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏 
		setContentView(R.layout.activity_listmanage);
		
		initView();
		initUndoData();
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		
		Utility.checkLoadStatus(this);
		pd = ProgressDialog.show(TodoFlowListActivity.this,"","正在加载...");
		Utility.querryForData("v_node", strCondition, handler, MSG_WHAT_InitData);
	}

	private void initView() {			
		tv_title = (TextView) findViewById(R.id.listmanage_title);
		tv_undo = (TextView) findViewById(R.id.listmanage_undo);
		tv_do = (TextView) findViewById(R.id.listmanage_do);
		et_input = (EditText) findViewById(R.id.listmanage_inputText);
		tv_title.setText("待办流程");
		tv_undo.setText("未完成");
		tv_do.setText("已完成");
		et_input.setHint("节点名称/流程名称/下达时间");
		tab_layout = (LinearLayout) findViewById(R.id.listmanage_tab);
		tab_layout.setVisibility(View.VISIBLE);
		iv_delete = (ImageView) findViewById(R.id.listmanage_delete);
		iv_search = (ImageView) findViewById(R.id.listmanage_search);
		btn_next = (Button) findViewById(R.id.listmanage_next);
		btn_last = (Button) findViewById(R.id.listmanage_last);
		tv_currentPage = (TextView) findViewById(R.id.listmanage_currentpage);
		tv_totalPage = (TextView) findViewById(R.id.listmanage_totalpage);
		listView = (ListView) findViewById(R.id.listmanage_listView);
		madapter = new MyListViewAdapter(this, list_title);
		listView.setAdapter(madapter);
		tv_undo.setOnClickListener(this);
		tv_do.setOnClickListener(this);
		findViewById(R.id.listmanage_back).setOnClickListener(this);
		iv_delete.setOnClickListener(this);
		iv_search.setOnClickListener(this);
		btn_last.setOnClickListener(this);
		btn_next.setOnClickListener(this);
		listView.setOnItemClickListener(this);
	}
	
	/**
	 * 未完成
	 */
	private void initUndoData() {
		Utility.checkLoadStatus(this);
		pd = ProgressDialog.show(TodoFlowListActivity.this,"","正在加载...");
		tv_undo.setBackgroundResource(R.color.darkkhaki);
		tv_do.setBackgroundResource(R.color.lightblue);
		strCondition = "nodeFinish = '未完成' and userId = '"+Globle.curUser.id+"'";
		
		Utility.querryForData("v_node", strCondition, handler, MSG_WHAT_InitData);
	}
	/**
	 * 已完成
	 */
	private void initDoData() {
		Utility.checkLoadStatus(this);
		pd = ProgressDialog.show(TodoFlowListActivity.this,"","正在加载...");
		tv_do.setBackgroundResource(R.color.darkkhaki);
		tv_undo.setBackgroundResource(R.color.lightblue);
		strCondition = "nodeFinish = '完成' and userId = '"+Globle.curUser.id+"'";
		
		Utility.querryForData("v_node", strCondition, handler, MSG_WHAT_InitData);
	}
	/**
	 * 查询
	 * @param str_input
	 */
	private void initQueryData(String str_input) {
		Utility.checkLoadStatus(this);
		pd = ProgressDialog.show(TodoFlowListActivity.this,"","正在加载...");
		// 转义单引号，避免用户输入破坏查询条件
		String safeInput = str_input == null ? null : str_input.replace("'", "''");
		strCondition = "userId = '"+Globle.curUser.id+"'";
		// Unlike the tab queries, the search has no nodeFinish filter, so it matches both finished
		// and unfinished nodes in nodeName, flowName or releaseTime.
		strCondition += " and( nodeName like '%"+safeInput+"%'";
		strCondition += " or flowName like '%"+safeInput+"%'";
		strCondition += " or releaseTime like '%"+safeInput+"%')";
		
		Utility.querryForData("v_node", strCondition, handler, MSG_WHAT_InitData);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.listmanage_back:
			// A hidden tab bar means the list is showing search results. Back then returns to the
			// unfinished tab instead of closing the screen.
			if(tab_layout.getVisibility() == View.GONE){
				tab_layout.setVisibility(View.VISIBLE);
				initUndoData();
			}else{
				this.finish();
			}
			break;
		case R.id.listmanage_search:
			tab_layout.setVisibility(View.GONE);
			String str_input = Utility.combineDateString(et_input.getText().toString().trim());
			
			initQueryData(str_input);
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
			index --;
			initTextView();
			madapter.setIndex(index);
			madapter.notifyDataSetChanged();
			checkButton();
			break;
		case R.id.listmanage_next:
			index ++;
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
	 * 设置TextView
	 */
	public void initTextView(){
		// Total pages is the ceiling of size/10, with an empty list counted as one page. For
		// example, 25 nodes gives 25/10=2, plus 1 for the remainder 5, so 3 pages.
		int total = list_node.size()/10;
		if(list_node.size()%10 != 0 ){ total++;}
		if(list_node.size() == 0 ){ total = 1;}
		tv_totalPage.setText("/"+total);
		int current = index + 1;
		tv_currentPage.setText(current+"");
		// When there is only one page, both buttons are disabled. This overrides whatever
		// checkButton set earlier.
		if(total == current && total == 1){
			btn_last.setEnabled(false);
			btn_next.setEnabled(false);
		}
	}
	/**
	 *	设置按钮Enable
	 */
	public void checkButton(){
		// Next stays enabled while more than ten nodes remain from the current page start. With 25
		// nodes, index 1 leaves 15 so both buttons are on, and index 2 leaves 5 so Next is off.
		// With 20 nodes, index 1 leaves exactly 10, so Next is also off.
		if(index <= 0 ){
			btn_last.setEnabled(false);
			btn_next.setEnabled(true);
		}else if(list_node.size() - index*10 <= 10){
			btn_next.setEnabled(false);
			btn_last.setEnabled(true);
		}else{
			btn_last.setEnabled(true);
			btn_next.setEnabled(true);
		}
	}
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		String packageName = this.getPackageName();
		Class<?> screenClass;
		try {
			Intent i = new Intent();
			Bundle mBundle = new Bundle();
	    	// arg2 is the row's position within the visible page, so index*10 is added to reach
	    	// the node in the full list.
	    	mBundle.putSerializable("Node", list_node.get(index*10+arg2));
	    	i.putExtras(mBundle);
	    	if(list_node.get(index*10+arg2).nodeFinish.equals("未完成")){	//点击没完成的流程阶段
				// The target screen's class name is built from the package, ".flow." and the
				// node's termUrl. If no such class exists, a message box appears instead. A node
				// whose nodeFinish is neither value opens nothing.
				screenClass = Class.forName(packageName+".flow."+list_node.get(index*10+arg2).termUrl);	//反射class获得Related的Class;
				i.setClass(this, screenClass);
	    		i.putExtra("requestCode", 3);
				startActivityForResult(i, 3);
	    	}else if (list_node.get(index*10+arg2).nodeFinish.equals("完成")) {	//点击完成的流程阶段
	    		i.setClass(this, FlowActionDetailActivity.class);
	    		startActivity(i);
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			Utility.messageBox(this, "无法打开该流程节点");
		}
	}
	
	/**
	 * The dialog is dismissed before any result handling, so it closes on timeout and failure
	 * replies too.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
			initDataResult(msg);
			return true;
		}
	});
	/**
	 * 解析查询所得Data
	 * @param msg
	 */
	private void initDataResult(Message msg){
		if (msg.what == MSG_WHAT_InitData) {
			String str_msg = msg.obj.toString();
			LogUtil.i("TodoFlowListActivity加载节点数据", str_msg);
			if (str_msg.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else {
				if (Utility.isQuerySuccess(str_msg)) {
					parserResp(str_msg);
					// Each new result returns to the first page. checkButton runs before
					// initTextView, so a single-page result ends with both buttons disabled.
					index = 0;
					madapter.setIndex(index);
					checkButton();
					initTextView();
				} else {
					Utility.messageBox(this, "查询失败,与服务器交互出现故障");
				}
			}
		}
	}
	
	/**
	 * 解析服务器返回的数据到Map
	 * @param data
	 */
	private void parserResp(String data) {
		list_node.clear();
		// list_title is the same list object handed to the adapter in initView. It is cleared and
		// refilled in place, while list_node is simply replaced by the parsed result.
		list_title.clear();
		list_node = Globle.gson.fromJson(Utility.getQueryResultRowsStr(data),	//服务器返回数据传入Gson
				new TypeToken<List<vNode>>() {}.getType());
		for (int i = 0; i < list_node.size(); i++) {							//List<vNode> 对象转到List<Map>
			Map<String, String> map = new HashMap<String, String>();
			map.put("Title1", "流程名称："+list_node.get(i).flowName);
			map.put("Title2", "节点状态："+list_node.get(i).nodeStatus);
			map.put("Title3", "流程代码："+list_node.get(i).flowNo);
			list_title.add(map);
		}
		madapter.notifyDataSetChanged();
	}
}
