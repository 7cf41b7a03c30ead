/*
 * Lets the current user write a new work log or edit an existing one, then save or submit it to
 * the remote a_workLog table through Utility calls whose replies come back as Messages on
 * myHandler. onCreate fills the form with today's date, or with the WorkLog passed in edit mode,
 * and then asks for the user's operation list. The handler passes every message to each helper
 * method, and each helper acts only on its own what code. Save and submit share one chain:
 * validate the input, check for a log on the same date (new logs only), confirm, insert or update,
 * then report the result. str_logstatus is set on the click and labels both the record and the
 * result text.
 */
package com.qualezo.yidongbangong;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.activity.BaseActivity;
import com.qualezo.adpter.MaxLengthWatcher;
import com.qualezo.model.WorkLog;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class NewWorkLogActivity extends BaseActivity implements View.OnClickListener{
	private EditText et_topic;//主题
	private EditText et_date;//日期
	private EditText et_content;//日志内容
	private Button btn_back;
	private Button btn_save;
	private Button btn_submit;
	private Button btn_search;
	private ProgressDialog pd;
	private String str_logstatus;//日志状态
	private String id;
	private String str_logid;
	private String str_createTime;
	/**
	 * Holds the "requestCode" extra. The value 3 means edit mode; any other value, including the
	 * default 0, means a new log.
	 */
	private int resultCode;
	/**
	 * Message codes that route handler replies. Each helper compares msg.what with one of these,
	 * so the values must stay distinct.
	 */
	private int MSG_WHAT_Save = 1;//确认保存
	private int MSG_WHAT_Submit = 2;//确认提交
	private int MSG_WHAT_SubmitResult = 3;//提交日志
	private int MSG_WHAT_SetResult = 4;//日志提交结果弹窗
	private int MSG_WHAT_Search = 5;//选项选择
	private int MSG_WHAT_Check = 6;//查看当前日志是否有提交过
	private int MSG_WHAT_SelectDate = 7;//选择时间
	private int MSG_WHAT_QueryOperateList = 8;
	private int MSG_WHAT_InitFailed = 9;//操作权限初始化失败时候的消息
	/**
	 * Stays null until the operation-list query succeeds. It is checked for the subordinate-log
	 * permission and forwarded to WorkLogManagerActivity.
	 */
	private String[] operateArray = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_newworklog);
		initView();
		initTime();
		initData();
		// This dialog stays open until the first message reaches myHandler, which closes it.
		pd = ProgressDialog.show(NewWorkLogActivity.this, "", "加载界面操作权限...");
		queryOperateList(myHandler, MSG_WHAT_QueryOperateList);		
	}
	
	private void initView(){
		btn_back = (Button)findViewById(R.id.newworklog_back);
		btn_save = (Button)findViewById(R.id.newworklog_save);
		btn_submit = (Button)findViewById(R.id.newworklog_submit);
		btn_search = (Button)findViewById(R.id.newworklog_search);
		et_topic = (EditText)findViewById(R.id.newworklog_topic);
		et_date = (EditText)findViewById(R.id.newworklog_date);
		et_content = (EditText)findViewById(R.id.newworklog_content);
		btn_back.setOnClickListener(this);
		btn_save.setOnClickListener(this);
		btn_submit.setOnClickListener(this);
		btn_search.setOnClickListener(this);
		et_date.setOnClickListener(this);
		et_topic.addTextChangedListener(new MaxLengthWatcher(NewWorkLogActivity.this, 200, et_topic));
		et_content.addTextChangedListener(new MaxLengthWatcher(NewWorkLogActivity.this, 500, et_content));
	}
	
	private void initData(){
		resultCode = getIntent().getIntExtra("requestCode", 0);	
		// In edit mode the passed WorkLog fills the form, and its id, LogID and CreateTime are
		// kept for updateWorkLog. initData runs after initTime, so the log's own date replaces
		// today's.
		if (resultCode==3) {
			WorkLog wl = (WorkLog) getIntent().getSerializableExtra("WorkLog");
			id = wl.id;
			str_logid = wl.LogID;
			et_topic.setText(wl.Topic);
			et_date.setText(Utility.separateDate(wl.LogDate));
			et_content.setText(wl.Content);
			str_createTime = wl.CreateTime;
		}		
	}
	
	final Handler myHandler = new Handler(){
		public void handleMessage(Message msg){
			// Every reply closes any open dialog before dispatch. Because this runs first, a
			// dialog opened later in the same pass, such as one from submitWorkLog, stays visible.
			if(pd!=null){
				pd.dismiss();
				pd = null;
			}
			// All helpers see every message, but only the one whose code matches msg.what does
			// anything.
			confirmSave(msg);
			confirmSubmit(msg);
			submitResult(msg);
			setRsult(msg);
			intentClass(msg);
			checkResult(msg);
			selectChanceDate(msg);
			getOperateResult(msg);
			initFailed(msg);
		}
	};
	
	private void getOperateResult(Message msg) {
		if(msg.what == MSG_WHAT_QueryOperateList){
			String str_msg = msg.obj.toString();
			// A timeout or a failed query shows a dialog, and its reply code MSG_WHAT_InitFailed
			// makes initFailed close the activity.
			if(str_msg.equals("timeout")){
				dismissPD();
				Utility.confirmMessageBox2(NewWorkLogActivity.this, "操作超时，请检查网络后重试。", myHandler, MSG_WHAT_InitFailed);
			}else{
				if(Utility.isQuerySuccess(str_msg)){
					operateArray = parserOperateList(str_msg);
				}
				else{
					dismissPD();
					Utility.confirmMessageBox2(NewWorkLogActivity.this, "加载失败，与服务器交互出现故障", myHandler, MSG_WHAT_InitFailed);
				}
			}
		}
	}
	private void initFailed(Message msg) {
		if(msg.what == MSG_WHAT_InitFailed){
			this.finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.newworklog_back:
			finish();
			break;
		case R.id.newworklog_search:
			// With the subordinate-log permission the user picks own or subordinate logs, and
			// intentClass handles the choice. Otherwise the own-log manager opens directly.
			if(getOperateAuthority("下属日志", operateArray)){
				Utility.selectMessageBox(NewWorkLogActivity.this, new String[]{"本人日志","下属日志"}, myHandler, MSG_WHAT_Search);	
			}else{
				Bundle bundle = new Bundle();
				bundle.putStringArray("OperateArray", operateArray);
				openActivity(WorkLogManagerActivity.class, -1, bundle);
			}
			break;
		case R.id.newworklog_save:
			// The status is set before validation because checkResult, getdata and submitResult
			// read it later.
			str_logstatus = "新建";
			if (checkInput()) {
				// Edit mode skips the same-day duplicate check, since the log already exists.
				if (resultCode==3) {
					Utility.confirmMessageBox(NewWorkLogActivity.this, "确定保存日志吗？", myHandler, MSG_WHAT_Save);	
				} else {
					checkWorkLog();
				}
			}
			break;
		case R.id.newworklog_submit:
			str_logstatus = "提交";
			if (checkInput()) {
				if (resultCode==3) {
					Utility.confirmMessageBox(NewWorkLogActivity.this, "确定提交日志吗？", myHandler, MSG_WHAT_Submit);	
				} else {
					checkWorkLog();
				}
			}
			break;
		case R.id.newworklog_date:
				// There is no break here, but the fall-through only reaches default, which just
				// breaks.
				Utility.selectDate("", NewWorkLogActivity.this, myHandler, MSG_WHAT_SelectDate);
		default:
			break;
		}
	}
	/**
	 * 判断输入是否为空
	 * @return
	 */
	private boolean checkInput(){
		boolean flag = false;
		// Fields are checked in order (topic, date, content), and only the first empty one is
		// reported.
		if (et_topic.getText().toString().trim().equals("")) {
			Utility.messageBox(NewWorkLogActivity.this, "请填写主题");		
		} else if(et_date.getText().toString().trim().equals("")){
			Utility.messageBox(NewWorkLogActivity.this, "请选择日期");
		} else if(et_content.getText().toString().trim().equals("")){
			Utility.messageBox(NewWorkLogActivity.this, "请填写日志内容后再保存");
		} else {
			flag = true;
		}
		return flag;
	}
	/**
	 * 默认是当天的时间
	 */
	private void initTime(){
		Date date =new Date(System.currentTimeMillis());//获取当前时间 
		 // Gives a year-month-day string joined by hyphens, the same form the date field expects
		 // from the picker.
		 SimpleDateFormat dateFormat =new SimpleDateFormat("yyyy-MM-dd"); 
		String str_date = dateFormat.format(date);//或缺指定时间格式时间字符串
		et_date.setText(str_date);
	}

	
	/**
	 * 日期选择完成
	 * @param msg
	 */
	private void selectChanceDate(Message msg) {
		if(msg.what==MSG_WHAT_SelectDate){
			// The picked date is passed through the same separateDate conversion that initData
			// uses on a stored LogDate.
			String str_date = Utility.separateDate(msg.obj.toString());
			et_date.setText(str_date);
		}
	}
	
	/**
	 * 获取client端录入的数据
	 * @return
	 */
	private WorkLog getdata(){
		// The three time fields get the text of a MySQL DATE_FORMAT(NOW(),...) expression instead
		// of a time taken on the device.
		Utility.checkLoadStatus(NewWorkLogActivity.this);
		WorkLog wl = new WorkLog();
		wl.Topic = Utility.ReplaceString(et_topic.getText().toString().trim());
		wl.Content = Utility.ReplaceString(et_content.getText().toString().trim());
		wl.LogDate = Utility.combineDateString(et_date.getText().toString().trim());
		wl.LogUserID = Globle.curUser.User_ID;//当前用户ID
		wl.Superviser = Globle.curUser.Superviser;//该用户的领导
		wl.LogStatus = str_logstatus;//日志状态
		wl.SubmitTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";//提交时间
		wl.Corp_ID = Globle.curUser.Corp_ID;//当前用户Corp_ID
		wl.CreateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";//创建时间
		wl.UpdateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";//更新时间
		wl.UpdaterID = Globle.curUser.User_ID;//当前用户ID
		return wl;
	}
	
	/**
	 * 插入一条工作日志
	 */
	private void submitWorkLog(){
		pd = ProgressDialog.show(NewWorkLogActivity.this, "", "正在上传...");
		pd.setCancelable(true);	
		WorkLog wl = getdata();
		String str_data = Globle.gson.toJson(wl);
		Utility.createIdInsertForData("a_workLog", str_data, myHandler, MSG_WHAT_SubmitResult);
	}
	
	/**
	 * 更新一条工作日志
	 */
	private void updateWorkLog(){
		pd = ProgressDialog.show(NewWorkLogActivity.this, "", "正在上传...");
		pd.setCancelable(true);	
		WorkLog wl = getdata();
		// Starts from fresh form data, then restores the stored id, LogID and original CreateTime,
		// so an edit keeps the log's identity and creation time.
		wl.id = id;
		wl.LogID = str_logid;
		wl.LogStatus = str_logstatus;
		wl.SubmitTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";//提交时间
		wl.CreateTime = str_createTime;

		String str_data = Globle.gson.toJson(wl);
		Utility.updateForData("a_workLog", str_data, myHandler, MSG_WHAT_SubmitResult);
	}
	
	/**
	 * 查询工作日志是否存在
	 */
	private void checkWorkLog(){
		pd = ProgressDialog.show(NewWorkLogActivity.this, "", "正在检查是否提交过日志...");
		// Matches this user's logs in the same Corp_ID whose LogDate contains the combined date
		// string, through LIKE '%...%'.
		String condition = "LogUserID ='"+Globle.curUser.User_ID+"' ";
		condition+="and LogDate like '%"+Utility.combineDateString(et_date.getText().toString().trim())+"%' ";
		condition+="and Corp_ID = '"+Globle.curUser.Corp_ID+"'";
		Utility.querryForData("a_workLog", condition, myHandler, MSG_WHAT_Check);
	}
	
	/**
	 * 查询工作日志返回结果
	 * @param msg
	 */
	private void checkResult(Message msg){
		if(msg.what==MSG_WHAT_Check){
			String resp = msg.obj.toString();
			if(Utility.isQuerySuccess(resp)){				
				// 按照data属性获取查询行数据rows
				String rowstr = Utility.getQueryResultRowsStr(resp);
				// json字符串转JsonArray对象，再创建到list对象中，并设置到查询结果的List中
				Type listType = new TypeToken<List<WorkLog>>() {}
				.getType();
				List<WorkLog> list_worklog = Globle.gson.fromJson(rowstr,listType);
				// Any matching row blocks a new log for that date. With no rows, the confirmation
				// text follows str_logstatus.
				if (list_worklog.size()>0) {
					Utility.messageBox(NewWorkLogActivity.this, "当天的日志已经提交过了，如需编辑修改，请查询当天日志。");	
				} else {
					if (str_logstatus.equals("提交")) {
						Utility.confirmMessageBox(NewWorkLogActivity.this, "确定提交日志吗？", myHandler, MSG_WHAT_Submit);	
					} else {
						Utility.confirmMessageBox(NewWorkLogActivity.this, "确定保存日志吗？", myHandler, MSG_WHAT_Save);	
					}
				}
			}else{
				// When the check query itself fails, the flow still goes on to confirmation
				// instead of stopping.
				if (str_logstatus.equals("提交")) {
					Utility.confirmMessageBox(NewWorkLogActivity.this, "确定提交日志吗？", myHandler, MSG_WHAT_Submit);	
				} else {
					Utility.confirmMessageBox(NewWorkLogActivity.this, "确定保存日志吗？", myHandler, MSG_WHAT_Save);	
				}				
			}
		}
	}
	
	/**
	 * 确认保存工作日志
	 * @param msg
	 */
	private void confirmSave(Message msg){
		// Runs only when the confirmation dialog replies "Ok". Save and submit take the same
		// insert-or-update path and differ only in str_logstatus.
		if(msg.what==MSG_WHAT_Save && msg.obj.toString().equals("Ok")){
			if (resultCode==3) {
				updateWorkLog();
			} else {
				submitWorkLog();
			}
		}
	}
	
	/**
	 * 确定提交工作日志
	 * @param msg
	 */
	private void confirmSubmit(Message msg){
		if(msg.what==MSG_WHAT_Submit && msg.obj.toString().equals("Ok")){
			if (resultCode==3) {
				updateWorkLog();
			} else {
				submitWorkLog();
			}
		}
	}
	
	/**
	 * 日志提交完成
	 * @param msg
	 */
	private void submitResult(Message msg){
		if(msg.what==MSG_WHAT_SubmitResult){
			String str_msg = msg.obj.toString();
			if(str_msg.equals("timeout")){
				Utility.messageBox(NewWorkLogActivity.this, "操作超时，请检查网络后重试。");	
			}else{
				if(Utility.isQuerySuccess(str_msg)){
					// The message reads, for example, "提交日志成功" after a submit. Its confirmation
					// reply MSG_WHAT_SetResult triggers setRsult.
					Utility.confirmMessageBox(NewWorkLogActivity.this, str_logstatus+"日志成功", myHandler, MSG_WHAT_SetResult);
				}
				else{
					// A failure keeps the form filled, so the user can try again.
					Utility.messageBox(NewWorkLogActivity.this, str_logstatus+"日志失败！与服务器交互出现故障");	
				}
			}
		}
	}
	
	/**
	 * 保存按钮确定完后的操作
	 * @param msg
	 */
	private void setRsult(Message msg){
		if(msg.what==MSG_WHAT_SetResult){
			// Clears the form, including the date. Edit mode then closes the activity, while
			// new-log mode stays open for another entry.
			et_topic.setText("");
			et_content.setText("");
			et_date.setText("");
			if (resultCode==3) finish();
		}
	}
	
	private void intentClass(Message msg){
		if(msg.what==MSG_WHAT_Search){
			String resp = msg.obj.toString();
			// "0" and "1" line up, in order, with the two options offered in onClick: own logs,
			// then subordinate logs.
			if (resp.equals("0")) {
				Bundle bundle = new Bundle();
				bundle.putStringArray("OperateArray", operateArray);
				openActivity(WorkLogManagerActivity.class, bundle);
			} else if (resp.equals("1")){
				openActivity(XiaShuWorkLogActivity.class);
			}
		}
	}
	protected void dismissPD(){
		// Closes the dialog only when one is open, and nulls pd so a later call is harmless.
		if(pd!=null){
			pd.dismiss();
			pd = null;
		}
	}
}
