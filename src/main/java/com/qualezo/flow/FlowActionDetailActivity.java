/*
 * Shows the action history of one flow. It reads a Flow or vNode from the intent, fills the header
 * fields, builds a flowId condition and asks Utility.querryForData for rows of v_flowaction while
 * a progress dialog is showing. The reply comes back on the handler, whose callback passes every
 * message to both initDataResult and setResult, and each of those acts only on its own what code.
 * On success the JSON rows are parsed into FlowAction objects, and buildLayout adds one inflated
 * row per action and then dismisses the dialog. On a timeout or a failed query the dialog is
 * dismissed and a message box is shown.
 */
package com.qualezo.flow;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.model.Flow;
import com.qualezo.model.FlowAction;
import com.qualezo.model.vNode;
import com.qualezo.tool.Globle;
import com.qualezo.tool.LogUtil;
import com.qualezo.tool.Utility;

import java.util.List;

public class FlowActionDetailActivity extends Activity {
  
	private TextView tv_documentId,tv_actionNum,tv_flowNo;
	private LinearLayout actionlist;
	private ProgressDialog pd;
	private String strCondition;
	
	//定义信息标识
    private int    MSG_WHAT_InitData  = 1;  
    private int    MSG_WHAT_setResult = 2;  
    
    /**
     * Each message goes to both handlers in turn; because the what codes 1 and 2 differ, at most
     * one of them acts on it.
     */
    private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			initDataResult(msg);
			setResult(msg);
			return true;
		}
	});
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_flowactiondetail);										// 加载布局页面
		//初始化控件
		tv_documentId = (TextView)findViewById(R.id.flowaction_documentId);
		tv_actionNum = (TextView)findViewById(R.id.flowaction_actionNum);
		tv_flowNo = (TextView)findViewById(R.id.flowaction_flowNo);
		actionlist = (LinearLayout)findViewById(R.id.flowaction_actionlist);
		//设置查询条件及内容
		Flow f = (Flow)getIntent().getSerializableExtra("Flow");				//获取传来的数据
		vNode vn = (vNode)getIntent().getSerializableExtra("Node");
		// The Flow extra takes precedence over the Node extra. Either one supplies the numbers
		// shown and the flow id for the condition, so an id of abc gives flowId = 'abc'.
		if(f != null){
			tv_flowNo.setText(f.flowNo);
			tv_documentId.setText(f.documentNo);
			strCondition = "flowId = '" + f.id + "'";
		}else if(vn != null){
			tv_flowNo.setText(vn.flowNo);
			tv_documentId.setText(vn.documentNo);
			strCondition = "flowId = '" + vn.flowId + "'";
		}else{
			// The confirm box receives the handler and MSG_WHAT_setResult; a message with that
			// code makes setResult finish the activity.
			Utility.confirmMessageBox2(this, "数据错误，查看失败", handler, MSG_WHAT_setResult);
		}
		// The dialog is shown before the query, and every result path in initDataResult and
		// buildLayout ends with dismissPd.
		pd = ProgressDialog.show(this,"","正在加载...");
		Utility.querryForData("v_flowaction", strCondition, handler, MSG_WHAT_InitData);
		//返回按钮
		findViewById(R.id.flowaction_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void setResult(Message msg) {
		if (msg.what == MSG_WHAT_setResult) {
			finish();
		}
	}
	
	/**
	 * 处理接收到的查询结果，解析JSON，给控件赋值
	 * 
	 * @param msg
	 *            handle返回的消息，其中带有服务返回的JSON串
	 */
	private void initDataResult(Message msg) {
		if (msg.what == MSG_WHAT_InitData) {
			String str_msg = msg.obj.toString();
			LogUtil.i("FlowActionDetailActivity加载数据", str_msg);
			// The literal "timeout" reply is checked before any JSON parsing.
			if(str_msg.equals("timeout")){
				dismissPd();
				Utility.messageBox(FlowActionDetailActivity.this,
				        "操作超时，请检查网络后重试。");
			}else if (Utility.isQuerySuccess(str_msg)) {
				List<FlowAction> list_flowaction = Globle.gson.fromJson(
						Utility.getQueryResultRowsStr(str_msg),
						new TypeToken<List<FlowAction>>() {
						}.getType());
				buildLayout(list_flowaction);
			} else {
				dismissPd();
				Utility.messageBox(FlowActionDetailActivity.this, "查询失败,与服务器交互出现故障");
			}
		}
	}

	private void buildLayout(List<FlowAction> list) {
		tv_actionNum.setText("活动记录：" + list.size() + "条");	
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);							// 设置画面布局参数
		LayoutParams iv_params = new LayoutParams(LayoutParams.MATCH_PARENT,1);
		iv_params.topMargin = 5;
		// Walks the list from its last element to its first, so rows appear in reverse of the
		// server order; with three actions, index 2 is added first. Each row is followed by a
		// 1-pixel-high split image with a top margin of 5.
		for(int i = list.size() - 1;i > -1;i--){
			View view = LayoutInflater.from(this).inflate(R.layout.layout_flowactioncontent, null);
			TextView tv_userId = (TextView)view.findViewById(R.id.layout_fa_userId);
			TextView tv_actionType = (TextView)view.findViewById(R.id.layout_fa_actionType);
			TextView tv_time = (TextView)view.findViewById(R.id.layout_fa_time);
			TextView tv_note = (TextView)view.findViewById(R.id.layout_fa_note);
			
			tv_userId.setText(list.get(i).User_ID);
			tv_actionType.setText(list.get(i).actionName);
			tv_time.setText(Utility.separateDateString(list.get(i).actionTime));
			tv_note.setText("附加信息：" + list.get(i).note);
			
			ImageView iv = new ImageView(this);
			iv.setBackgroundResource(R.drawable.split);
			
			actionlist.addView(view,params);
			actionlist.addView(iv, iv_params);
		}
		dismissPd();
	}
	
	/**
	 * Setting pd to null makes a second call do nothing.
	 */
	private void dismissPd(){
		if(pd != null){
			pd.dismiss();
			pd = null;
		}
	}
}
