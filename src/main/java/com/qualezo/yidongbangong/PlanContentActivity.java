/*
 * Shows one plan passed in through the launching Intent and, when the launch code is 2, lets the
 * user edit its record text and status and upload the change. Saving builds a Plan from the
 * on-screen values, sends it as JSON to the "a_plan" update with reply code 1, and waits for
 * myHandler. On a successful update, the handler deletes "a_notice" rows whose Content contains
 * the plan ID, with reply code 3. A success there shows a confirmation wired to code 2, and the
 * handler's code 2 branch returns the launch code as the result and closes the screen.
 */
package com.qualezo.yidongbangong;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.qualezo.R;
import com.qualezo.adpter.MaxLengthWatcher;
import com.qualezo.model.Plan;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

public class PlanContentActivity extends Activity implements View.OnClickListener {

	private TextView tv_planID;
	private TextView tv_topic;
	private TextView tv_planType;
	private TextView tv_startTime;
	private TextView tv_endTime;
	private TextView tv_planContent;
	private TextView tv_record;
	private TextView tv_planUserID;
	private TextView tv_planreviewUserID;
	private TextView tv_planStatus;
	private TextView tv_alarmTime;
	private EditText et_record;
	private Spinner sp_planStatus;
	/**
	 * Set only by the spinner listener, so it stays null until a spinner item has been selected.
	 */
	private String str_planStatus;
	private Button iv_save;
	private Button iv_back;
	
	private ArrayAdapter<String> adapter;
	
	private ProgressDialog pd;
	private String[] planStatuses=new String[]{"未完成","完成"};
	
	/**
	 * Copied from the incoming Plan only in edit mode, so an update sent from read-only mode
	 * carries a null id.
	 */
	private String id;
	/**
	 * Holds the "requestCode" extra this screen was launched with; it is reused as the result code
	 * when the screen closes.
	 */
	private int resultCode;

	/**
	 * Reply code for the notice deletion; it must differ from 1 (plan update) and 2 (close),
	 * because all replies share one handler.
	 */
	private int MSG_WHAT_DELETENOTICE=3;
	

	@SuppressLint("HandlerLeak")
	final Handler myHandler=new Handler(){
		public void handleMessage(Message msg) {
			// Every reply closes the progress dialog, so it is cleared before the code is routed.
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
			// Each message is passed through all three branches in turn, and the value of what
			// picks the one that acts.
			setResult(msg);
			deleteNoticeResult(msg);
			if(msg.what == 1)
			{
				String str_msg = msg.obj.toString();
				if(str_msg.equals("timeout")){
					Utility.messageBox(PlanContentActivity.this,"操作超时，请检查网络");
				}else{
					if(Utility.isQuerySuccess(str_msg)){
						//根据计划ID删除提醒 ->删除提醒
						String condition1 = "Content like '%" + tv_planID.getText().toString() +"%'"+ " and Corp_ID = '" + Globle.curUser.Corp_ID +"'";
						Utility.deletesForData("a_notice",condition1,myHandler,MSG_WHAT_DELETENOTICE);
						
					}else{
						Utility.messageBox(PlanContentActivity.this, "上传失败！与服务器交互出现故障");
					}
				}
			}
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This window feature must be requested before setContentView is called.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_plancontent);
		initView();
		// setData writes into the views that initView looks up, so initView has to run first.
		setData();
		
	}

	private void initView() {
		tv_planID = (TextView) findViewById(R.id.plancontent_planid);
		tv_topic = (TextView) findViewById(R.id.plancontent_topic);
		tv_planType = (TextView) findViewById(R.id.plancontent_plantype);
		tv_startTime = (TextView) findViewById(R.id.plancontent_starttime);
		tv_endTime = (TextView) findViewById(R.id.plancontent_endtime);
		tv_alarmTime = (TextView) findViewById(R.id.plancontent_alarmtime);
		tv_planContent = (TextView) findViewById(R.id.plancontent_plancontent);
		tv_record = (TextView) findViewById(R.id.plancontent_record);
		tv_planUserID = (TextView) findViewById(R.id.plancontent_planuserid);
		tv_planreviewUserID = (TextView) findViewById(R.id.plancontent_planreviewuserid);
		tv_planStatus = (TextView) findViewById(R.id.plancontent_planstatus);

		et_record = (EditText) findViewById(R.id.plancontent_editrecord);
		// Attaches MaxLengthWatcher to the record field with a limit argument of 500.
		et_record.addTextChangedListener(new MaxLengthWatcher(this, 500, et_record));
		sp_planStatus = (Spinner) findViewById(R.id.plancontent_sp_planstatus);

		iv_save = (Button) findViewById(R.id.plancontent_save);
		iv_back = (Button) findViewById(R.id.plancontent_back);

		iv_save.setOnClickListener(this);
		iv_back.setOnClickListener(this);
	}

	private void initSpinner() {
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, planStatuses);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_planStatus.setAdapter(adapter);
		// Position 0 is the first entry of planStatuses.
		sp_planStatus.setSelection(0);
		sp_planStatus.setVisibility(View.VISIBLE);
		sp_planStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				str_planStatus = adapter.getItem(position);

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	private void setData() {
		// getExtras() is read directly here, so the Intent must carry extras with "requestCode"
		// and a serialized "Plan".
		resultCode=getIntent().getExtras().getInt("requestCode");
		Plan p = (Plan)getIntent().getSerializableExtra("Plan");
		tv_planID.setText(p.PlanID);
		tv_topic.setText(p.Topic);
		tv_planType.setText(p.PlanType);
		tv_planContent.setText(p.PlanContent);
		tv_record.setText(p.Record);
		tv_planUserID.setText(p.Plan_UserID);
		tv_planreviewUserID.setText(p.PlanReviewUserID);
		tv_planStatus.setText(p.PlanStatus);
		
		
		String startTime = p.StartTime;
		String endTime = p.EndTime;
		String alarmTime = p.AlarmTime;
		
		// 分隔14位时间字符串
		if(startTime!=null && startTime.length()==14){
			tv_startTime.setText(Utility.separateDateString(startTime));
		}else{
			tv_startTime.setText(startTime);
		}
		
		if(endTime!=null && endTime.length()==14){
			tv_endTime.setText(Utility.separateDateString(endTime));
		}else{
			tv_endTime.setText(endTime);
		}
		
		if(alarmTime!=null && alarmTime.length()==14){
			tv_alarmTime.setText(Utility.separateDateString(alarmTime));
		}else{
			tv_alarmTime.setText(alarmTime);
		}

		// In edit mode the read-only record and status views are swapped for the editable field
		// and spinner, and the save button is shown.
		if(resultCode==2)//可编辑的
		{
			tv_record.setVisibility(View.GONE);
			et_record.setVisibility(View.VISIBLE);
			et_record.setText(p.Record);
			tv_planStatus.setVisibility(View.GONE);
			sp_planStatus.setVisibility(View.VISIBLE);
			iv_save.setVisibility(View.VISIBLE);
			id = p.id;
			initSpinner();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.plancontent_save:
			// The dialog is cancelable, and it is dismissed by whichever reply reaches myHandler
			// first.
			pd = ProgressDialog.show(PlanContentActivity.this, "", "正在上传……");
			pd.setCancelable(true);
			submitData();
			break;
			
		case R.id.plancontent_back:
			finish();
			break;
			
		default:
			break;
		}
	}

	// 上传服务器
	private void submitData() {
		Plan p = new Plan();
		p.id = id;
		p.PlanID= tv_planID.getText().toString();
		p.Topic= tv_topic.getText().toString();
		p.PlanType= tv_planType.getText().toString();
		// Reads the dates back from the on-screen text, so they depend on what setData displayed,
		// such as a separated 14-character value.
		p.StartTime = Utility.combineDateString(tv_startTime.getText().toString());
		p.EndTime = Utility.combineDateString(tv_endTime.getText().toString());
		p.PlanContent = tv_planContent.getText().toString();
		// The record is passed through Utility.ReplaceString before it is sent, unlike the other
		// text fields.
		p.Record= Utility.ReplaceString(et_record.getText().toString());
		p.AlarmTime = Utility.combineDateString(tv_alarmTime.getText().toString());
		p.Plan_UserID = tv_planUserID.getText().toString();
		p.PlanReviewUserID = tv_planreviewUserID.getText().toString();
		p.PlanStatus = str_planStatus;
		p.Corp_ID = Globle.curUser.Corp_ID;
		// A SQL expression is sent as the value text rather than a formatted time.
		p.UpdateTime ="DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		p.UpdaterID = Globle.curUser.User_ID;
		String strData = Globle.gson.toJson(p);
		// The reply arrives on myHandler with what = 1.
		Utility.updateForData("a_plan",strData,myHandler,1);
	}
	
	/**
	 * 根据计划ID删除提醒 ->删除通知
	 */
	private void deleteNoticeResult(Message msg){
        if(msg.what == MSG_WHAT_DELETENOTICE){
        	String str_msg = msg.obj.toString();
			if(str_msg.equals("timeout")){
				Utility.messageBox(this,"操作超时，请检查网络");
			}else{
				if(Utility.isQuerySuccess(str_msg)){
					// myHandler and code 2 are passed to the confirmation, and the handler's
					// setResult branch handles code 2.
					Utility.confirmMessageBox2(this, "上传成功", myHandler, 2);
				}else{
					Utility.messageBox(this, "提交计划成功，删除提醒失败！与服务器交互出现故障");
				}
			}
        }
	}
	
	private void setResult(Message msg){
		// The result code is the same value as the launch code that was read in setData.
		if(msg.what == 2){
			setResult(resultCode);
			finish();
		}
	}
}
