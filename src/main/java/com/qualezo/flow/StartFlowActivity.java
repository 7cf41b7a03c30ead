/*
 * Lets the current user pick a flow type their role may start, shows that type's steps, and then
 * starts it through a chain of asynchronous service calls. Every call replies to one shared
 * Handler with its own what code. The callback hands each message to all result methods, and each
 * one acts only on its own code before firing the next call. The chain runs: find start node,
 * create flow, get start status, check whether the node is joint, then create one node (or one per
 * chosen user), look up the current user's node and open its edit screen by class name. Fields
 * such as flowTypeID, nodeTypeId, flowId and nodeStatusId carry results between steps, so the
 * steps only work in this order, and the single progress dialog pd is reused across them.
 */
package com.qualezo.flow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.model.NodeUser;
import com.qualezo.model.RoleStartFlow;
import com.qualezo.model.vFlowType;
import com.qualezo.model.vNode;
import com.qualezo.tool.FlowService;
import com.qualezo.tool.FlowStepFormUtil;
import com.qualezo.tool.Globle;
import com.qualezo.tool.LogUtil;
import com.qualezo.tool.Utility;
import com.qualezo.view.MySpinner;

import java.util.ArrayList;
import java.util.List;

public class StartFlowActivity extends Activity {
	
	private Spinner sp_flowType;
	
	private ProgressDialog pd;
	
	/**
	 * Flow types the role may start, in spinner order; spinner position p maps to index p-1
	 * because position 0 is the prompt.
	 */
	private List<RoleStartFlow> list_ft = new ArrayList<RoleStartFlow>();
	/**
	 * Users of a joint node; the indexes from the selection dialog point into this list.
	 */
	private List<NodeUser> list_nu = new ArrayList<NodeUser>();
	
	private String flowTypeID;
	private String flowId;
	private String nodeTypeId;
	private String nodeStatusId;
	private String jointFlag ;
	/**
	 * Stays null until a selection message arrives, then holds one user id per picked entry; the
	 * node-creation loop walks it with index.
	 */
	private String []userIds;
	/**
	 * These what codes must stay distinct, because every result method tests msg.what against its
	 * own code.
	 */
	private int MSG_WHAT_CreateFlow = 1;
	private int MSG_WHAT_CreateNode = 2;
	private int MSG_WHAT_FindStartNode = 3;

	private int MSG_WHAT_SetResult = 4;
	private int MSG_WHAT_GetFlowStartStatus = 5;
	private int MSG_WHAT_InitFlowType = 6;
	private int MSG_WHAT_IsNodeJoint = 7;
	private int MSG_WHAT_QueryNodeUser = 8;
	private int MSG_WHAT_GETUSERIDS = 9;
	private int MSG_WHAT_StartCreateNode = 10;
	private int MSG_WHAT_InsertNodeData = 11;
	private int MSG_WHAT_QueryNode = 12;
	private int MSG_WHAT_IntentEdit = 13;
	private int MSG_WHAT_InitFlowSteps = 14;
	/**
	 * Position in userIds of the node being created in the joint loop; reset to 0 before each
	 * loop.
	 */
	private int index = 0;
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Each method returns early on other codes, so at most one of them reacts to a given
			// message and their order here has no effect.
			findStartNodeResult(msg);
			createFlowResult(msg);
			createNodeResult(msg);
			setResult(msg);
			getStartStatusResult(msg);
			initFlowTypeResult(msg);
			isNodeJointResult(msg);
			queryNodeUserResult(msg);
			getSelectUserIds(msg);
			startCreateNode(msg);
			insertNodeResult(msg);
			intentEdit(msg);
			queryNodeResult(msg);
			initFlowStepsResult(msg);
			return true;
		}
	});
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_flow_startflow);
		
		sp_flowType = (Spinner) findViewById(R.id.startflow_flowtype);
		
		sp_flowType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Position 0 is the prompt, so only real choices load steps; position 2, for
				// example, reads list_ft.get(1).
				if ( sp_flowType.getSelectedItemPosition() > 0 ) {
					initFlowSteps(list_ft.get( sp_flowType.getSelectedItemPosition()-1).id);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
		
		// Fills the spinner asynchronously through initFlowTypeResult; until then the spinner has
		// no flow entries.
		initFlowType();
		
	}

	
	private void initFlowType() {
		pd = ProgressDialog.show(this, "", "正在加载...");
		LogUtil.e("角色Id", Globle.curUser.RoleID_id+"");
		FlowService.getRoleStartFlow(Globle.curUser.RoleID_id, handler, MSG_WHAT_InitFlowType);
	}
	
	private void initFlowSteps(String flowTypeId) {
		pd = ProgressDialog.show(this, "", "正在加载...");
		// Selects the v_flowtype rows of the chosen type; the reply arrives as
		// MSG_WHAT_InitFlowSteps.
		String strCondition = "id = '" + flowTypeId + "'";
		Utility.querryForData("v_flowtype", strCondition, handler, MSG_WHAT_InitFlowSteps);
	}
	
	public void sf_back(View v) {
		finish();
	}
	
	public void sf_startflow(View v) {
        // Uses the same position-minus-one mapping; the placeholder leaves flowTypeID null, which
        // blocks startFlow.
        if ( sp_flowType.getSelectedItemPosition() > 0 ) {
        	flowTypeID = list_ft.get( sp_flowType.getSelectedItemPosition()-1).id;
        } else {
        	flowTypeID = null;
        }
        if ( flowTypeID == null ) {
			Utility.messageBox(this, "请选择要发起的流程");
		} else {
			startFlow();
		}
	}
	
	/**
	 * 构造显示流程步骤信息的表格
	 */
    private void buildFlowStepsLayout(List<vFlowType> list) {
		
		TableLayout cLayout = (TableLayout) findViewById(R.id.startflow_flowstep_contentlayout);
		// Clearing first makes picking another flow type replace the table rather than add to it.
		cLayout.removeAllViews();
		
		// Index 0 is the action column, 1 the status column and 2 the joint column.
		List<Float> list_eachColumnWidth = FlowStepFormUtil.getEachColumnMaxWidth(list);
		
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		// Caps the action column at half the width left after the joint column and a 60 px margin;
		// with a 720 px screen and a 100 px joint column the limit is (720-100-60)/2 = 280, so a
		// 350 px action column becomes 280.
		if ( (int) Math.ceil(list_eachColumnWidth.get(0)) > ( screenWidth - (int) Math.ceil(list_eachColumnWidth.get(2)) - 60 )/2 ) {
			list_eachColumnWidth.set(0, (float) ((screenWidth - (int) Math.ceil(list_eachColumnWidth.get(2)) - 60)/2) );
		}
		// Applies the same cap to the status column.
		if ( (int) Math.ceil(list_eachColumnWidth.get(1)) > ( screenWidth - (int) Math.ceil(list_eachColumnWidth.get(2)) - 60 )/2 ) {
			list_eachColumnWidth.set(1, (float) ((screenWidth - (int) Math.ceil(list_eachColumnWidth.get(2)) - 60)/2) );
		}
		
		// The code pairs roles.get(i) with nodeTypes[i] by index, so the two lists are read in the
		// same order.
		int nodeTypes[] = FlowStepFormUtil.getSortedNodeTypes(list);
		List<String> roles = FlowStepFormUtil.getNodeRoles(list);
		for(int i=0; i<nodeTypes.length; i++) {
			View mView = LayoutInflater.from(this).inflate(R.layout.layout_flowstep_show, null);
			cLayout.addView(mView);
			
			TextView nodeAndrole = (TextView) mView.findViewById(R.id.startflow_flowstep_nodeAndrole);
			TextView actionTitle = (TextView) mView.findViewById(R.id.startflow_flowstep_actionTitle);
			TextView statusTitle = (TextView) mView.findViewById(R.id.startflow_flowstep_statusTitle);
			
			// The header row may span the screen minus 20 px.
			nodeAndrole.setMaxWidth(screenWidth-20);
			actionTitle.setWidth( (int) Math.ceil(list_eachColumnWidth.get(0)) );
			statusTitle.setWidth((int) Math.ceil(list_eachColumnWidth.get(1)) );
			
			// Each node type gets a header view and an inner table with one row per action of that
			// type.
			List<vFlowType> list_action = FlowStepFormUtil.getNodeAction(nodeTypes[i], list);
			
			TableLayout itemLayout = (TableLayout) mView.findViewById(R.id.flowstep_show_itemLayout);
			for(int j=0; j<list_action.size(); j++) {
				View iView = LayoutInflater.from(this).inflate(R.layout.layout_flowstep_show_item, null);
				itemLayout.addView(iView);
				
				TextView tv_action = (TextView) iView.findViewById(R.id.flowstep_show_action);
				TextView tv_status = (TextView) iView.findViewById(R.id.flowstep_show_status);
				TextView tv_joint = (TextView) iView.findViewById(R.id.flowstep_show_joint);
				
				tv_action.setWidth((int) Math.ceil(list_eachColumnWidth.get(0)) );
				tv_status.setWidth((int) Math.ceil(list_eachColumnWidth.get(1)) );
				tv_joint.setWidth((int) Math.ceil(list_eachColumnWidth.get(2)) );
				
				// The header is set on every action row, so it ends up showing the node name of
				// the last action; a node type with no actions keeps the layout's text.
				nodeAndrole.setText((nodeTypes[i]+"、")+list_action.get(j).nodeName+"("+roles.get(i)+")");
				tv_action.setText(list_action.get(j).actionName);
				tv_status.setText(list_action.get(j).startStatusName+"->"+list_action.get(j).endStatusName);
			
				// "0" shows 否 (no); any other Joint value shows 是 (yes).
				if (list_action.get(j).Joint.equals("0") ){
					tv_joint.setText("否");
				} else {
					tv_joint.setText("是");
				}
			}
		}
	}
	
	private void initFlowStepsResult(Message msg){
		if (msg.what == MSG_WHAT_InitFlowSteps) {
			// Dismissed at once, since this reply starts no further call.
			dismissPD();
			LogUtil.i("流程步骤", msg.obj.toString());
			String str_msg = msg.obj.toString();
			
			// The service reports a network timeout as the literal string "timeout".
			if (str_msg.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(str_msg)) {
				List<vFlowType> list = Globle.gson.fromJson(Utility.getQueryResultRowsStr(str_msg), new TypeToken<List<vFlowType>>() {}.getType());
				buildFlowStepsLayout(list);
			} else {
				Utility.messageBox(this, "加载失败,与服务器交互出现故障");
			}
		}
	}
	
	/**
	 * The bundle's "userIds" list holds positions in list_nu, turned into UserId_id values;
	 * positions [0, 2] give the ids of the first and third node users.
	 */
	private void getSelectUserIds(Message msg){
		if(msg.what == MSG_WHAT_GETUSERIDS){
			Bundle data = msg.getData();
			ArrayList<Integer> list = data.getIntegerArrayList("userIds"); 
			userIds = new String[list.size()];
			for(int i=0;i<list.size();i++){
				userIds[i]=list_nu.get(list.get(i)).UserId_id;
				LogUtil.e("选择的负责人", userIds[i]);
			}
		}
	}
	
	private void initFlowTypeResult(Message msg){
		if(msg.what == MSG_WHAT_InitFlowType){
			dismissPD();
			String str_msg = msg.obj.toString();
			LogUtil.i("FlowTypeListActivity加载流程类型", str_msg);
			if (str_msg.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else {
				if (Utility.isQuerySuccess(str_msg)) {
					
					list_ft = Globle.gson.fromJson(Utility.getQueryResultRowsStr(str_msg), new TypeToken<List<RoleStartFlow>>() {}.getType());
					
					// One slot larger than list_ft, because slot 0 holds the prompt text.
					String[] str = new String[list_ft.size()+1];
					str[0] = "请选择流程类型";
					for (int i=0; i<list_ft.size(); i++) {
						str[i+1] = list_ft.get(i).flowName;
					}
					Utility.initSpinner(this, sp_flowType, null, str);
					
				} else {
					Utility.messageBox(this, "加载失败,与服务器交互出现故障");
				}
			}
		}
	}

	/**
	 * Starts the chain; the dialog stays up until a step fails or the chain ends.
	 */
	private void startFlow() {
		pd = ProgressDialog.show(this, "", "正在发起...");
		FlowService.findStartNode(flowTypeID, handler, MSG_WHAT_FindStartNode);
	}
	
	private void findStartNodeResult(Message msg) {
		if (msg.what == MSG_WHAT_FindStartNode) {
			String str_msg = msg.obj.toString();
			LogUtil.i("StartFlowActivity查找流程起始节点", str_msg);
			if (str_msg.equals("timeout")) {
				dismissPD();
				Utility.messageBox(this, "操作超时，查询失败,请检查网络后重试。");
			} else {
				if (Utility.isQuerySuccess(str_msg)) {
					// Start node type, later used by IsNodeJoint, CreateNode and the v_nodeUser
					// query.
					nodeTypeId = Utility.getQueryResultData(str_msg);
					// Creates the flow record owned by the current user.
					FlowService.CreateFlow(flowTypeID, Globle.curUser.id, handler, MSG_WHAT_CreateFlow);
				} else {
					dismissPD();
					// On failure, the result data itself is shown as the message.
					String message = Utility.getQueryResultData(str_msg);
					Utility.messageBox(this, message);
				}
			}
		}
	}
	
	private void createFlowResult(Message msg) {
		if (msg.what == MSG_WHAT_CreateFlow) {
			String str_msg = msg.obj.toString();
			LogUtil.i("StartFlowActivity创建流程执行记录", str_msg);
			if (str_msg.equals("timeout")) {
				dismissPD();
				Utility.messageBox(this, "操作超时，流程创建失败,请检查网络后重试。");
			} else {
				if (Utility.isQuerySuccess(str_msg)) {
					// Flow instance id, used for node creation and for the later v_node lookup.
					flowId = Utility.getQueryResultData(str_msg);
					FlowService.getFlowStartStatus_id(flowTypeID, handler, MSG_WHAT_GetFlowStartStatus);
				} else {
					dismissPD();
					Utility.messageBox(this, "流程创建失败,与服务器交互出现故障");
				}
			}
		}
	}
	
	private void getStartStatusResult(Message msg) {
		if (msg.what == MSG_WHAT_GetFlowStartStatus) {
			String str_msg = msg.obj.toString();
			LogUtil.i("StartFlowActivity查找流程开始状态", str_msg);
			if (str_msg.equals("timeout")) {
				dismissPD();
				Utility.messageBox(this, "操作超时，查找流程开始状态,请检查网络后重试。");
			} else {
				if (Utility.isQuerySuccess(str_msg)) {
					// Start status given to every node created for this flow.
					nodeStatusId = Utility.getQueryResultData(str_msg);
					FlowService.IsNodeJoint(nodeTypeId, handler, MSG_WHAT_IsNodeJoint);
				} else {
					dismissPD();
					Utility.messageBox(this, "查找流程开始状态失败,与服务器交互出现故障");
				}
			}
		}
	}
	
	private void isNodeJointResult(Message msg) {
		if(msg.what == MSG_WHAT_IsNodeJoint){
			String str_msg = msg.obj.toString();
			LogUtil.i("ExecFlow*Activity是否为会签节点", str_msg);
			if (str_msg.equals("timeout")) {
				dismissPD();
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else {
				if (Utility.isQuerySuccess(str_msg)) {
					jointFlag = Utility.getQueryResultData(str_msg);
					// "0" creates a single node for the current user; "1" loads the node's users
					// so the starter can choose executors.
					if (jointFlag.equals("0") ){
					FlowService.CreateNode(flowId, nodeTypeId, Globle.curUser.id, nodeStatusId, handler, MSG_WHAT_CreateNode);
					}else if (jointFlag.equals("1") ){
						String strCondition = "id = '"+ nodeTypeId +"'";
				        // Selects the v_nodeUser rows for the start node type.
				        Utility.querryForData("v_nodeUser", strCondition, handler, MSG_WHAT_QueryNodeUser);
					}
				} else {
					dismissPD();
					Utility.messageBox(this, "查询失败,与服务器交互出现故障");
				}
			}
		}
		
	}
	
	private void queryNodeUserResult(Message msg){
		if (msg.what == MSG_WHAT_QueryNodeUser) {
			// Dismissed here because the next step waits on the user's choice.
			dismissPD();
			String str_msg = msg.obj.toString();
			LogUtil.i("ExecFlow*Activity节点负责人列表", str_msg);
			if (str_msg.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else {
				if (Utility.isQuerySuccess(str_msg)) {
					list_nu = Globle.gson.fromJson(Utility.getQueryResultRowsStr(str_msg), new TypeToken<List<NodeUser>>() {}.getType());
					String []userIdChoices = new String[list_nu.size()];
					for(int i=0;i<list_nu.size();i++){
						// The dialog shows User_ID, while the selection maps back by index to
						// UserId_id.
						userIdChoices[i]=list_nu.get(i).User_ID;
					}
					jointNodeSelectUser(userIdChoices);
				} else {
					Utility.messageBox(this, "查询失败,与服务器交互出现故障");
				}
			}
		}
		
	}
	
	/**
	 * 弹出会签节点执行人选择对话框
	 */
	private void jointNodeSelectUser(String []userIdChoices){
		
		View view = LayoutInflater.from(this).inflate(R.layout.layout_select_userids, null);
		MySpinner mSpinner = (MySpinner) view.findViewById(R.id.button);
		// Giving MySpinner this handler is how the chosen positions reach getSelectUserIds.
		mSpinner.setHandler(handler);
		mSpinner.initContent(userIdChoices);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);  
		builder.setTitle("选择执行人");
		builder.setView(view);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() { 
			  public void onClick(DialogInterface dialog, int which) {
				// Null means no selection message arrived; confirming that box finishes the
				// activity through MSG_WHAT_SetResult. An empty array does neither branch.
				if(userIds == null){
					 Utility.confirmMessageBox2(StartFlowActivity.this, "流程发起失败，未选择执行人", handler, MSG_WHAT_SetResult);
				}else if (userIds.length>0){
					pd = ProgressDialog.show(StartFlowActivity.this, "", "正在创建节点实例...");
					// Reset so node creation starts from the first chosen user.
					index = 0;
					handler.sendEmptyMessage(MSG_WHAT_StartCreateNode);
					
				}
			  }
		  });  
		builder.setNegativeButton("取消", null);
		builder.show();
	}
	
	private void startCreateNode(Message msg){
		if(msg.what == MSG_WHAT_StartCreateNode){
			// Creates a node for userIds[index]; the reply comes as MSG_WHAT_InsertNodeData, whose
			// success calls doCycleCreateNode.
			FlowService.CreateNode(flowId, nodeTypeId, userIds[index], nodeStatusId, handler, MSG_WHAT_InsertNodeData);
		}
	}
	
	/**
	 * Creates nodes one at a time, sending the next request only after the previous one succeeds;
	 * with three ids, index goes 0, 1, 2, and at 3 the loop ends and the edit prompt appears. A
	 * failure stops the loop, so later users get no node.
	 */
	private void doCycleCreateNode(){
		index++;
		if(index<=userIds.length-1){
			handler.sendEmptyMessage(MSG_WHAT_StartCreateNode);
		}else{
			dismissPD();
			Utility.confirmMessageBox2(this, "流程已启动,确定即进入编辑界面", handler,MSG_WHAT_IntentEdit);
		}
	}
	
	private void insertNodeResult(Message msg){
		if (msg.what ==  MSG_WHAT_InsertNodeData) {
			String str_msg = msg.obj.toString();
			LogUtil.i("ExecFlow*Activity创建会签节点实例结果", str_msg);
			if (str_msg.equals("timeout")) {
				dismissPD();
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else {
				if (Utility.isQuerySuccess(str_msg)) {
					doCycleCreateNode();
				} else {
					dismissPD();
					Utility.messageBox(this, "创建节点失败");
				}
			}
		}
	}

	private void createNodeResult(Message msg) {
		if (msg.what == MSG_WHAT_CreateNode) {
			// Ends the single-node path; both outcomes stop here.
			dismissPD();
			String str_msg = msg.obj.toString();
			LogUtil.i("StartFlowActivity创建节点执行记录", str_msg);
			if (str_msg.equals("timeout")) {
				Utility.messageBox(this, "节点创建失败,操作超时，请检查网络后重试。");
			} else {
				if (Utility.isQuerySuccess(str_msg)) {
					// Confirming posts MSG_WHAT_IntentEdit, which looks up the node to edit.
					Utility.confirmMessageBox2(this, "流程已发起,确定即进入编辑界面", handler, MSG_WHAT_IntentEdit);
				} else {
					Utility.messageBox(this, "节点创建失败,与服务器交互出现故障");
				}
			}
		}
	}
	
	private void intentEdit(Message msg) {
		if (msg.what == MSG_WHAT_IntentEdit) {
			pd = ProgressDialog.show(this, "", "正在检查编辑界面路径...");
			// Selects the v_node rows of this flow assigned to the current user.
			String strCondition = "flowId = '"+ flowId +"' and userId = '" + Globle.curUser.id + "'";
	        Utility.querryForData("v_node", strCondition, handler, MSG_WHAT_QueryNode);
		}
	}
	
	private void queryNodeResult(Message msg) {
		if (msg.what == MSG_WHAT_QueryNode) {
			String str_msg = msg.obj.toString();
			LogUtil.i("StartFlowActivity进入编辑界面", str_msg);
			if (str_msg.equals("timeout")) {
				dismissPD();
				Utility.confirmMessageBox2(this, "进入编辑界面失败,操作超时，请检查网络后重试。", handler, MSG_WHAT_SetResult);
			} else {
				if (Utility.isQuerySuccess(str_msg)) {
					List<vNode> list_node = Globle.gson.fromJson(Utility.getQueryResultRowsStr(str_msg), new TypeToken<List<vNode>>() {}.getType());
					// Exactly one row is required; zero or several rows count as failure.
					if (list_node.size() == 1) {
						execIntent( list_node.get(0) );
					} else {
						dismissPD();
						Utility.confirmMessageBox2(this, "进入编辑界面失败,检索不到相应节点记录", handler, MSG_WHAT_SetResult);
					}
				} else {
					dismissPD();
					Utility.confirmMessageBox2(this, "进入编辑界面失败,与服务器交互出现故障", handler, MSG_WHAT_SetResult);
				}
			}
		}
	}
	
	private void execIntent(vNode vn){
		dismissPD();
		String packageName = this.getPackageName();
		// termUrl names an activity class under the app package plus ".flow."; a blank value
		// cannot be resolved, so the user is told and the screen closes.
		if ( vn.termUrl == null || vn.termUrl.trim().equals("") ) {
			Utility.confirmMessageBox2(this, "进入编辑界面失败,本流程为设置手机客户端的模块路径", handler, MSG_WHAT_SetResult);
		} else {
			Class<?> screenClass;
			try {
				// Builds the class name as packageName + ".flow." + termUrl.
				screenClass = Class.forName(packageName + ".flow." + vn.termUrl);
				Intent i = new Intent();
				Bundle mBundle = new Bundle();
				// The whole vNode goes to the editor as the serializable extra "Node".
				mBundle.putSerializable("Node", vn);
				i.putExtras(mBundle);
				i.setClass(this, screenClass);
                i.putExtra("requestCode", 3);
                startActivityForResult(i, 3);
                // Finishing right after the launch keeps back navigation from the editor from
                // returning here.
                finish();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				Utility.confirmMessageBox2(this, "进入编辑界面失败,找不到模块路径对应的界面", handler, MSG_WHAT_SetResult);
			}
		}
	}
	
	private void setResult(Message msg) {
		// Every confirm box that ends a failed or finished start posts this code to close the
		// screen.
		if( msg.what == MSG_WHAT_SetResult ) {
			finish();
		}
	}
	
	/**
	 * Clearing pd makes repeated calls harmless and leaves the field free for the next step's
	 * dialog.
	 */
	private void dismissPD() {
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
	}
	
}
