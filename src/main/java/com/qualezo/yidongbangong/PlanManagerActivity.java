/*
 * Shows the signed-in user's plans from table a_plan ten per page, with an unfinished tab (new,
 * unfinished, reminder), a finished tab, a keyword search and view, edit and delete actions.
 * Startup first asks the server for this screen's operation permissions and loads the list only
 * after that reply succeeds. Each server call and dialog is given the shared handler and a message
 * code, and handleMessage passes every message to each to_* method, which acts only on its own
 * code. list_plan holds the parsed rows and list_title the matching title rows shown by the
 * adapter. index is the current page and position the row picked by the last click, which later
 * dialog and delete replies read.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.activity.BaseActivity;
import com.qualezo.adpter.MyListViewAdapter;
import com.qualezo.model.Plan;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlanManagerActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private ProgressDialog pd;
	private ListView listView;
	private MyListViewAdapter madapter;
	private Button iv_back,iv_insert;
	private Button btn_next,btn_last;
	private TextView currentpage,totalpage;
	private LinearLayout tabLayout;
	private TextView tv_unfinished,tv_finished;
	private EditText et_condition;
	private ImageButton ib_delete;
	private ImageView iv_search;
	/**
	 * Zero-based page number; the adapter shows rows index*10 to index*10+9.
	 */
	private int index = 0;
	/**
	 * Parallel to list_title: element i of both describes the same plan, so a list row maps
	 * straight to a Plan.
	 */
	private List<Plan> list_plan = new ArrayList<Plan>();
	/**
	 * The adapter is built on this exact list object, so parserResp clears and refills it in place
	 * rather than replacing it.
	 */
	private List<Map<String, String>> list_title = new ArrayList<Map<String, String>>();
	private String condition;
	/**
	 * Message codes used only to route replies and dialog choices through the shared handler; each
	 * value must stay distinct from the others.
	 */
	private int MSG_WHAT_INITDATA = 1;
	private int MSG_WHAT_SEARCH = 2;
	private int MSG_WHAT_MYDIALOG = 3;
	private int MSG_WHAT_CONFIRMDELETE = 4;
	private int MSG_WHAT_DELETEPLAN = 5;
	private int MSG_WHAT_DELETENOTICE = 6;
	private int MSG_WHAT_DELETESUCCESS = 7;
	private int MSG_WHAT_MYDIALOG1 = 8;
	private int MSG_WHAT_QueryOperateList = 9;
	private int MSG_WHAT_InitFailed = 10;
	/**
	 * Absolute index into list_plan set by a click; dialog and delete replies arrive later and
	 * still read it.
	 */
	private int position;
	/**
	 * Operation names granted to the user, parsed from the permission reply; null until that reply
	 * succeeds.
	 */
	private String[] operateArray = null;
	/**
	 * Operations offered in the long-click menu; the long-click code treats null as no permission.
	 */
	private String[] lv_Operate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_planmanager);
		Utility.checkLoadStatus(PlanManagerActivity.this);
		initView();
		// The handler dismisses this dialog on the first message it receives, whatever its code.
		pd = ProgressDialog.show(PlanManagerActivity.this, "", "加载界面操作权限..."); 
		queryOperateList(handler, MSG_WHAT_QueryOperateList);
	}

	private void initView(){
		iv_back = (Button)findViewById(R.id.planmanager_back);
		iv_insert = (Button)findViewById(R.id.planmanager_insert);
		listView = (ListView)findViewById(R.id.planmanager_listView);
		btn_last = (Button)findViewById(R.id.planmanager_forward);
		btn_next = (Button)findViewById(R.id.planmanager_backward);
		tv_unfinished = (TextView)findViewById(R.id.planmanager_unfinished);
		tv_finished = (TextView)findViewById(R.id.planmanager_finished);
		et_condition = (EditText)findViewById(R.id.planmanager_inputText);
		ib_delete = (ImageButton)findViewById(R.id.planmanager_delete);
		iv_search = (ImageView)findViewById(R.id.planmanager_search);
		tabLayout = (LinearLayout)findViewById(R.id.planmanager_tab);
		iv_back.setOnClickListener(this);
		iv_insert.setOnClickListener(this);
		tv_unfinished.setOnClickListener(this);
		tv_finished.setOnClickListener(this);
		btn_next.setOnClickListener(this);
		btn_last.setOnClickListener(this);
		ib_delete.setOnClickListener(this);
		iv_search.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		initListView();
		initTextView();
	}
	
	/**
	 * On a "timeout" reply or a failed query, a confirm box is shown whose answer comes back as
	 * MSG_WHAT_InitFailed, so initFailed closes the screen. On success it stores the permissions,
	 * configures the insert button for "新增", builds the menu list and only then loads the plans.
	 */
	private void getOperateResult(Message msg){
		if(msg.what == MSG_WHAT_QueryOperateList){
			String str_msg = msg.obj.toString();
	        if(str_msg.equals("timeout")){
				Utility.confirmMessageBox2(PlanManagerActivity.this, 
						"操作超时，请检查网络后重试。", handler, MSG_WHAT_InitFailed);
				return;        	
	        }
			if(Utility.isQuerySuccess(str_msg)){
				operateArray = parserOperateList(str_msg);
				setOperateForm(iv_insert, "新增", operateArray);
				lv_Operate = getListViewOperateAuthority(operateArray);
				initData();
			}else{
				Utility.confirmMessageBox2(PlanManagerActivity.this, 
						"加载失败，与服务器交互出现故障", handler, MSG_WHAT_InitFailed);
			}
		}
	}
	
	private void initFailed(Message msg){
		if(msg.what == MSG_WHAT_InitFailed){
			finish();
		}
	}
	
	/**
	 * Reselects the unfinished tab and reloads it; unlike the tab clicks it opens no progress
	 * dialog of its own.
	 */
	private void initData(){
		tv_unfinished.setBackgroundResource(R.color.darkkhaki);
		tv_finished.setBackgroundResource(R.color.lightblue);
		condition = "Plan_UserID = '"+Globle.curUser.User_ID+"' and Corp_ID = '"+Globle.curUser.Corp_ID+"'"
				+" and(PlanStatus = '新建' or PlanStatus = '未完成' or PlanStatus = '提醒')";
		Utility.querryForData("a_plan", condition, handler, MSG_WHAT_INITDATA);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A child activity that returns result code 2 or 3 makes the list reload on the unfinished
		// tab; any other result leaves the list as it is.
		if(resultCode == 2 || resultCode == 3){
			initData();			
		}
	}

	private void initListView(){
		madapter = new MyListViewAdapter(PlanManagerActivity.this, list_title);
		listView.setAdapter(madapter);
	}

	public void initTextView(){
		currentpage= (TextView) findViewById(R.id.planmanager_currentpage);
		totalpage= (TextView) findViewById(R.id.planmanager_totalpage);
		// Page count is the ceiling of size/10 with a minimum of 1: 23 plans give 2 plus 1 for the
		// remainder, so 3; 20 give 2; 0 give 1.
		int total = list_plan.size()/10;
		if((list_plan.size() % 10) != 0){
			total = total + 1;
		}
		if(list_plan.size() == 0){
			total = 1;
		}
		totalpage.setText("/"+total);
		int current = index + 1;
		currentpage.setText(current+"");
		// Only the single-page case is handled here; other button states are left to checkButton,
		// which to_ShowInitData runs first so this can still disable both.
		if(total == current&&total == 1){
			btn_last.setEnabled(false);
			btn_next.setEnabled(false);
		}
	}

	public void checkButton(){
		if(index<=0){
			btn_last.setEnabled(false);
			btn_next.setEnabled(true);
		}else if(list_plan.size()-index*10<=10){
			btn_next.setEnabled(false);
			btn_last.setEnabled(true);
		}else{
			btn_last.setEnabled(true);
			btn_next.setEnabled(true);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.planmanager_back:
			// A search hides the tabs, so the first back press restores them and reloads the
			// unfinished list instead of closing.
			if(tabLayout.getVisibility() == View.GONE){
				tabLayout.setVisibility(View.VISIBLE);
				initData();
			}else{
				finish();
			}
			break;
		case R.id.planmanager_insert:
			openActivity(NewPlanActivity.class,2, null);
			break;
		case R.id.planmanager_search:
			queryPlan();
			break;
		case R.id.planmanager_delete:
			et_condition.setText("");
			break;
		case R.id.planmanager_unfinished:
			tv_unfinished.setBackgroundResource(R.color.darkkhaki);
			tv_finished.setBackgroundResource(R.color.lightblue);
			pd = ProgressDialog.show(PlanManagerActivity.this, "", "正在加载...");	
			pd.setCancelable(true);
			Utility.checkLoadStatus(PlanManagerActivity.this);
			condition = "Plan_UserID = '"+Globle.curUser.User_ID+"' and Corp_ID = '"+Globle.curUser.Corp_ID+"'"
					+" and (PlanStatus = '未完成' or PlanStatus = '新建' or PlanStatus = '提醒')";
			Utility.querryForData("a_plan", condition, handler, MSG_WHAT_INITDATA);
			break;
		case R.id.planmanager_finished:
			tv_unfinished.setBackgroundResource(R.color.lightblue);
			tv_finished.setBackgroundResource(R.color.darkkhaki);
			pd = ProgressDialog.show(PlanManagerActivity.this, "", "正在加载...");	
			pd.setCancelable(true);
			Utility.checkLoadStatus(PlanManagerActivity.this);
			condition = "Plan_UserID = '"+Globle.curUser.User_ID+"' and PlanStatus = '完成'" +
					" and Corp_ID = '"+Globle.curUser.Corp_ID+"'";
			Utility.querryForData("a_plan", condition, handler, MSG_WHAT_INITDATA);
			break;
		// Previous page; checkButton disables this button on page 0, which keeps index from going
		// negative.
		case R.id.planmanager_forward:
			index--;
			initTextView();
			madapter.setIndex(index);
			madapter.notifyDataSetChanged();
			checkButton();
			break;
		case R.id.planmanager_backward:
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
		// Rows are counted within the page, so the page offset is added: row 3 on index 1 is plan
		// 13.
		this.position = index*10+arg2;
		// Without the view permission a tap does nothing.
		if(getOperateAuthority("查看", operateArray)){
			Bundle pBundle = new Bundle();
			pBundle.putSerializable("Plan", list_plan.get(position));
			String status = list_plan.get(position).PlanStatus;
			// New and unfinished plans open with request code 2, so a returned result can refresh
			// the list; other statuses open with no request code.
			if(status.equals("新建") || status.equals("未完成")){
				openActivity(PlanContentActivity.class,2, pBundle);
			}else{
				openActivity(PlanContentActivity.class, pBundle);				
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		this.position = index*10+arg2;
		String status = list_plan.get(position).PlanStatus;
		// New and unfinished plans get the permitted menu, finished plans get only delete when
		// that is permitted, and any other status gets no menu. Returning true consumes the press,
		// so no normal click follows.
		if(status.equals("新建") || status.equals("未完成")){
			if(lv_Operate != null){
				Utility.selectMessageBox(PlanManagerActivity.this, lv_Operate, handler, MSG_WHAT_MYDIALOG);
			}else{
				Utility.messageBox(PlanManagerActivity.this, "无相应的权限操作");
			}
		}else{
			if(status.equals("完成") && getDeleteAuthority(operateArray)){
				Utility.selectMessageBox(PlanManagerActivity.this, new String[]{"删除"}, handler, MSG_WHAT_MYDIALOG1);
			}
		}
		return true;
	}

	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every message dismisses the current dialog, including dialog choices that then open
			// a new one.
			if(pd != null){
				pd.dismiss();
				pd = null;
			}
			// Each of these checks msg.what against a different code, so one message is acted on
			// by at most one of them.
			to_ShowInitData(msg);
			to_ShowSearchResult(msg);
			to_selectMessageBox(msg);
			to_deletePlan(msg);
			to_initData(msg);
			to_ShowDeleteSuccess(msg);
			to_selectMessageBox1(msg);
			initFailed(msg);
			getOperateResult(msg);
		}
	};
	
    /**
     * msg.obj carries the chosen menu index as text, which is looked up in lv_Operate. Edit opens
     * NewPlanActivity with request code 3 and view opens the details with code 2, so either can
     * trigger a reload on return.
     */
    private void to_selectMessageBox(Message msg) {
		if(msg.what == MSG_WHAT_MYDIALOG){
			String str_resp = msg.obj.toString();
			int i = Integer.parseInt(str_resp);
			if(lv_Operate[i].equals("编辑")){
				Bundle mBundle = new Bundle();
				mBundle.putSerializable("Plan", list_plan.get(position));
				openActivity(NewPlanActivity.class, 3, mBundle);
			}else if (lv_Operate[i].equals("查看")) {
				Bundle pBundle = new Bundle();
				pBundle.putSerializable("Plan", list_plan.get(position));
				openActivity(PlanContentActivity.class, 2, pBundle);
			}else if (lv_Operate[i].equals("删除")){
				Utility.confirmMessageBox(PlanManagerActivity.this, "你确定要删除该计划吗？", handler, MSG_WHAT_CONFIRMDELETE);
			}
		}
	}
    
	/**
	 * The finished-plan menu has a single entry, so any choice goes straight to the delete
	 * confirmation.
	 */
	private void to_selectMessageBox1(Message msg) {
        if(msg.what == MSG_WHAT_MYDIALOG1){
			Utility.confirmMessageBox(PlanManagerActivity.this, "你确定要删除该计划吗？", handler, MSG_WHAT_CONFIRMDELETE);
		}
	}

	/**
	 * Unless the answer is "Cancel", two deletes go out: the plan row by id and every notice whose
	 * Content contains the plan's PlanID. Only the plan reply drives the refresh; both share one
	 * progress dialog, which the first reply dismisses.
	 */
	private void to_deletePlan(Message msg) {
		if(msg.what == MSG_WHAT_CONFIRMDELETE){
			if(!msg.obj.toString().equals("Cancel")){
    			pd = ProgressDialog.show(PlanManagerActivity.this, "", "正在删除...");	
    			pd.setCancelable(true);
    			//删除计划
    			String condition = "id='"+list_plan.get(position).id+"' and Corp_ID = '"+Globle.curUser.Corp_ID+"'";
    			Utility.deletesForData("a_plan", condition, handler, MSG_WHAT_DELETEPLAN);
    			//删除提醒
				String condition1 = "Content like '%"+list_plan.get(position).PlanID+"%' and Corp_ID = '"+Globle.curUser.Corp_ID+"'";
				Utility.deletesForData("a_notice", condition1, handler, MSG_WHAT_DELETENOTICE);
			}
		}
	}

	/**
	 * The search covers the user's plans of every status, matching the text against topic, type,
	 * content and start time.
	 */
	private void queryPlan(){
		pd = ProgressDialog.show(PlanManagerActivity.this, "", "正在查询...");	
		pd.setCancelable(true);
		tabLayout.setVisibility(View.GONE);
		Utility.checkLoadStatus(PlanManagerActivity.this);
		// 转义单引号，避免输入破坏查询条件
		String s = et_condition.getText().toString().trim().replace("'", "''");
		String condition = "Plan_UserID = '"+Globle.curUser.User_ID+"' and Corp_ID = '"+Globle.curUser.Corp_ID+"'" +
				" and (Topic like '%"+s+"%' or PlanType like '%"+s+"%' or PlanContent like '%"+s+"%' or StartTime like '%"+s+"%')";
		Utility.querryForData("a_plan", condition, handler, MSG_WHAT_SEARCH);
	}

	/**
	 * After a successful plan delete, reloads the tab matching the deleted plan's status: a
	 * finished plan reloads the finished list, anything else the unfinished one. list_plan has not
	 * been refreshed yet, so position still points at the deleted row here.
	 */
	private void to_initData(Message msg) { 
		if(msg.what == MSG_WHAT_DELETEPLAN){
			String str_msg2 = msg.obj.toString();
			if(str_msg2.equals("timeout")){
				Utility.messageBox(PlanManagerActivity.this, "操作超时，请检查网络后重试。");
			}else{
				if(Utility.isQuerySuccess(str_msg2)){
					if(list_plan.get(position).PlanStatus.equals("完成")){
						condition = "Plan_UserID = '"+Globle.curUser.User_ID+"' and PlanStatus = '完成'" +
								" and Corp_ID = '"+Globle.curUser.Corp_ID+"' ";
						Utility.querryForData("a_plan", condition, handler, MSG_WHAT_DELETESUCCESS);
					}else{
						condition = "Plan_UserID = '"+Globle.curUser.User_ID+"' and Corp_ID = '"+Globle.curUser.Corp_ID+"'" +
								" and (PlanStatus = '未完成' or PlanStatus = '新建' or PlanStatus = '提醒')";
						Utility.querryForData("a_plan", condition, handler, MSG_WHAT_DELETESUCCESS);
					}
				}else{
					Utility.messageBox(PlanManagerActivity.this, "删除失败，与服务器交互出现故障");
				}
			}
		}
	}

	/**
	 * Replaces the list with the reply rows and returns to page 0, with buttons and page labels
	 * recomputed in that order.
	 */
	private void to_ShowInitData(Message msg) {
		if(msg.what == MSG_WHAT_INITDATA){
			//处理加载回执
        	String str_msg = msg.obj.toString();
        	if(str_msg.equals("timeout")){
				Utility.messageBox(PlanManagerActivity.this, "操作超时，请检查网络后重试。");
        	}else{
        		if(Utility.isQuerySuccess(str_msg)){
        			parserResp(str_msg);
        			if(madapter == null){
        				initListView();
        			}else{
        				madapter.notifyDataSetChanged();
        			}
        			index = 0;
        			madapter.setIndex(index);
        			checkButton();
        			initTextView();
    			}else{
    				Utility.messageBox(PlanManagerActivity.this, "加载失败，与服务器交互出现故障");
    			}
			}
		}
	}

	/**
	 * On a failed search the old rows stay, yet the page still resets to 0 and the labels are
	 * recomputed.
	 */
	private void to_ShowSearchResult(Message msg) {
		if(msg.what == MSG_WHAT_SEARCH){
			//处理查询回执
			String str_msg1 = msg.obj.toString();
			if(str_msg1.equals("timeout")){
				Utility.messageBox(PlanManagerActivity.this, "操作超时，请检查网络后重试。");
        	}else{
        		if(Utility.isQuerySuccess(str_msg1)){
            		parserResp(str_msg1);
            		madapter.notifyDataSetChanged();
    			}else{
    				Utility.messageBox(PlanManagerActivity.this, "查询失败，与服务器交互出现故障");
    			}
        		index = 0;
    			madapter.setIndex(index);
    			checkButton();
    			initTextView();
        	}
		}
	}
	
	/**
	 * The delete itself already succeeded, so a failed refresh is reported as a success with a
	 * stale list.
	 */
	private void to_ShowDeleteSuccess(Message msg) {
		if(msg.what == MSG_WHAT_DELETESUCCESS){
			String str_msg = msg.obj.toString();
			if(str_msg.equals("timeout")){
				Utility.messageBox(PlanManagerActivity.this, "操作超时，请检查网络后重试。");
        	}else{
        		if(Utility.isQuerySuccess(str_msg)){
        			parserResp(str_msg);
            		madapter.notifyDataSetChanged();
        			index = 0;
        			madapter.setIndex(index);
        			checkButton();
        			initTextView();
                	Utility.messageBox(PlanManagerActivity.this, "删除成功");
    			}else{
    				Utility.messageBox(PlanManagerActivity.this, "删除成功，刷新列表失败，与服务器交互出现故障");
    			}
        	}
		}
	}	

	/**
	 * Replaces list_plan with a new list parsed by Gson from the reply rows and rebuilds
	 * list_title in place with one map per plan holding the type, status and topic titles.
	 */
	private void parserResp(String data){
		list_title.clear();
		list_plan.clear();
		list_plan = Globle.gson.fromJson(Utility.getQueryResultRowsStr(data), new TypeToken<List<Plan>>() {}.getType());
		for(int i = 0; i < list_plan.size(); i++){
			Map<String, String> map = new HashMap<String, String>();
			map.put("Title1", "类型："+list_plan.get(i).PlanType);
			map.put("Title2", "状态："+list_plan.get(i).PlanStatus);
			map.put("Title3", "主题："+list_plan.get(i).Topic);
			list_title.add(map);
		}
	}
}
