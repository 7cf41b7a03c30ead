/*
 * Lists the current user's sales contact actions ("联络") ten per page, after first loading which
 * operations the user may perform. onCreate requests the permission list. Every asynchronous reply
 * then arrives as a Message on the shared handler, which closes any progress dialog and passes the
 * message to each handler method; each method acts only on its own what code. A permission reply
 * enables "新增", builds the long-press menu and starts initData. Search, delete and returning from
 * a child screen all refill list_action and list_title, which the adapter and the paging controls
 * read through index.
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
import com.qualezo.model.Action;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActionManagerActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{

	private Button btn_back,btn_save;
	private ImageView ib_delete,iv_search;
	private EditText et_condition;
	private ListView listView;
	/**
	 * Parsed rows of the latest query; list_title holds one display map per row, in the same
	 * order.
	 */
	private List<Action> list_action = new ArrayList<Action>();
	private List<Map<String, String>> list_title = new ArrayList<Map<String, String>>();
	private ProgressDialog pd;
	/**
	 * Absolute row in list_action (page offset plus visible row), set by a long press and read
	 * later by the edit, view and delete steps.
	 */
	private int position;
	private TextView currentpage,totalpage;
	private Button btn_next,btn_last;
	/**
	 * Zero-based page number; with ten rows per page, visible row r on page index is list_action
	 * entry index*10 + r.
	 */
	private int index = 0;
	private MyListViewAdapter madapter;
	
	/**
	 * Each code is distinct, so each message reaches exactly one of the handler's methods.
	 */
	private int MSG_WHAT_InitData=1;
	private int MSG_WHAT_DeleteSuccess=2;
	private int MSG_WHAT_Search=3;
	private int MSG_WHAT_MySelectDialog=4;
	private int MSG_WHAT_ConfirmDelete=5;
	private int MSG_WHAT_QueryOperateList=6;
	private int MSG_WHAT_InitFailed=7;
	
	/**
	 * Labels offered in the long-press menu; null means the user has no list operations.
	 */
	private String[] lv_Operate;
	private String[] operateArray=null;//新增、修改等操作权限
	
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Dismissal happens before dispatch, because initData and to_delete open a new dialog
			// while handling a message; dismissing afterwards would close that new dialog at once.
			if (pd != null) {
				pd.dismiss();// 关闭进度条
				pd = null;
			}
			to_editOrdelete(msg);
			to_delete(msg);//删除
			to_showSearchResult(msg);//显示查询结果
			to_showDeleteSuccess(msg);//显示删除的结果
			initListView(msg);
			initFailed(msg);
			getOperateResult(msg);
		}

	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_actionmanager);
		initView();
		pd = ProgressDialog.show(this, "", "加载界面操作权限...");
		queryOperateList(handler, MSG_WHAT_QueryOperateList);
	}
	
	private void initView() {
		btn_back = (Button) findViewById(R.id.actionmanager_back);
		btn_save = (Button) findViewById(R.id.actionmanager_insert);
		iv_search = (ImageView) findViewById(R.id.actionmanager_search);
		ib_delete =(ImageView) findViewById(R.id.actionmanager_delete);
		et_condition = (EditText) findViewById(R.id.actionmanager_inputText);
		listView = (ListView) findViewById(R.id.actionmanager_listView);
		currentpage = (TextView) findViewById(R.id.actionmanager_currentpage);
		totalpage = (TextView) findViewById(R.id.actionmanager_totalpage);
		btn_last = (Button) findViewById(R.id.actionmanager_forward);
		btn_next = (Button) findViewById(R.id.actionmanager_backward);
		
		btn_back.setOnClickListener(this);
		btn_save.setOnClickListener(this);
		iv_search.setOnClickListener(this);
		ib_delete.setOnClickListener(this);
		btn_last.setOnClickListener(this);
		btn_next.setOnClickListener(this);
		// Both paging buttons stay off until the first data reply runs checkButton and
		// initTextView.
		btn_last.setEnabled(false);
		btn_next.setEnabled(false);

		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
	}

	private void initListView(Message msg){
		if(msg.what==MSG_WHAT_InitData){
			String str_msg=msg.obj.toString();
			// msg.obj is the reply text; the literal "timeout" marks a network timeout rather than
			// a server answer.
			if(str_msg.equals("timeout")){
				Utility.messageBox(ActionManagerActivity.this,"操作超时，请检查网络后重试。");
			}else if(Utility.isQuerySuccess(str_msg)){
				parserResp(str_msg);
				madapter= new MyListViewAdapter(this, list_title);
				listView.setAdapter(madapter);
				// A new adapter starts on the first page.
				index = 0;
				madapter.setIndex(index);// 设置当前页
				checkButton();// 检查按键是否可用
				initTextView();// 初始化页数信息
			}else{
				Utility.messageBox(ActionManagerActivity.this, "与服务器交互出现故障");
			}
		}
	}
	
	private void initData() {
		Utility.checkLoadStatus(ActionManagerActivity.this);
		pd = ProgressDialog.show(this, "", "正在加载...");
		pd.setCancelable(true);
		// Selects actions the user created or supervises, limited to the user's corporation.
		String condition = "(User_ID = '" + Globle.curUser.User_ID
				+ "' or Superviser = '"+ Globle.curUser.User_ID +"') and Corp_ID = '"+Globle.curUser.Corp_ID+"'";
		Utility.querryForData("v_action", condition, handler, MSG_WHAT_InitData);
	}
	
	private void getOperateResult(Message msg) {
		if(msg.what==MSG_WHAT_QueryOperateList){
			String str_msg = msg.obj.toString();
			if(str_msg.equals("timeout")){
				// On timeout or failure the confirm box posts MSG_WHAT_InitFailed, which
				// initFailed answers by closing the screen, so the list is never shown without
				// permissions.
				Utility.confirmMessageBox2(this,"操作超时，请检查网络后重试。",handler,MSG_WHAT_InitFailed);
			}else if(Utility.isQuerySuccess(str_msg)){
				operateArray = parserOperateList(str_msg);
				//设置“新增”操作权限
				setOperateForm(btn_save, "新增", operateArray);
				//设置ListView中的“查看”、“编辑”和“删除”操作权限
				lv_Operate = getListViewOperateAuthority(operateArray);
				//加载联络列表
				initData();
			}else{
				Utility.confirmMessageBox2(this,"加载失败，与服务器交互出现故障",handler,MSG_WHAT_InitFailed);
			}
		}
	}
	
	private void initFailed(Message msg) {
		if(msg.what==MSG_WHAT_InitFailed){
			finish();
		}
	}
	
	private void parserResp(String data) {
		// list_title is cleared and refilled rather than replaced, so it stays the same list
		// object already given to an existing adapter; list_action, by contrast, is replaced by
		// the list Gson returns.
		list_title.clear();
		list_action.clear();
		list_action=Globle.gson.fromJson(Utility.getQueryResultRowsStr(data),
				new TypeToken<List<Action>>() {
				}.getType());
		for(int i =0;i<list_action.size();i++){
			Map<String, String> map = new HashMap<String, String>();
			map.put("Title1", "主题：" + list_action.get(i).Topic);
			map.put("Title2", "类型：" + list_action.get(i).ActType);
			map.put("Title3", "联系人：" + list_action.get(i).Name);
			list_title.add(map);
		}
	}

	public void onClick(View v) {
		switch(v.getId()){
		case R.id.actionmanager_back:
			finish();
			break;
		case R.id.actionmanager_insert:
			openActivity(NewActionActivity.class, 2, null);
			break;
		case R.id.actionmanager_search:
			String s = et_condition.getText().toString();
			queryByCondition(s);
			break;
		case R.id.actionmanager_delete:
			et_condition.setText("");
			break;
		case R.id.actionmanager_forward:
			// The "forward" button moves back one page; index is not bounds-checked here and
			// relies on checkButton having disabled this button on page 0.
			index--;
			madapter.setIndex(index);
			madapter.notifyDataSetChanged();
			checkButton();
			initTextView();
			break;
		case R.id.actionmanager_backward:
			index++;
			madapter.setIndex(index);
			madapter.notifyDataSetChanged();
			checkButton();
			initTextView();
			break;
		default:break;
		}
	}

	// 初始化页面信息
	public void initTextView() {
		// The page count is the row count divided by ten, rounded up: 23 rows give 2, plus 1 for
		// the remainder, so 3 pages. An empty list still shows 1 page.
		int total = list_action.size() / 10;// 计算总页数
		if (list_action.size() % 10 != 0){
			total++;
		}
		if (list_action.size() == 0){
			total = 1;
		}
		totalpage.setText("/" + total);
		int current = index + 1;
		currentpage.setText(String.valueOf(current));

		// Only the single-page case disables both buttons, overriding checkButton, which always
		// enables "next" on page 0.
		if (total == current) {
			if (total == 1) {// 如果只有一页，按钮不可点
				btn_last.setEnabled(false);
				btn_next.setEnabled(false);
			}
		}
	}
	// 控制按键状态
	public void checkButton() {
		// Example with 25 rows: index 1 leaves 25-10=15 rows, more than 10, so both buttons are
		// enabled; index 2 leaves 5, so "next" is disabled.
		if (index <= 0) {
			btn_last.setEnabled(false);
			btn_next.setEnabled(true);
		} else if (list_action.size() - (index * 10) <= 10) {
			btn_next.setEnabled(false);
			btn_last.setEnabled(true);
		} else {
			btn_last.setEnabled(true);
			btn_next.setEnabled(true);
		}
	}

	
	private void queryByCondition(String data){
		pd = ProgressDialog.show(this, "", "正在查询...");
		pd.setCancelable(true);
		Utility.checkLoadStatus(this);
		// 转义单引号，防止输入破坏查询条件
		data = data.replace("'", "''");
		// The search term is matched with LIKE against six columns, inside the same
		// owner/supervisor and corporation filter that initData uses.
		String condition = "(User_ID = '" + Globle.curUser.User_ID
				+ "' or Superviser = '" + Globle.curUser.User_ID
				+ "')"+ "and Corp_ID = '" + Globle.curUser.Corp_ID + "'"
				+ " and (Action_ID like '%"
				+ data + "%'" + "or Topic like '%" + data + "%'"
				+ "or Cust_Name like '%" + data + "%'"
				+ " or Name like '%" + data + "%'" 
				+ " or Description like '%"+ data + "%'"
				+ " or Site like '%" + data
		 		+ "%')";
		Utility.querryForData("v_action", condition, handler, MSG_WHAT_Search);
	}
	private void to_showSearchResult(Message msg){
		if(msg.what == MSG_WHAT_Search){
			String str_msg = msg.obj.toString();
			if(str_msg.equals("timeout")){
				Utility.messageBox(ActionManagerActivity.this, "操作超时，请检查网络后重试。");
			}else if(Utility.isQuerySuccess(str_msg)){
				// An empty result is still parsed, so the list is cleared as well as the message
				// being shown.
				if (Utility.getQueryResultCount(str_msg) == 0) {
					Utility.messageBox(ActionManagerActivity.this, "查无此项");
				}
				parserResp(str_msg);
				// The adapter exists only if an earlier load succeeded; a search after a failed
				// initial load creates it here.
				if (madapter == null) {
					madapter = new MyListViewAdapter(this, list_title);
					listView.setAdapter(madapter);
				}
				madapter.notifyDataSetChanged();	
				index = 0;
				madapter.setIndex(index);
				checkButton();// 检查按键是否可用
				initTextView();
			}else{
				Utility.messageBox(ActionManagerActivity.this, "查询失败，与服务器交互发生故障");
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if(getSeeAuthority(operateArray)){
			Bundle pBundle = new Bundle();
			// The visible row is offset by the current page to reach the right entry. If
			// getSeeAuthority returns false, a tap does nothing.
			pBundle.putSerializable("Action", list_action.get(index * 10+ position));
			openActivity(ActionContentActivity.class, pBundle);
		}
		
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		// Only the row's creator gets the operation menu. Returning true consumes the long press,
		// so no item click follows it.
		if(list_action.get(index * 10 + arg2).User_ID.equals(Globle.curUser.User_ID)){
			if(lv_Operate !=null){
				position = (index * 10) + arg2;
				Utility.selectMessageBox(this, lv_Operate, handler, MSG_WHAT_MySelectDialog);
			}else{
				Utility.messageBox(this, "无相应的权限操作");
			}
		}else{
			Utility.messageBox(this, "只能操作自己创建的联络");
		}
		return true;
	}
	private void to_editOrdelete(Message msg){
		if(msg.what==MSG_WHAT_MySelectDialog){
			String str_msg=msg.obj.toString();
			// msg.obj carries the chosen menu index into lv_Operate. The branches compare labels,
			// so the order of the menu entries does not matter.
			int i = Integer.parseInt(str_msg);
			if (lv_Operate[i].equals("编辑")) {
				Bundle mBundle = new Bundle();
				mBundle.putSerializable("Action", list_action.get(position));
				openActivity(NewActionActivity.class, 3,mBundle);
		
			} else if(lv_Operate[i].equals("查看")) {
				Bundle pBundle = new Bundle();
				pBundle.putSerializable("Action", list_action.get(position));
				openActivity(ActionContentActivity.class, pBundle);
			}else if(lv_Operate[i].equals("删除")){
				Utility.confirmMessageBox(ActionManagerActivity.this, "你确定删除该联络吗？", 
						handler, MSG_WHAT_ConfirmDelete);
			}else{
				Utility.messageBox(this, "无相应的权限操作");
			}
		}
	}
	
	public void to_delete(Message msg){
		if(msg.what==MSG_WHAT_ConfirmDelete){
			String str_msg = msg.obj.toString();
			// "Cancel" means the user declined; any other reply proceeds with the delete.
			if (str_msg.equals("Cancel")) {// 不删除
				
			} else {
				pd = ProgressDialog.show(this, "", "正在删除...");
				pd.setCancelable(true);
				Utility.checkLoadStatus(this);
				// The delete targets table a_action by row id and corporation, while lists are
				// read from v_action.
				String condition = "id='" + list_action.get(position).id
						+"' and Corp_ID = '"+Globle.curUser.Corp_ID+"'";
				Utility.deletesForData("a_action", condition, handler, MSG_WHAT_DeleteSuccess);;// 删除操作
			}
		}
		
	}	
	private void to_showDeleteSuccess(Message msg){
		if(msg.what == MSG_WHAT_DeleteSuccess){
			String str_msg=msg.obj.toString();
			if(str_msg.equals("timeout")){
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			}else if(Utility.isQuerySuccess(str_msg)){
				// After a successful delete the whole list is reloaded from the server instead of
				// removing the row locally; initData opens its own progress dialog.
				initData();//重新加载数据
				Utility.messageBox(this,"删除成功");
			}else{
				Utility.messageBox(ActionManagerActivity.this, "删除失败，与服务器交互发生故障");
			}
		}
	}
	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		// Any return from a child screen reloads the list, whatever the request or result code.
		initData();
		super.onActivityResult(requestCode, resultCode, data);
	}
}
