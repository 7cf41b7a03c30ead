/*
 * Runs one step of a workflow node. It loads the node's actions, and when the user picks one it
 * fetches the next node, whether that node is joint ("1") or not ("0"), and its candidate
 * handlers. It then executes the action and creates the next node instances. Every server call is
 * given the shared handler and a MSG_WHAT code, and the reply comes back as a Message whose obj
 * string is "timeout", a success response or a failure. Fields such as actionTypeId, jointFlag,
 * nodeTypeId, userId and userIds are filled step by step by those replies and by the picker
 * result, and the Execute button checks them before it sends anything.
 */
package com.qualezo.flow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.adpter.MaxLengthWatcher;
import com.qualezo.model.NodeAction;
import com.qualezo.model.NodeUser;
import com.qualezo.model.vNode;
import com.qualezo.tool.FlowService;
import com.qualezo.tool.Globle;
import com.qualezo.tool.LogUtil;
import com.qualezo.tool.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * The Handler is a non-static inner field, hence the suppressed lint warning; every reply and the
 * final confirmation flow back through it on the main thread.
 */
@SuppressLint("HandlerLeak") public class ExecFlowActivity extends Activity implements View.OnClickListener {
	private Spinner sp_action;
	private EditText et_taskId;
	private Spinner sp_userId;
	private TextView tv_userId;
	private TextView tv_userIdTitle1;
	private TextView tv_userIdTitle2;
	private TextView tv_title;
	private TextView tv_flowNo;
	private EditText et_note;
	private vNode vN;
	private ProgressDialog pd;
	private ArrayAdapter<String> actionAdapter;
	private ArrayAdapter<String> userIdAdapter;
	private List<NodeAction> list_na = new ArrayList<NodeAction>();
	private List<NodeUser> list_nu = new ArrayList<NodeUser>();
	private String userId, actionTypeId;
	/**
	 * "0" for a normal node, "1" for a joint node, as returned by IsNodeJoint; null until an
	 * action has been chosen and that query succeeded.
	 */
	private String jointFlag;//会签节点标识
	private String nodeTypeId;
	/**
	 * Ids chosen in the picker screen for a joint node; one node instance is created per entry.
	 */
	private String[] userIds;//会签节点输入负责人列表
	/**
	 * Raw v_nodeUser query response, forwarded unparsed to ChooseUserIDActivity.
	 */
	private String strListNodeUser;
	/**
	 * Index into list_na of the chosen action (spinner position minus one); its endStatus is
	 * reused when creating nodes.
	 */
	private int position;
	/**
	 * Request codes passed to the service calls and matched in the handler; each value must stay
	 * distinct because every handler method tests only msg.what.
	 */
	private int MSG_WHAT_GetNodeAction = 1,
				MSG_WHAT_ExecAction = 3,
				MSG_WHAT_GetNextNode = 4,
				MSG_WHAT_IsNodeJoint = 5,
				MSG_WHAT_QueryNodeUser = 6,
				MSG_WHAT_InsertNodeData = 7,
				MSG_WHAT_StartCreateNode = 8,
				MSG_WHAT_SetResult = 9,
				MSG_WHAT_CreateNodeData = 10;
	/**
	 * Cursor into userIds while joint node instances are created one after another; starts at 0
	 * and is advanced only by doCycleCreateNode.
	 */
	private int index=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android rejects the window feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_execflow);
		// Views must be bound first because dealIntentData writes into them.
		initUI();
		dealIntentData();
		findViewById(R.id.execflow_back).setOnClickListener(this);
		findViewById(R.id.execflow_exec).setOnClickListener(this);
		tv_userId.setOnClickListener(this);
		
		pd = ProgressDialog.show(this, "", "正在加载...");
		// Starts the chain: the reply arrives as MSG_WHAT_GetNodeAction and fills the action
		// spinner.
		FlowService.GetNodeActionIdAndName(vN.id, vN.status,vN.userId, handler, MSG_WHAT_GetNodeAction);
	}
	
	private void initUI() {
		et_taskId = (EditText) findViewById(R.id.execflow_id);
		sp_action = (Spinner) findViewById(R.id.execflow_action);
		sp_userId = (Spinner) findViewById(R.id.execflow_userId_sp);
		tv_userId = (TextView) findViewById(R.id.execflow_userId_tv);
		tv_userIdTitle1 = (TextView) findViewById(R.id.execflow_userId_title1);
		tv_userIdTitle2 = (TextView) findViewById(R.id.execflow_userId_title2);
		et_note = (EditText) findViewById(R.id.execflow_note);
		tv_title = (TextView) findViewById(R.id.execflow_title);
		tv_flowNo = (TextView) findViewById(R.id.execflow_flowNo);
		// Attaches MaxLengthWatcher with a limit of 500 to the note field.
		et_note.addTextChangedListener(new MaxLengthWatcher(this, 500, et_note));
	}
	
	private void dealIntentData() {
		// Expects a serializable vNode under "Node"; all later requests use its id, status,
		// userId, flowTypeId and flowId.
		vN = (vNode) getIntent().getSerializableExtra("Node");
		tv_title.setText(vN.termNodeUrlName);
		et_taskId.setText(vN.documentNo);
		tv_flowNo.setText(vN.flowNo);
		LogUtil.e("执行界面的文档编码",vN.documentNo+"");
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.execflow_back:
			finish();
			break;
		case R.id.execflow_userId_tv:
			Intent i = new Intent(this, ChooseUserIDActivity.class);
			Bundle mBundle = new Bundle();
			mBundle.putString("list_NodeUser", strListNodeUser);
			i.putExtras(mBundle);
			i.putExtra("requestCode", 4);
			// Request code 4 is sent, but onActivityResult checks the result code, not the request
			// code.
			startActivityForResult(i, 4);
			break;
		case R.id.execflow_exec:
			// Validation mirrors the chain: an action must be chosen and the joint query answered,
			// then a normal node needs userId (the "无" choice sets it to "") and a joint node
			// needs a picker result.
			if(actionTypeId==null || jointFlag==null){
				Utility.messageBox(this, "请选择活动");
			}else if(jointFlag.equals("0") && userId==null){
				Utility.messageBox(this, "请选择负责人");
			}else if(jointFlag.equals("1") && userIds==null){
				Utility.messageBox(this, "请选择负责人");
			}else{
				pd = ProgressDialog.show(this, "", "正在执行...");
				FlowService.ExecAction(vN.id, actionTypeId, vN.userId, et_note.getText().toString().trim(), handler, MSG_WHAT_ExecAction);
			}
			break;
		}
	}
	
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Each method returns at once unless msg.what matches its own code, so exactly one of
			// them acts per message and their order does not matter.
			getNodeActionResult(msg); 			//获取节点所有活动
			execActionResult(msg);				//处理执行活动
			isNodeJointResult(msg);				//获取下一节点后处理是否为会签节点
			getNextNodeResult(msg);				//获取下一节点
			queryNodeUserResult(msg);			//获取节点负责人
			startCreateNode(msg);				//开始创建会签节点实例
			insertNodeResult(msg);				//创建会签节点实例结果
			createNodeResult(msg);				//创建节点实例结果
			setResult(msg);
			return true;
		}
	});
	
	private void getNodeActionResult(Message msg) {
		if(msg.what == MSG_WHAT_GetNodeAction){
			dismissPD();
			String str_msg = msg.obj.toString();
			LogUtil.i("ExecFlow*Activity加载节点活动数据", str_msg);
			if(str_msg.equals("timeout")){
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			}else if(Utility.isQuerySuccess(str_msg)){
				// An empty data part means the node has no actions; the spinner is then never
				// shown.
				if(!Utility.getQueryResultData(str_msg).equals("")){
					list_na = Globle.gson.fromJson(Utility.getQueryResultRowsStr(str_msg), new TypeToken<List<NodeAction>>(){}.getType());
					// Slot 0 holds a placeholder, so spinner position p maps to list_na index p-1;
					// for 3 actions the array has 4 entries.
					String[] names = new String[list_na.size()+1];
					names[0] = "请选择活动";
					for (int i = 0; i < list_na.size(); i++) {
						names[i+1] = list_na.get(i).actionName;
					}
					initActionSpinner(names);
				}else{
					Utility.messageBox(this, "没有相应操作");
				}
			}else{
				Utility.messageBox(this, "查询失败,与服务器交互出现故障");
			}
		}
	}
	
	private void initActionSpinner(String[] names){
		actionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
		actionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_action.setAdapter(actionAdapter);
		sp_action.setSelection(0);
		sp_action.setVisibility(View.VISIBLE);
		sp_action.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position1, long id) {
				// Choosing an action sends getNextNode, and the progress dialog stays open through
				// IsNodeJoint and the user query until queryNodeUserResult closes it.
				if(position1>0){
					position = position1-1;
					actionTypeId = list_na.get(position1-1).id;
					sp_userId.setSelection(0);
					pd = ProgressDialog.show(ExecFlowActivity.this, "", "正在加载责任人...");
					FlowService.getNextNode(vN.flowTypeId, list_na.get(position1-1).endStatus, handler, MSG_WHAT_GetNextNode);
				}else{
					actionTypeId = null;
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	
	private void getNextNodeResult(Message msg) {
		if(msg.what == MSG_WHAT_GetNextNode){
			String str_msg = msg.obj.toString();
			LogUtil.i("ExecFlow*Activity获取下一节点", str_msg);
			if(str_msg.equals("timeout")){
				dismissPD();
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			}else if(Utility.isQuerySuccess(str_msg)){
				// The data part of this reply is the next node type id, used for the joint check,
				// the user query and node creation.
				nodeTypeId = Utility.getQueryResultData(str_msg);
				FlowService.IsNodeJoint(nodeTypeId, handler, MSG_WHAT_IsNodeJoint);//获取下一节点后处理是否为会签节点
			}else{
				dismissPD();
				Utility.messageBox(this, "查询失败,与服务器交互出现故障");
			}
		}
	}
	
	private void isNodeJointResult(Message msg) {
		if(msg.what == MSG_WHAT_IsNodeJoint){
			String str_msg = msg.obj.toString();
			LogUtil.i("ExecFlow*Activity是否为会签节点", str_msg);
			if(str_msg.equals("timeout")){
				dismissPD();
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			}else if(Utility.isQuerySuccess(str_msg)){
				jointFlag = Utility.getQueryResultData(str_msg);
				// Single quotes are doubled for the SQL-style condition, e.g. nodeTypeId a'b gives
				// id = 'a''b'; a null id becomes the literal text null.
				String strCondition = "id = '" + (nodeTypeId == null ? null : nodeTypeId.replace("'", "''")) + "'";
				Utility.querryForData("v_nodeUser", strCondition, handler, MSG_WHAT_QueryNodeUser);
			}else{
				dismissPD();
				Utility.messageBox(this, "查询失败,与服务器交互出现故障");
			}
		}
	}
	
	private void queryNodeUserResult(Message msg) {
		if(msg.what == MSG_WHAT_QueryNodeUser){
			dismissPD();
			String str_msg = msg.obj.toString();
			LogUtil.i("ExecFlow*Activity节点负责人列表", str_msg);
			if(str_msg.equals("timeout")){
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			}else if(Utility.isQuerySuccess(str_msg)){
				// Kept unparsed so the joint picker can receive the same rows.
				strListNodeUser = str_msg;
				list_nu = Globle.gson.fromJson(Utility.getQueryResultRowsStr(str_msg), new TypeToken<List<NodeUser>>(){}.getType());
				selectUserId(list_nu);
			}else{
				Utility.messageBox(this, "查询失败,与服务器交互出现故障");
			}
		}
	}
	
	private void selectUserId(List<NodeUser> list) {
		if(jointFlag.equals("0")){//非会签节点
			tv_userIdTitle1.setVisibility(View.GONE);
			tv_userIdTitle2.setVisibility(View.VISIBLE);
			sp_userId.setVisibility(View.VISIBLE);
			tv_userId.setVisibility(View.GONE);
			String[] names;
			// With no candidates the array is just {"无"}; the loop below then runs zero times, so
			// index 1 is never written.
			if(list.size()>0){
				names = new String[list.size()+1];
				names[0] = "请选择责任人";
			}else{
				names = new String[]{"无"};
			}
			for (int i = 0; i < list.size(); i++) {
				names[i+1] = list.get(i).User_ID;
			}
			initUserIdsSpinner(names);
		}else if(jointFlag.equals("1")){//会签节点
			tv_userIdTitle2.setVisibility(View.GONE);
			tv_userIdTitle1.setVisibility(View.VISIBLE);
			tv_userId.setVisibility(View.VISIBLE);
			sp_userId.setVisibility(View.GONE);
		}
	}
	
	private void initUserIdsSpinner(String[] names) {
		userIdAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
		userIdAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_userId.setAdapter(userIdAdapter);
		sp_userId.setSelection(0);
		sp_userId.setVisibility(View.VISIBLE);
		sp_userId.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position1, long id) {
				if(position1>0){
					// Spinner position p maps to list_nu index p-1, matching the placeholder in
					// slot 0.
					userId = list_nu.get(position1-1).UserId_id;
				}else{
					// Position 0 is either the "请选择责任人" placeholder, which leaves userId null and
					// blocks execution, or "无", which sets userId to "" so execution proceeds with
					// no next handler.
					if(userIdAdapter.getItem(position1).equals("无")){
						userId = "";
					}else{
						userId = null;
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	
	private void execActionResult(Message msg) {
		if(msg.what == MSG_WHAT_ExecAction){
			String str_msg = msg.obj.toString();
			LogUtil.i("ExecFlow*Activity执行活动结果", str_msg);
			if(str_msg.equals("timeout")){
				dismissPD();
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			}else if(Utility.isQuerySuccess(str_msg)){
				// An empty userId (the "无" choice) ends the flow right after execution; a null
				// userId (joint node) or a real id goes on to node creation.
				if(userId==null || !userId.equals("")){
					addNoteData();
				}else{
					dismissPD();
					Utility.confirmMessageBox2(this, "流程已执行", handler, MSG_WHAT_SetResult);
				}
			}else{
				dismissPD();
				Utility.messageBox(this, "执行失败,与服务器交互出现故障");
			}
		}
	}
	
	private void addNoteData() {
		if(jointFlag.equals("0")){
			// A normal node creates a single instance; its reply is handled by createNodeResult.
			FlowService.CreateNode(vN.flowId,nodeTypeId,userId,list_na.get(position).endStatus, handler, MSG_WHAT_CreateNodeData);
		}else if(jointFlag.equals("1") && userIds.length>0){
			// A joint node starts the sequential loop through startCreateNode, insertNodeResult
			// and doCycleCreateNode.
			handler.sendEmptyMessage(MSG_WHAT_StartCreateNode);
		}
	}
	
	private void startCreateNode(Message msg) {
		if(msg.what == MSG_WHAT_StartCreateNode){
			// Creates the instance for userIds[index]; the next one is requested only after this
			// reply succeeds, so at most one creation is in flight.
			FlowService.CreateNode(vN.flowId,nodeTypeId,userIds[index],list_na.get(position).endStatus, handler, MSG_WHAT_InsertNodeData);
		}
	}
	
	private void insertNodeResult(Message msg) {
		if(msg.what == MSG_WHAT_InsertNodeData){
			String str_msg = msg.obj.toString();
			LogUtil.i("ExecFlow*Activity创建会签节点实例结果", str_msg);
			if(str_msg.equals("timeout")){
				dismissPD();
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			}else if(Utility.isQuerySuccess(str_msg)){
				// On success moves to the next user; on timeout or failure the loop stops and the
				// remaining users get no instance.
				doCycleCreateNode();
			}else{
				dismissPD();
				Utility.messageBox(this, "创建节点失败");
			}
		}
	}
	
	private void createNodeResult(Message msg) {
		if(msg.what == MSG_WHAT_CreateNodeData){
			dismissPD();
			String str_msg = msg.obj.toString();
			LogUtil.i("ExecFlow*Activity创建会签节点实例结果", str_msg);
			if(str_msg.equals("timeout")){
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			}else if(Utility.isQuerySuccess(str_msg)){
				Utility.confirmMessageBox2(this, "流程已启动", handler, MSG_WHAT_SetResult);
			}else{
				Utility.messageBox(this, "创建节点失败");
			}
		}
	}
	
	private void doCycleCreateNode() {
		// With 3 users, index goes 0 to 1 to 2 with a request each, then reaches 3 > 2 and the
		// loop ends with the confirmation.
		index++;
		if(index > userIds.length-1){
			dismissPD();
			Utility.confirmMessageBox2(this, "流程已执行", handler, MSG_WHAT_SetResult);
		}else{
			handler.sendEmptyMessage(MSG_WHAT_StartCreateNode);
		}
	}
	
	private void setResult(Message msg) {
		// MSG_WHAT_SetResult is the code handed to confirmMessageBox2; when it reaches the handler
		// the screen closes.
		if(msg.what == MSG_WHAT_SetResult){
			finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a result code of 4 is treated as a picker answer; any other result, such as a
		// cancel, clears the previous joint selection.
		if(resultCode == 4){
			String[] User_IDs = data.getExtras().getStringArray("User_ID");
			userIds = (String[]) data.getExtras().getStringArray("userIds");
			String strUserIds = "";
			for (int i = 0; i < User_IDs.length; i++) {
				// A comma follows every name but the last, judged by userIds length, so the two
				// arrays are expected to be equally long: {"a","b","c"} gives "a,b,c".
				if(i<userIds.length-1){
					strUserIds += User_IDs[i]+",";
				}else{
					strUserIds += User_IDs[i];
				}
			}
			tv_userId.setText(strUserIds);
			LogUtil.e("会签节点选择的负责人",userIds.toString()+"");
		}else{
			userIds = null;
		}
	}
	
	private void dismissPD() {
		// Nulling pd makes a second call harmless, since several reply paths each dismiss the
		// dialog.
		if(pd != null){
			pd.dismiss();
			pd = null;
		}
	}
}
