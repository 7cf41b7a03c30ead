/*
 * Shows one application record read-only. onCreate inflates the layout and binds eleven TextViews,
 * then fills them from the Apply object that the starting Intent carries under the key "Apply";
 * the back view just finishes the activity. A time field whose string is exactly 14 characters
 * long is passed through Utility.separateDateString before display; any other value, null
 * included, is shown unchanged.
 */
package com.qualezo.yidongbangong;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.qualezo.R;
import com.qualezo.model.Apply;
import com.qualezo.tool.Utility;

/********************************************************************************************************************************
 * 类说明：申请的展示信息，其中包括申请编号，申请主题，申请类型，开始和截止时间，申请时间，申请内容，评论，申请者ID，批准者ID以及申请状态。 
 *       点击返回退出申请详情的展示。
 *******************************************************************************************************************************/
public class ApplyContentActivity extends Activity {
	
	/**
	 * Each of these is bound once in initView, shows one field of the Apply, and is written only
	 * in setData.
	 */
	private TextView tv_applyID;
	private TextView tv_topic;
	private TextView tv_applyType;
	private TextView tv_startTime;
	private TextView tv_endTime;
	private TextView tv_applyTime;
	private TextView tv_applyContent;
	private TextView tv_comment;
	private TextView tv_applyUserID;
	private TextView tv_approveUserID;
	private TextView tv_applyStatus;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_applycontent);
		
		// initView must run before setData, because setData writes straight into the fields that
		// initView assigns.
		initView();   //初始化布局文件
		setData();    //设置数据
		
		findViewById(R.id.applycontent_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//点返回关闭当前界面
				ApplyContentActivity.this.finish();
			}
		});
	}
	
	private void initView(){
		tv_applyID = (TextView)findViewById(R.id.applycontent_applyid);
		tv_topic = (TextView)findViewById(R.id.applycontent_topic);
		tv_applyType = (TextView)findViewById(R.id.applycontent_applytype);
		tv_startTime = (TextView)findViewById(R.id.applycontent_starttime);
		tv_endTime = (TextView)findViewById(R.id.applycontent_endtime);
		tv_applyTime = (TextView)findViewById(R.id.applycontent_applytime);
		tv_applyContent = (TextView)findViewById(R.id.applycontent_applycontent);
		tv_comment = (TextView)findViewById(R.id.applycontent_comment);
		tv_applyUserID = (TextView)findViewById(R.id.applycontent_applyuserid);
		tv_approveUserID = (TextView)findViewById(R.id.applycontent_approveuserid);
		tv_applyStatus = (TextView)findViewById(R.id.applycontent_applystatus);
	}
	
	private void setData(){
		//将传递过来的Serializable数据强制转化为Apply类
		Apply apply = (Apply)getIntent().getSerializableExtra("Apply");
		
		tv_applyID.setText(apply.ApplyID);
		tv_topic.setText(apply.Topic);
		tv_applyType.setText(apply.ApplyType);
		String applytime = apply.ApplyTime;
		// The same 14-character rule is used for the start and end times below; a value of any
		// other length is shown exactly as stored.
		if (applytime != null && applytime.length() == 14 ){
			tv_applyTime.setText(Utility.separateDateString(applytime));
		}else{
			tv_applyTime.setText(applytime);
		}
		tv_applyContent.setText(apply.ApplyContent);
		tv_comment.setText(apply.Comment);
		tv_applyUserID.setText(apply.Apply_UserID);
		tv_approveUserID.setText(apply.Approve_UserID);
		tv_applyStatus.setText(apply.ApplyStarus);
		String starttime = apply.StartTime ;
		String endtime = apply.EndTime;
		//14位的日期字符串经格式化后显示在TextView上，其余原样显示
		if(starttime != null && starttime.length() == 14){
			tv_startTime.setText(Utility.separateDateString(starttime));
		}else{
			tv_startTime.setText(starttime);
		}
		if(endtime != null && endtime.length() == 14){
			tv_endTime.setText(Utility.separateDateString(endtime));
		}else{
			tv_endTime.setText(endtime);
		}
	}
	
}
