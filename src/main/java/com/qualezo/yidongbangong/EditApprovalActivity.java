/*
 * Shows one application record passed in as a serialized Apply extra, lets the approver choose 批准
 * or 驳回 and type a comment, then writes the decision back and notifies the applicant. onCreate
 * wires the views, copies the Apply fields into string fields and fills the status spinner. The
 * save click checks the choice and opens a confirmation box that replies through handler with what
 * 1. handler then runs submitData, which sends an update (reply what 2) and a notice insert (reply
 * what 4). A successful update opens a second box whose reply (what 3) closes the screen with
 * requestCode as the result code.
 */
package com.qualezo.yidongbangong;

import android.app.Activity;
import android.app.ProgressDialog;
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

import com.qualezo.R;
import com.qualezo.adpter.MaxLengthWatcher;
import com.qualezo.model.Apply;
import com.qualezo.model.Notice;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EditApprovalActivity extends Activity implements View.OnClickListener{

	private TextView tv_applyID,tv_topic,tv_applyType,tv_startTime,tv_endTime;
   	private TextView tv_applyTime,tv_applyContent,tv_applyUserID;
   	private Spinner sp_applyStatus;
   	private EditText et_comment;
   	
   	/**
   	 * Returned unchanged as the result code both on back and after a successful save.
   	 */
   	private int requestCode;
   	/**
   	 * Copies of the incoming Apply's fields, kept so submitData can rebuild the whole record;
   	 * str_status and str_comment are the only values the user changes.
   	 */
   	private String id,str_applyid,str_topic,str_applytype,str_starttime,str_endtime;
   	private String str_applytime,str_applyContent,str_applyuserid,str_approveuserid,str_createTime;
   	private String str_status,str_comment;
   	private ProgressDialog pd;
   	
   	private ArrayAdapter<String> adapter;
   	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_editapproval);
		initView();
		initData();
		initSpinner();
	}
	
	private void initView(){
		tv_applyID = (TextView)findViewById(R.id.editapproval_applyid);
		tv_topic = (TextView)findViewById(R.id.editapproval_topic);
		tv_applyType = (TextView)findViewById(R.id.editapproval_applytype);
		tv_startTime = (TextView)findViewById(R.id.editapproval_starttime);
		tv_endTime = (TextView)findViewById(R.id.editapproval_endtime);
		tv_applyTime = (TextView)findViewById(R.id.editapproval_applytime);
		tv_applyContent = (TextView)findViewById(R.id.editapproval_applycontent);
		tv_applyUserID = (TextView)findViewById(R.id.editapproval_applyuserid);
		sp_applyStatus = (Spinner)findViewById(R.id.editapproval_applystatus);
		et_comment = (EditText)findViewById(R.id.editapproval_comment);
		et_comment.addTextChangedListener(new MaxLengthWatcher(this, 200, et_comment));
		
		findViewById(R.id.editapproval_back).setOnClickListener(this);
		findViewById(R.id.editapproval_save).setOnClickListener(this);
	}
	
	private void initData(){
		Apply apply = (Apply)getIntent().getSerializableExtra("Apply");
		requestCode = getIntent().getExtras().getInt("requestCode");
		id = apply.id;
		str_applyid = apply.ApplyID;
		str_topic = apply.Topic;
		str_applytype = apply.ApplyType;
		str_starttime = apply.StartTime;
		str_endtime = apply.EndTime;
		str_applytime = apply.ApplyTime;
		str_applyContent = apply.ApplyContent;
		str_applyuserid = apply.Apply_UserID;
		str_approveuserid = apply.Approve_UserID;
		str_createTime = apply.CreateTime;
		
		tv_applyID.setText(str_applyid);
		tv_topic.setText(str_topic);
		tv_applyType.setText(str_applytype);
		tv_applyContent.setText(str_applyContent);
		tv_applyUserID.setText(str_applyuserid);
		
		// A time is formatted only when it is exactly 14 characters, the length the yyyyMMddHHmmss
		// pattern in submitData produces; any other value leaves the view with its layout text.
		if(str_starttime != null && str_starttime.length() == 14){
			tv_startTime.setText(Utility.separateDateString(str_starttime));
		}
		
		if(str_endtime != null && str_endtime.length() == 14){
			tv_endTime.setText(Utility.separateDateString(str_endtime));
		}
		
		if(str_applytime != null && str_applytime.length() == 14){
			tv_applyTime.setText(Utility.separateDateString(str_applytime));
		}
	}
	
	private void initSpinner(){
		// Index 0 is a prompt, not a status; onClick refuses to save while it is chosen, and the
		// chosen text itself, not its position, becomes ApplyStarus.
		String list[] = {"请选择批复状态", "批准", "驳回"};
	    adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    sp_applyStatus.setAdapter(adapter);
	    sp_applyStatus.setSelection(0);
	    sp_applyStatus.setVisibility(View.VISIBLE);
	    sp_applyStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				str_status = adapter.getItem(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
	    });
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.editapproval_back:
			setResult(requestCode);
			finish();
			break;
			
		case R.id.editapproval_save:
			Utility.checkLoadStatus(this);
			if(str_status.equals("请选择批复状态")){
				Utility.messageBox(this, "请选择批复状态");
			}else{
				// The comment is trimmed and passed through Utility.ReplaceString before the
				// check; an empty result only changes the confirmation wording and does not block
				// submission.
				str_comment=Utility.ReplaceString(et_comment.getText().toString().trim());
				if(str_comment.equals("")){
					// Both confirmations reply with what 1, and handler goes on only when the
					// reply text is "Ok".
					Utility.confirmMessageBox(this, "批复意见还未填写，确定要提交申请批复？", handler, 1);
				}else{
					Utility.confirmMessageBox(this, "提交申请批复？", handler, 1);
				}
			}
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * 提交批复信息并发送通知
	 */
	private void submitData(){
		// Rebuilds the full record from the saved fields instead of reusing the incoming Apply,
		// adding status, comment, company, updater and update time.
		Apply apply = new Apply();
		apply.id = id;
		apply.ApplyID = str_applyid;
		apply.Topic = str_topic;
		apply.ApplyType = str_applytype;
		apply.StartTime = str_starttime;
		apply.EndTime = str_endtime;
		apply.ApplyTime = str_applytime;
		apply.ApplyContent = str_applyContent;
		apply.Comment = str_comment;
		apply.Apply_UserID = str_applyuserid;
		apply.Approve_UserID = str_approveuserid;
		apply.ApplyStarus = str_status;
		apply.Corp_ID = Globle.curUser.Corp_ID;
		apply.CreateTime = str_createTime;
		// UpdateTime carries the text of a SQL DATE_FORMAT(NOW()) expression rather than a time
		// computed on the device.
		apply.UpdateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		apply.UpdaterID = Globle.curUser.User_ID;
		
		String strData = Globle.gson.toJson(apply);
		// The update reply arrives in handler as what 2; the notice insert below is sent straight
		// after, without waiting for that reply.
		Utility.updateForData("a_apply", strData, handler, 2);
		
		Date date = new Date(System.currentTimeMillis());
		// 3*24*60*60*1000 = 259,200,000 ms, which fits in an int, so the notice expires three days
		// after its release time.
		Date date1 = new Date(System.currentTimeMillis()+3*24*60*60*1000);
		// This is the same 14-character layout that initData expects for time strings.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		String str_releasetime = df.format(date);
		String str_expireTime = df.format(date1);
		
		Notice notice = new Notice();
		notice.Topic = "申请批复通知";
		notice.NoticeType = "系统通知";
		notice.Content = Globle.curUser.Name+"批复了主题为"+str_topic+"的申请，请尽快查阅。";
		notice.ReleaseTime = str_releasetime;
		notice.ExpireTime = str_expireTime;
		notice.ReleaseUserID = "系统";
		notice.ReadLevel = "个别";
		// The notice is addressed only to the applicant.
		notice.AcceptUserIDS = str_applyuserid;
		notice.NoticeStatus = "发布";
		notice.Corp_ID = Globle.curUser.Corp_ID;
		notice.CreateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		notice.UpdateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		notice.UpdaterID = Globle.curUser.User_ID;
		
		String str_data = Globle.gson.toJson(notice);
		Utility.createIdInsertForData("a_notice", str_data, handler, 4);
	}
	
	/**
	 * Dispatches on msg.what: 1 is the confirmation result, 4 the notice insert result and 3 the
	 * closed success box; anything else, in practice the what 2 update reply, ends the progress
	 * dialog and reports the outcome.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			if(msg.what == 1){
				if(msg.obj.toString().equals("Ok")){
					pd = ProgressDialog.show(EditApprovalActivity.this, "", "正在上传...");
					submitData();
				}
			}else if(msg.what == 4){
				// A failed notice only shows a message; the approval update is handled on its own
				// branch and is not undone.
				if(!Utility.isQuerySuccess(msg.obj.toString())){
					Utility.messageBox(EditApprovalActivity.this, "通知发送失败");
				}
			}else if(msg.what == 3){
				setResult(requestCode);
				finish();
			}else{
				// Only this branch dismisses the progress dialog opened on what 1.
				if(pd!=null){
					pd.dismiss();
					pd = null;
				}
				
				String str_msg=msg.obj.toString();
				if(str_msg.equals("timeout")){
					Utility.messageBox(EditApprovalActivity.this, "操作超时，请检查网络后重试。");
				}else if(Utility.isQuerySuccess(str_msg)){
					// Success is shown in another confirmation box that replies with what 3, which
					// closes the screen.
					Utility.confirmMessageBox2(EditApprovalActivity.this ,"批复成功！", handler, 3);
				}else{
					Utility.messageBox(EditApprovalActivity.this, "与服务器交互出现故障");
				}
			}
			
		};
	};
}
