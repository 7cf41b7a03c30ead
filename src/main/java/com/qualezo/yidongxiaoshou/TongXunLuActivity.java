/*
 * Shows the current user's corporation contacts as a paged list, ten rows per page, with search,
 * add, view, edit and delete. Every network request goes through Utility and answers on the one
 * shared handler, whose handleMessage passes each message to all the to_* methods; each of them
 * acts only on its own msg.what code. Startup is ordered: the operate permissions load first, and
 * only their success triggers initData to fill the list. Delete is a chain of messages: select
 * dialog, then linked-record checks against customer, chance and action tables, then a confirm
 * box, then the delete and a reload. The page number index, the absolute row position and
 * contact_ID carry state between these steps.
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
import com.qualezo.model.Contact;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TongXunLuActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener{
	private EditText et_condition;
	private ImageView iv_search;
	private Button iv_insert;
	private ImageView iv_delete;
	private ListView listView;
	private MyListViewAdapter adapter;
	private String condition;
	/**
	 * Holds the parsed rows, replaced by a new list on every successful load or search; absolute
	 * indexes (page * 10 + row) point into it.
	 */
	private List<Contact> list_contact = new ArrayList<Contact>();
	/**
	 * Display rows handed to the adapter once; parserResp clears and refills this same list so the
	 * adapter's reference stays valid.
	 */
	private List<Map<String, String>> list_title = new ArrayList<Map<String,String>>();
	private ProgressDialog pd;
	/**
	 * Absolute row picked by the last long-press; the edit, view and delete steps that follow read
	 * it.
	 */
	private int position = -1;

	private Button btn_down;
	private Button btn_up;
	private TextView totalpage;
	private TextView currentpage;
	//当前的页数
	private int index = 0;

	/**
	 * Codes must stay distinct, because every handler method sees every message and filters only
	 * on msg.what.
	 */
	private int MSG_WHAT_OBJExist_customer = 4;
	private int MSG_WHAT_OBJExist_Chance = 7;
	private int MSG_WHAT_OBJExist_Action = 8;
	private int MSG_WHAT_Delete = 3;
	private int MSG_WHAT_ConfirmDelete = 5;
	private int MSG_WHAT_SearchContact = 2;
	private int MSG_WHAT_InitData = 1;
	private int MSG_WHAT_SelectDialog = 6;
	private int MSG_WHAT_QueryOperateList = 9;
	private String[] operateArray = null; 	//联系人查询权限
	private String[] lv_Operate;  			//联系人列表权限
	/**
	 * Kept between the three linked-record checks, which each build their condition from it.
	 */
	private String contact_ID;

	private int MSG_WHAT_InitFailed= 10; //初始化失败，请稍后再试  --[返回]
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Any progress dialog is closed before dispatch, so a dialog that a handler opens
			// while handling this message (initData, delete) stays on screen.
			if(pd != null){
				pd.dismiss();
				pd = null;
			}
			to_ConfirmDelete(msg);
			//myDialog选择框操作
			to_myDialog(msg);
			//联系人列表初始化加载
			to_InitListData(msg);
			//删除联系人
			to_ShowDeleteSuceess(msg);
			//联系人搜索
			to_showSearchResult(msg);
			//在Contact删除Contact的前提的，先判断，有没有被Coustomer关联，如果被关联，则不可以删除
			to_checkExist_Coustomer(msg);
			//在Contact删除Contact的前提的，先判断，有没有被Chance关联，如果被关联，则不可以删除
			to_checkExist_Chance(msg);
			//在Contact删除Contact的前提的，先判断，有没有被Action关联，如果被关联，则不可以删除
			to_checkExist_Action(msg);
			initFailed(msg);
			getOperateResult(msg);
		};
	};
	
	/**
	 * 初始化页面
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_tongxunlu);
		initView();
		//加载界面操作权限
		pd = ProgressDialog.show(TongXunLuActivity.this, "", "加载界面操作权限...");
		// initData is not called here; getOperateResult calls it only after the permissions
		// arrive, so lv_Operate is set before any rows can be long-pressed.
		queryOperateList(handler, MSG_WHAT_QueryOperateList);
	}
	
	/**
	 * 初始化控件
	 */
	private void initView() {
		//添加
		iv_insert = (Button) findViewById(R.id.tongxunlu_insert);
		//搜索内容
		et_condition = (EditText) findViewById(R.id.tongxunlu_inputText);
		//删除
		iv_delete = (ImageView) findViewById(R.id.tongxunlu_delete);
		//搜索
		iv_search = (ImageView) findViewById(R.id.tongxunlu_search);
		//list显示
		listView = (ListView) findViewById(R.id.tongxunlu_listView);
		//up and down
		btn_down = (Button)findViewById(R.id.tongxunlu_down);
		btn_up = (Button)findViewById(R.id.tongxunlu_up);
		totalpage = (TextView)findViewById(R.id.tongxunlu_totalpage);
		currentpage = (TextView)findViewById(R.id.tongxunlu_currentpage);

		//翻页按钮的事件监听
		btn_down.setOnClickListener(this);
		btn_up.setOnClickListener(this);
		//返回按钮的事件监听
		findViewById(R.id.tongxunlu_back).setOnClickListener(this);
		//插入按钮的时间监听
		iv_insert.setOnClickListener(this);
		//删除按钮的监听
		iv_delete.setOnClickListener(this);
		//查询按钮的监听
		iv_search.setOnClickListener(this);
		//列表单击事件
		listView.setOnItemClickListener(this);
		//列表长按事件
		listView.setOnItemLongClickListener(this);
	}

	
	/**
	 * 加载ListView
	 */
	private void initListView(){
		// Created lazily on the first successful load or search; until then the paging buttons
		// ignore clicks.
		adapter = new MyListViewAdapter(this, list_title);
		listView.setAdapter(adapter);
	}
	
	/**
	 * ListView加载数据
	 */
	private void initData(){
		pd = ProgressDialog.show(TongXunLuActivity.this, "", "正在加载...");
		pd.setCancelable(true);
		// Restricts the load to the logged-in user's corporation; the same Corp_ID clause is added
		// to every query, check and delete in this class.
		condition = "Corp_ID = '"+Globle.curUser.Corp_ID+"'";
		Utility.querryForData("v_contacts", condition, handler, MSG_WHAT_InitData);
	}
	
	/**
	 * 获取操作权限的查询结果
	 * @param msg
	 */
	private void getOperateResult(Message msg){
		if(msg.what == MSG_WHAT_QueryOperateList){
			String str_msg = msg.obj.toString();
			if(str_msg.equals("timeout")){
				// The box answers with MSG_WHAT_InitFailed, which initFailed turns into finish(),
				// so the screen closes on timeout or error.
				Utility.confirmMessageBox2(TongXunLuActivity.this, "操作超时，请检查网络后重试。", handler, MSG_WHAT_InitFailed);
			}else if(Utility.isQuerySuccess(str_msg)){
				operateArray = parserOperateList(str_msg);
				//设置添加权限
				setOperateForm(iv_insert, "新增", operateArray);
				lv_Operate = getListViewOperateAuthority(operateArray);
				initData();
			}else{
				Utility.confirmMessageBox2(TongXunLuActivity.this, "加载失败，与服务器交互出现故障",handler,  MSG_WHAT_InitFailed);
			}
		}
	}
	
	/**
	 * 初始化失败  --[返回]
	 * @param msg
	 */
	private void initFailed(Message msg){
		if(msg.what == MSG_WHAT_InitFailed){
			finish();
		}
	}
	
	/**
	 * 联系人列表初始化加载
	 * @param msg
	 */
	private void to_InitListData(Message msg){
		if(msg.what == MSG_WHAT_InitData){
			String str_msg = msg.obj.toString();
			if(str_msg.equals("timeout") ){
				Utility.messageBox(TongXunLuActivity.this, "操作超时，请检查网络后重试。");
			}else if(Utility.isQuerySuccess(str_msg)){
				parserResp(str_msg);
				if(adapter == null){
					initListView();
				}else{
					adapter.notifyDataSetChanged();
				}
				// A fresh load always returns to the first page; checkButton runs before
				// initTextView because initTextView may disable both buttons when there is only
				// one page.
				index = 0;
				adapter.setIndex(index);
				checkButton();
				initTextView();
			}else{
				Utility.messageBox(TongXunLuActivity.this, "加载失败，服务器错误");
			}
		}
	}
	
	/**
	 * 解析获取到的信息
	 * @param data
	 */
	private void parserResp(String data){
		list_title.clear();
		list_contact.clear();
		//解析数据
		list_contact = Globle.gson.fromJson(Utility.getQueryResultRowsStr(data),new TypeToken<List<Contact>>() {}.getType());
		for (int i = 0; i < list_contact.size(); i++) {
			Map<String,String> map = new HashMap<String, String>();
			map.put("Title1", "姓名："+list_contact.get(i).Name );
			map.put("Title2", "职务："+list_contact.get(i).ContactPosition );
			map.put("Title3", "电话："+list_contact.get(i).Tel);
			list_title.add(map);
		}
	}
	
	/**
	 *  Confirm删除操作
	 * @param msg
	 */
	public void to_ConfirmDelete(Message msg){
		if(msg.what == MSG_WHAT_ConfirmDelete){
			String str_response = msg.obj.toString();
			// Only the "Ok" answer of the confirm box continues; any other answer leaves the
			// contact untouched.
			if(str_response.equals("Ok")){
				pd = ProgressDialog.show(TongXunLuActivity.this, "", "正在删除...");
				pd.setCancelable(true);
				// Uses the row chosen by the long-press, so position must still point at the same
				// entry of list_contact.
				condition = "id = '"+list_contact.get(position).id+"'" +" and Corp_ID = '"+Globle.curUser.Corp_ID+"'";
				Utility.deletesForData("a_contacts", condition, handler, MSG_WHAT_Delete);
			}
		}
	}
	
	/**
	 * 删除联系人
	 * @param msg
	 */
	private void to_ShowDeleteSuceess(Message msg){
		if(msg.what == MSG_WHAT_Delete){
			String str_msg = msg.obj.toString();
			if(str_msg.equals("timeout") ){
				Utility.messageBox(TongXunLuActivity.this, "操作超时，请检查网络后重试。");
			}else if(Utility.isQuerySuccess(str_msg)){
				// Reloads the full list, which also resets to page one and drops any search
				// filter.
				initData();
				Utility.messageBox(TongXunLuActivity.this, "删除成功");
			}else{
				Utility.messageBox(TongXunLuActivity.this, "删除失败，服务器错误");
			}
		}
	}
	
	/**
	 * 联系人搜索
	 * @param msg
	 */
	private void to_showSearchResult(Message msg){
		if(msg.what == MSG_WHAT_SearchContact){
			String str_msg = msg.obj.toString();
			if(str_msg.equals("timeout") ){
				Utility.messageBox(TongXunLuActivity.this, "操作超时，请检查网络后重试。");
			}else if(Utility.isQuerySuccess(str_msg)){
				int count  = Utility.getQueryResultCount(str_msg);
				// An empty result shows a notice and keeps the previous list and page as they
				// were.
				if(count==0){
					Utility.messageBox(TongXunLuActivity.this, "查无此人");
				}else{
					parserResp(str_msg);
					if(adapter == null){
						initListView();
					}
					index = 0;
					adapter.setIndex(index);
					adapter.notifyDataSetChanged();
					checkButton();
					initTextView();
				}	
			}else{
				Utility.messageBox(TongXunLuActivity.this, "查询失败，服务器出错");
			}
		}
	}
	
	/**
	 * 按钮事件的方法实现
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tongxunlu_back:		//返回
			finish();
			break;
		case R.id.tongxunlu_insert:		//添加
			// Request code 2 is for a new contact; the edit path uses 3, and onActivityResult
			// reloads for either.
			openActivity(NewContactActivity.class, 2,null);
			break;
		case R.id.tongxunlu_search:		//查找
			startSearch();
			break;
		case R.id.tongxunlu_delete:		//删除(清空EditText)
			et_condition.setText("");
			break;
		case R.id.tongxunlu_up:
			if(adapter == null){
				break;
			}
			// No lower bound is checked here; checkButton disables the up button at index 0, so
			// clicks cannot go below the first page.
			index --;
			adapter.setIndex(index);
			adapter.notifyDataSetChanged();
			checkButton();
			initTextView();
			break;
		case R.id.tongxunlu_down:
			if(adapter == null){
				break;
			}
			index ++;
			adapter.setIndex(index);
			adapter.notifyDataSetChanged();
			checkButton();
			initTextView();
			break;
		}
	}
	
	/**
	 * 加载文本框
	 */
	public void initTextView(){
		// Rounds up to whole pages: 23 contacts give 23/10 = 2 plus 1 for the remainder, so "/3";
		// an empty list still shows one page.
		int total = list_contact.size()/10;
		if(list_contact.size()%10!=0){
			total++;
		}
		if(list_contact.size()==0){
			total=1;
		}
		totalpage.setText("/"+total);
		int current = index+1;
		currentpage.setText(current+"");
		// With a single page both buttons are disabled, overriding checkButton, which always
		// enables down on the first page.
		if(total==current&&total==1){
			btn_down.setEnabled(false);
			btn_up.setEnabled(false);
		}
	}
	
	/**
	 * 检查按钮的可用性
	 */
	public void checkButton(){
		// Example: 23 contacts on index 2 leaves 23 - 20 = 3 rows, at most 10, so down is disabled
		// and up enabled.
		if(index<=0){
			btn_up.setEnabled(false);
			btn_down.setEnabled(true);
		} else

		if(list_contact.size()-index*10<=10){
			btn_down.setEnabled(false);
			btn_up.setEnabled(true);
		} else{
			btn_down.setEnabled(true);
			btn_up.setEnabled(true);
		}
	}
	
	/**
	 * 开始搜索
	 */
	private void startSearch(){
		//单引号转义，防止拼接进查询条件
		String s = et_condition.getText().toString().trim().replace("'", "''");
		pd = ProgressDialog.show(TongXunLuActivity.this, "", "正在查询...");
		pd.setCancelable(true);
		// Matches the text anywhere in any of eight fields; the OR group is bracketed so the
		// corporation filter applies to every alternative.
		condition = "(Name like '%"+ s +"%'" +" or Sex like '%"+ s +"%'" +" or Tel like '%"+ s +"%'"+" or Email like '%"+ s +"%'"+" or IM like '%"+ s +"%'"+" or ContactPosition like '%"+ s +"%'"+" or ContactDepartment like '%"+ s +"%'"+" or CellPhone like '%"+ s +"%') " + "and Corp_ID = '"+Globle.curUser.Corp_ID+"'";
		Utility.querryForData("v_contacts", condition, handler, MSG_WHAT_SearchContact);
	}
	
	/**
	 * ListView单击的监听
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		if(getSeeAuthority(operateArray)){
			Bundle pBundle = new Bundle();
			// Converts the visible row to an absolute index: row 3 on index 2 reads entry 23.
			pBundle.putString("Contact_ID", list_contact.get(index * 10 +position).Contact_ID);
			openActivity(ContactDetailActivity.class, pBundle);
		}
	}
	
	/**
	 * ListView长按监听事件
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		// lv_Operate stays null until permissions load, and then long-press only shows the
		// no-permission message.
		if(lv_Operate != null){
			position = index * 10 +arg2;
			Utility.selectMessageBox(TongXunLuActivity.this, lv_Operate, handler, MSG_WHAT_SelectDialog);
		}else{
			Utility.messageBox(TongXunLuActivity.this, "无相应的权限操作");
		}
		// Returning true consumes the long-press so no click follows it.
		return true;
	}

	private void to_myDialog(Message msg) {
		//myDialog选择框操作
		if(msg.what == MSG_WHAT_SelectDialog){
			String str_resp = msg.obj.toString();
			// The select box returns the chosen item's index as text, which indexes lv_Operate;
			// the action is picked by the item's label, not its index.
			int i = Integer.parseInt(str_resp);
			if(lv_Operate[i].equals("编辑")){
				Bundle mBundle = new Bundle();
				mBundle.putSerializable("Contactor", list_contact.get(position));
				openActivity(NewContactActivity.class, 3,mBundle);
			}else if(lv_Operate[i].equals("查看")){
				Bundle pBundle = new Bundle();
				pBundle.putString("Contact_ID", list_contact.get(position).Contact_ID);
				openActivity(ContactDetailActivity.class, pBundle);

			}else if(lv_Operate[i].equals("删除")){
				contact_ID = list_contact.get(position).Contact_ID;
				String strCondition = "Contact_ID = '"+contact_ID+"'" +" and Corp_ID = '"+Globle.curUser.Corp_ID+"'";
				// The first of three checks; a success reply from ExistOrNot is taken to mean
				// linked records exist and stops the delete.
				Utility.ExistOrNot("a_customer", strCondition, handler, MSG_WHAT_OBJExist_customer);
			}else{
				Utility.messageBox(TongXunLuActivity.this, "无相应的权限操作");
			}
		}
	}

	private void to_checkExist_Coustomer(Message msg) {
		//在Contact删除Contact的前提的，先判断，有没有被Customer关联，如果被关联，则不可以删除
		if(msg.what == MSG_WHAT_OBJExist_customer){
			String str_msg = msg.obj.toString();
			if(str_msg.equals("timeout") ){
				Utility.messageBox(TongXunLuActivity.this, "操作超时，请检查网络后重试。");
			}else if(Utility.isQuerySuccess(str_msg)){
				// Any reply that is neither timeout nor success is treated as "no linked record"
				// and moves on to the chance table.
				Utility.messageBox(TongXunLuActivity.this, "该联系人已关联其它信息，不可删除");
			}else{
				String strCondition = "Contactor_ID = '"+contact_ID+"'" +" and Corp_ID = '"+Globle.curUser.Corp_ID+"'";
				Utility.ExistOrNot("a_chance", strCondition, handler, MSG_WHAT_OBJExist_Chance);
			}
		}
	}

	private void to_checkExist_Chance(Message msg) {
		//在Contact删除Contact的前提的，先判断，有没有被Chance关联，如果被关联，则不可以删除
		if(msg.what == MSG_WHAT_OBJExist_Chance){
			String str_msg = msg.obj.toString();
			if(str_msg.equals("timeout") ){
				Utility.messageBox(TongXunLuActivity.this, "操作超时，请检查网络后重试。");
			}else if(Utility.isQuerySuccess(str_msg)){
				Utility.messageBox(TongXunLuActivity.this, "该联系人已关联其它信息，不可删除");
			}else{
				String strCondition = "Contactor_ID = '"+contact_ID+"'" +" and Corp_ID = '"+Globle.curUser.Corp_ID+"'";
				// Same rule as the customer check; the chance and action tables key the contact as
				// Contactor_ID, the customer table as Contact_ID.
				Utility.ExistOrNot("a_action", strCondition, handler, MSG_WHAT_OBJExist_Action);
			}
		}
	}

	private void to_checkExist_Action(Message msg) {
		//在Contact删除Contact的前提的，先判断，有没有被Action关联，如果被关联，则不可以删除
		if(msg.what == MSG_WHAT_OBJExist_Action){
			String str_msg = msg.obj.toString();
			if(str_msg.equals("timeout") ){
				Utility.messageBox(TongXunLuActivity.this, "操作超时，请检查网络后重试。");
			}else if(Utility.isQuerySuccess(str_msg)){
				Utility.messageBox(TongXunLuActivity.this, "该联系人已关联其它信息，不可删除");
			}else{
				// Only after all three tables report no link does the user get asked; the answer
				// comes back as MSG_WHAT_ConfirmDelete.
				Utility.confirmMessageBox(TongXunLuActivity.this, "你确定删除联系人吗？", handler, MSG_WHAT_ConfirmDelete);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads after any returning activity, whatever the request code or result, so a
		// cancelled add or edit also refreshes and resets to page one.
		initData();
		super.onActivityResult(requestCode, resultCode, data);
	}

}
