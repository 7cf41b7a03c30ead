/*
 * Shows one task passed in through the Intent and, when the caller allows it, lets the user cancel
 * it. Cancelling is a chain driven by myHandler: a confirm dialog, then an update of the task row,
 * then an inserted notice to the performer, then a final dialog that closes the screen. Each step
 * is started only from the handler branch for the previous step's reply, so the steps always run
 * in that order. The pd field holds whichever progress dialog is showing between steps.
 */
package com.qualezo.yidongbangong;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.qualezo.R;
import com.qualezo.activity.BaseActivity;
import com.qualezo.model.Notice;
import com.qualezo.model.Task;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TaskContentActivity extends BaseActivity implements OnClickListener {

	private TextView tv_topic, tv_startTime, tv_endTime, tv_releaseTime,tv_taskContent,tv_result,tv_taskStatus,tv_finishTime;
	private TextView tv_releaseUserID,tv_performUserID;
	private Button iv_cancel;
	private String str_id;
	private String str_createTime;
	private int requestCode;
	/**
	 * Message codes that tell the handler which reply it has received; each of the four must stay
	 * distinct, since every branch checks only msg.what.
	 */
	private int MSG_WHAT_CancelTask = 1;
	private int MSG_WHAT_SetResult = 2;
	private int MSG_WHAT_ConfirmTask = 3;
	private int MSG_WHAT_InserNotice = 4;
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_taskcontent);
		initView();
		setData();
	}

	/**
	 * 获得控件，设置监听器
	 */
	private void initView() {
		tv_topic = (TextView) findViewById(R.id.taskcontent_topic);
		tv_startTime = (TextView) findViewById(R.id.taskcontent_starttime);
		tv_endTime = (TextView) findViewById(R.id.taskcontent_endtime);
		tv_releaseTime = (TextView) findViewById(R.id.taskcontent_releasetime);
		tv_taskContent = (TextView) findViewById(R.id.taskcontent_taskcontent);
		tv_result = (TextView) findViewById(R.id.taskcontent_result);
		tv_taskStatus = (TextView) findViewById(R.id.taskcontent_taskstatus);
		tv_finishTime = (TextView) findViewById(R.id.taskcontent_finishtime);
		tv_releaseUserID = (TextView) findViewById(R.id.taskcontent_releaseuserid);
		tv_performUserID = (TextView) findViewById(R.id.taskcontent_performuserid);

		iv_cancel = (Button) findViewById(R.id.taskcontent_cancel);

		findViewById(R.id.taskcontent_back).setOnClickListener(this);
		iv_cancel.setOnClickListener(this);

	}

	/**
	 * 接收数据，并设置控件内容
	 */
	private void setData() {
		// requestCode defaults to -1 when absent, which never enables the cancel button; it is
		// also sent back as the result code.
		requestCode = this.getIntent().getIntExtra("requestCode", -1);
		Task t = (Task) this.getIntent().getSerializableExtra("Task");
		str_id = t.id;
		str_createTime = t.CreateTime;
		
		tv_topic.setText(t.Topic);
		tv_taskContent.setText(t.TaskContent);
		tv_taskStatus.setText(t.TaskStatus);
		String starttime = t.StartTime;
		String endtime = t.EndTime;
		String finishtime = t.FinishTime;
		String releasetime = t.ReleaseTime;
		
		// Only values of exactly 14 characters go through separateDateString for display; any
		// other length is shown as it is.
		if (starttime.length() != 14) {
			tv_startTime.setText(starttime);
		} else {
			tv_startTime.setText(Utility.separateDateString(starttime));
		}
		if (endtime.length() != 14) {
			tv_endTime.setText(endtime);
		} else {
			tv_endTime.setText(Utility.separateDateString(endtime));
		}
		if (finishtime.length() != 14) {
			tv_finishTime.setText(finishtime);
		} else {
			tv_finishTime.setText(Utility.separateDateString(finishtime));
		}
		if (releasetime.length() != 14) {
			tv_releaseTime.setText(releasetime);
		} else {
			tv_releaseTime.setText(Utility.separateDateString(releasetime));
		}
		tv_releaseUserID.setText(t.ReleaseUserID);
		tv_result.setText(t.Result);
		tv_performUserID.setText(t.PerformUserID);
		
		
		// The cancel button is shown only when the caller used request code 3 and the operation
		// array grants this operation.
		if (requestCode == 3) {
			String[] operateArray = this.getIntent().getStringArrayExtra("OperateArray");
			if (getOperateAuthority("撤销任务", operateArray)) {
				iv_cancel.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.taskcontent_back:
			finish();
			break;
		case R.id.taskcontent_cancel:
			// The dialog replies through myHandler with what set to MSG_WHAT_ConfirmTask, which
			// confirmCancel then reads.
			Utility.confirmMessageBox(TaskContentActivity.this, "确定要取消该任务吗", myHandler, MSG_WHAT_ConfirmTask);
			break;
		}
	}

	/**
	 * 当按下确定时，执行取消该任务
	 */
	private void confirmCancel(final Message msg) {
		if (msg.what == MSG_WHAT_ConfirmTask) {
			// Only the reply text "Ok" starts the cancel; any other reply does nothing.
			if (msg.obj.toString().equals("Ok")) {
				todo_cancel();
			}
		}
	}

	/**
	 * 执行取消任务操作
	 */
	private void todo_cancel() {
		pd = ProgressDialog.show(TaskContentActivity.this, "", "正在取消该任务");
		// The task is rebuilt from the on-screen text, so displayed dates are turned back with
		// combineDateString before they are sent.
		Task t = new Task();
		t.id = str_id;
		t.Topic = tv_topic.getText().toString();
		t.StartTime = Utility.combineDateString(tv_startTime.getText().toString());
		t.EndTime = Utility.combineDateString(tv_endTime.getText().toString());
		t.ReleaseTime = Utility.combineDateString(tv_releaseTime.getText().toString());
		t.TaskContent = tv_taskContent.getText().toString();
		t.Result = tv_result.getText().toString();
		// FinishTime and UpdateTime carry the text of a SQL DATE_FORMAT(NOW()) expression instead
		// of a time formatted on the device.
		t.TaskStatus = "撤销";
		t.FinishTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		t.ReleaseUserID = tv_releaseUserID.getText().toString();
		t.PerformUserID = tv_performUserID.getText().toString();
		t.Corp_ID = Globle.curUser.Corp_ID;
		t.CreateTime = str_createTime;
		t.UpdateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		t.UpdaterID = Globle.curUser.User_ID;
		
		String strData = Globle.gson.toJson(t);
		// The reply arrives in myHandler as MSG_WHAT_CancelTask and is handled by cancelTask.
		Utility.updateForData("a_task", strData, this.myHandler, MSG_WHAT_CancelTask);
	}

	/**
	 * 取消任务后，再发布一条通知。
	 */
	@SuppressLint("SimpleDateFormat")
	private void insertNotice() {
		pd = ProgressDialog.show(TaskContentActivity.this, "", "正在发布通知...");
		Notice n = null;
		Date date = new Date(System.currentTimeMillis());// 获得当前时间
		// The expiry is three days ahead: 3 × 24 × 60 × 60 × 1000 = 259,200,000 milliseconds added
		// to now.
		Date date1 = new Date(System.currentTimeMillis() + (long) 3 * 24 * 60
				* 60 * 1000);
		// Both times use the same 14-digit pattern as the task dates that setData splits for
		// display.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String str_releasetime = dateFormat.format(date);
		String str_expireTime = dateFormat.format(date1);
		
		n = new Notice();
		n.Topic = "任务通知";
		n.NoticeType = "系统通知";
		n.Content = tv_releaseUserID.getText().toString()+"取消了主题为"+tv_topic.getText().toString()+"的任务，请尽快查阅。";
		n.ReleaseTime = str_releasetime;
		n.ExpireTime = str_expireTime;
		n.ReleaseUserID = "系统";
		n.ReadLevel = "个别";
		// The notice goes only to the task's performer.
		n.AcceptUserIDS = tv_performUserID.getText().toString();
		n.NoticeStatus = "发布";
		n.Corp_ID = Globle.curUser.Corp_ID;
		n.CreateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		n.UpdateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		n.UpdaterID = Globle.curUser.User_ID;
		
		String str_data = Globle.gson.toJson(n);
		// The reply comes back as MSG_WHAT_InserNotice and is handled by insertNoticeResult.
		Utility.createIdInsertForData("a_notice", str_data, this.myHandler, MSG_WHAT_InserNotice);
	}
	
	/**
	 * 处理取消任务的结果
	 * @param msg
	 */
	private void cancelTask(final Message msg){
		if (msg.what == MSG_WHAT_CancelTask) {
			String str_msg = msg.obj.toString();

			// A "timeout" reply is checked before isQuerySuccess, so it gets its own message; a
			// notice is sent only after a successful update.
			if (str_msg.equals("timeout")) {
				Utility.messageBox(TaskContentActivity.this, "操作超时，请检查网络后重试。");
			}else if (Utility.isQuerySuccess(str_msg)) {
				insertNotice();
			}else {
				Utility.messageBox(TaskContentActivity.this, "取消任务失败！与服务器交互出现故障");
			}
		}
	}
	
	/**
	 * 处理发送任务通知的结果
	 * @param msg
	 */
	private void insertNoticeResult(final Message msg){
		if (msg.what == MSG_WHAT_InserNotice) {
			String str_msg = msg.obj.toString();

			if (str_msg.equals("timeout")) {
				Utility.messageBox(TaskContentActivity.this, "操作超时，请检查网络后重试。");
			}else if (Utility.isQuerySuccess(str_msg)) {
				// The success dialog replies with MSG_WHAT_SetResult, which closes the screen.
				Utility.confirmMessageBox(TaskContentActivity.this, "取消任务成功。", myHandler, MSG_WHAT_SetResult);
			}else {
				// At this point the task is already cancelled, so only the notice step is reported
				// as failed.
				Utility.messageBox(TaskContentActivity.this, "取消任务成功，发布任务通知失败！与服务器交互出现故障");
			}
		}
	}
	
	/**
	 * 取消成功后设置返回结果并关闭界面
	 * @param msg
	 */
	private void setResult(final Message msg){
		// msg.obj is not read here, so any reply from the success dialog closes the screen.
		if (msg.what == MSG_WHAT_SetResult) {
			// requestCode is passed as the result code, so a caller that opened this with code 3
			// gets 3 back.
			setResult(requestCode);
			finish();

		}
	}
	
	
	
	@SuppressLint("HandlerLeak") final Handler myHandler = new Handler(){
		public void handleMessage(final Message msg){
			if (pd != null) { 
				pd.dismiss();
				pd = null;
			} 
			
			//提示结果
			confirmCancel(msg);//确定取消时提示对话框的确定键
			cancelTask(msg);//取消任务
			insertNoticeResult(msg);//发布取消后的任务通知
			setResult(msg);//取消成功，返回上一个界面
		}
	};

}
