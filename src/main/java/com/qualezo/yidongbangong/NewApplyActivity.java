/*
 * Lets the user create or edit an application record and then save it as a draft or submit it.
 * onCreate starts an async query for the comma-separated application types and reads the intent:
 * requestCode 2 means a new record, and 3 means editing the Apply passed in the extras. Every
 * async result comes back through the single handler, which hands each message to all helpers;
 * each helper acts only on its own msg.what. Saving or submitting runs in a fixed order: input
 * check, confirm dialog, insert or update into a_apply, then a success dialog that ends the
 * activity. Submitting also inserts a notice for the supervisor.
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

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.adpter.MaxLengthWatcher;
import com.qualezo.model.Apply;
import com.qualezo.model.Notice;
import com.qualezo.model.SysParameter;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@SuppressLint("HandlerLeak")
public class NewApplyActivity extends Activity implements View.OnClickListener {

	private EditText et_topic, et_startTime, et_endTime, et_applyContent;
	private Button btn_save, btn_submit;
	private ProgressDialog pd;
	private String[] applyTypes;
	private Spinner sp_applyType;
	private ArrayAdapter<String> adapter;
	private int position,requestCode;
	private String str_applyType, str_applyStatus, str_applyID, str_createTime,str_selectedDate,str_selectedTime;
	private String id;
	/**
	 * Message codes shared by the server calls, confirm dialogs and date/time pickers, so that
	 * each reply reaches the matching helper in handleMessage.
	 */
	private final int MSG_WHAT_SUBMIT = 1, MSG_WHAT_INITSPINNER = 2,
			MSG_WHAT_UPDATE = 3, MSG_WHAT_SUCCESS = 5, MSG_WHAT_confirmSAVE = 6,
			MSG_WHAT_CONFIRMSUBMIT = 4, MSG_WHAT_SelectStartDate = 7, MSG_WHAT_SelectStartTime = 8,
			MSG_WHAT_SelectEndDate = 9, MSG_WHAT_SelectEndTime = 10, MSG_WHAT_NOTICE = 11;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_newapply);
		initView();
		loadApplyType();
		loadIntentData();
	}
	
	/**
	 * Any pending progress dialog is dismissed before dispatch. Every helper is called for every
	 * message, so each one must check msg.what itself.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
			Utility.checkLoadStatus(NewApplyActivity.this);
			to_saveData(msg);
			to_submitData(msg);
			to_initSpinner(msg);
			to_showSuccess(msg);
			selectEndDate(msg);
			selectEndTime(msg);
			selectStartDate(msg);
			selectStartTime(msg);
		}
	};

	/**
	 * MSG_WHAT_SUCCESS comes from the confirm box shown after a successful save or submit; it
	 * returns requestCode as the result and closes the screen. Every other message falls into the
	 * else branch, which reads msg.obj before checking what, so those messages need a non-null
	 * obj.
	 */
	private void to_showSuccess(Message msg) {
		if(msg.what == MSG_WHAT_SUCCESS){
			setResult(requestCode);
			finish();
		}
		else{
		String str_msg = msg.obj.toString();
		if (msg.what == MSG_WHAT_SUBMIT) {
			if (str_msg.equals("timeout")) {
				Utility.messageBox(
						NewApplyActivity.this,
						"操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(str_msg)) {
				// str_applyStatus was set in onClick before the confirm dialog, so it tells a
				// draft save apart from a submit here.
				if (str_applyStatus.equals("新建")) {
					Utility.confirmMessageBox2(this, "保存成功",handler,MSG_WHAT_SUCCESS);
				} else {
					Utility.confirmMessageBox2(this, "提交成功",handler,MSG_WHAT_SUCCESS);
				}

			} else {
				Utility.messageBox(NewApplyActivity.this, "提交失败，与服务器交互出现故障");
			}
		}
		if (msg.what == MSG_WHAT_UPDATE) {
			if (str_msg.equals("timeout")) {
				Utility.messageBox(
						NewApplyActivity.this,
						"操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(str_msg)) {
				if (str_applyStatus.equals("新建")) {
					Utility.confirmMessageBox2(this, "保存成功",handler,MSG_WHAT_SUCCESS);
				} else {
					Utility.confirmMessageBox2(this, "提交成功",handler,MSG_WHAT_SUCCESS);
				}

			} else {
				Utility.messageBox(NewApplyActivity.this, "更新失败，与服务器交互出现故障");
			}
		}
		// Notice inserts report only failures, so a successful submit shows one dialog, not two.
		if (msg.what == MSG_WHAT_NOTICE) {
			if (!Utility.isQuerySuccess(str_msg)) {
				Utility.messageBox(NewApplyActivity.this, "通知发送失败");
			}
		}}
	}

	private void initView() {
		et_topic = (EditText) findViewById(R.id.newapply_topic);
		et_startTime = (EditText) findViewById(R.id.newapply_starttime);
		et_endTime = (EditText) findViewById(R.id.newapply_endtime);
		et_applyContent = (EditText)findViewById(R.id.newapply_applycontent);
		et_topic.addTextChangedListener(new MaxLengthWatcher(this, 200, et_topic));
		et_applyContent.addTextChangedListener(new MaxLengthWatcher(this, 500, et_applyContent));
		btn_save = (Button) findViewById(R.id.newapply_save);
		btn_submit = (Button) findViewById(R.id.newapply_submit);
		btn_save.setOnClickListener(this);
		btn_submit.setOnClickListener(this);
		findViewById(R.id.newapply_back).setOnClickListener(this);
		et_startTime.setOnClickListener(this);
		et_endTime.setOnClickListener(this);
	}

	private void loadApplyType() {
		// The condition limits the parameter row to the ApplyType entry of the current user's
		// corporation.
		String condition = "ParaID = 'ApplyType' and Corp_ID = '"
				+ Globle.curUser.Corp_ID + "'";
		Utility.querryForData("a_sysParameter", condition, handler,
				MSG_WHAT_INITSPINNER);
	}

	private void to_initSpinner(Message msg) {
		if (msg.what == MSG_WHAT_INITSPINNER) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.messageBox(
						NewApplyActivity.this,
						"操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(str_msg)) {
				// 获取行
				String rows = Utility.getQueryResultRowsStr(str_msg);
				List<SysParameter> list_sp = Globle.gson.fromJson(rows,
						new TypeToken<List<SysParameter>>() {
						}.getType());
				// The prompt goes at index 0, so the server's comma list follows it. For example,
				// Data "A,B" gives ["请选择申请类型","A","B"]. With no rows, only the prompt remains.
				String s = "请选择申请类型,";
				if (list_sp.size() > 0)
					s += list_sp.get(0).Data;
				applyTypes = s.split(",");
				// When editing, the stored type is matched to its index. If nothing matches,
				// position keeps its default of 0 and the prompt is selected.
				if(requestCode==3){
					for (int i = 0; i < applyTypes.length; i++) {
						if (str_applyType.equals(applyTypes[i])) {
							position = i;
						}
					}
				}
				sp_applyType = (Spinner) findViewById(R.id.newapply_applytype);
				adapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item, applyTypes);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				sp_applyType.setAdapter(adapter);
				sp_applyType.setSelection(position);
				sp_applyType.setVisibility(View.VISIBLE);
				sp_applyType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int pos, long id) {
							// Choosing the prompt item stores the prompt text, which checkInput
							// then rejects.
							str_applyType = adapter.getItem(pos);
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {}
				});
			} else {
				Utility.messageBox(NewApplyActivity.this, "加载下拉列表失败，与服务器交互出现故障");
			}
		}
	}
	private void loadIntentData(){
		// This must run within onCreate, before any handler message is handled, so that
		// str_applyType is already set when to_initSpinner looks for the stored type.
		requestCode=this.getIntent().getExtras().getInt("requestCode");
		if(requestCode==3){
			Apply apply= (Apply) getIntent().getSerializableExtra("Apply");
			id=apply.id;
			str_applyID=apply.ApplyID;
			str_applyType=apply.ApplyType;
			str_createTime=apply.CreateTime;
			et_topic.setText(apply.Topic);
			String starttime=apply.StartTime;
			// A 14-character compact timestamp is converted for display by separateDateString. A
			// value of any other length is shown unchanged.
			if(starttime.length()==14){
				et_startTime.setText(Utility.separateDateString(starttime));
			}else{
				et_startTime.setText(starttime);
			}
			String endtime=apply.EndTime;
			if(endtime.length()==14){
				et_endTime.setText(Utility.separateDateString(endtime));
			}else{
				et_endTime.setText(endtime);
			}
			et_applyContent.setText(apply.ApplyContent);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.newapply_back:
			finish();
			break;
		case R.id.newapply_save:
			if(checkInput()){
				// The status is recorded before the confirm dialog; insertApply or updateApply
				// later copies it into ApplyStarus.
				str_applyStatus="新建";
				Utility.confirmMessageBox(this, "你确定保存该申请吗？", handler,
					MSG_WHAT_confirmSAVE);
			}
			break;
		case R.id.newapply_submit:
			if(checkInput()){
				str_applyStatus="提交";
				Utility.confirmMessageBox(this, "你确定提交该申请吗？", handler,
					MSG_WHAT_CONFIRMSUBMIT);
			}
			break;
		case R.id.newapply_starttime:
			// Choosing a date in the picker leads to selectStartDate, which then opens a time
			// picker; the two values are joined in selectStartTime.
			Utility.selectDate("", this, handler, MSG_WHAT_SelectStartDate);
			break;
		case R.id.newapply_endtime:
			Utility.selectDate("", this, handler, MSG_WHAT_SelectEndDate);
			break;
		}}
	
	/**
	 * The start and end flows share str_selectedDate and str_selectedTime, so each flow reads the
	 * pair right after its own time is chosen.
	 */
	private void selectStartDate(Message msg){
		if(msg.what==MSG_WHAT_SelectStartDate){
			str_selectedDate=msg.obj.toString();
			Utility.selectWholeTime("", this, handler, MSG_WHAT_SelectStartTime);
		}
	}
	private void selectStartTime(Message msg){
		if(msg.what==MSG_WHAT_SelectStartTime){
			str_selectedTime=msg.obj.toString();
			// The date and time are joined and passed through separateDateString. getData reverses
			// this with combineDateString before the values are sent.
			String date=Utility.separateDateString(str_selectedDate+str_selectedTime);
			et_startTime.setText(date);
		}
	}
	private void selectEndDate(Message msg){
		if(msg.what==MSG_WHAT_SelectEndDate){
			str_selectedDate=msg.obj.toString();
			Utility.selectWholeTime("", this, handler, MSG_WHAT_SelectEndTime);
		}
	}
	private void selectEndTime(Message msg){
		if(msg.what==MSG_WHAT_SelectEndTime){
			str_selectedTime=msg.obj.toString();
			String date=Utility.separateDateString(str_selectedDate+str_selectedTime);
			et_endTime.setText(date);
		}
	}
	private void to_saveData(Message msg) {
		if (msg.what == MSG_WHAT_confirmSAVE) {
			String str_msg = msg.obj.toString();
			// Only an "Ok" reply from the confirm dialog proceeds. requestCode 2 inserts a new
			// row; any other value updates the loaded record.
			if (str_msg.equals("Ok")) {
				if(requestCode==2)
					insertApply();
				else
					updateApply();
			}
		}
	}

	private void to_submitData(Message msg) {
		if (msg.what == MSG_WHAT_CONFIRMSUBMIT) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("Ok")) {
				// The notice insert starts before the application write, and the two run
				// independently, so a failed notice does not stop the application from being
				// saved.
				releaseNotice();
				if(requestCode==2)
					insertApply();
				else
					updateApply();
			}
		}
	}

	/**
	 * Fields are checked in order. The first empty one shows its message and the method returns
	 * false; it returns true only when all of them pass.
	 */
	private boolean checkInput() {
		boolean status=false;
		if (et_topic.getText().toString().equals("")) {
			Utility.messageBox(this, "请填写主题");
		}else if(str_applyType == null || str_applyType.equals("请选择申请类型") ){
			Utility.messageBox(this, "请选择申请类型");
		}else if (et_startTime.getText().toString().equals("")) {
			Utility.messageBox(this, "请填写申请开始时间");
		}else if (et_endTime.getText().toString().equals("")) {
			Utility.messageBox(this, "请填写申请结束时间");
		}else if (et_applyContent.getText().toString().equals("")) {
			Utility.messageBox(this, "请填写申请内容");
		} else {
			status = true;
		}
		return status;
	}

	private Apply getData() {
		Apply apply = new Apply();
		apply.Topic = Utility.ReplaceString(et_topic.getText().toString().trim());
		apply.ApplyType = str_applyType;
		apply.StartTime = Utility.combineDateString(et_startTime.getText().toString());
		apply.EndTime = Utility.combineDateString(et_endTime.getText().toString());
		// The time fields hold a MySQL DATE_FORMAT(NOW()) expression string rather than a time
		// taken from the device.
		apply.ApplyTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";// 申请时间
		apply.ApplyContent = Utility.ReplaceString(et_applyContent.getText().toString().trim());
		apply.Apply_UserID = Globle.curUser.User_ID;
		apply.Approve_UserID = Globle.curUser.Superviser;// 审批人
		apply.Corp_ID = Globle.curUser.Corp_ID;
		apply.CreateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		apply.UpdateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		apply.UpdaterID = Globle.curUser.User_ID;
		return apply;
	}

	private void insertApply() {
		Apply apply = getData();
		apply.ApplyStarus = str_applyStatus;
		// No id is set here, so a new row is created through createIdInsertForData; its reply
		// arrives as MSG_WHAT_SUBMIT.
		String data = Globle.gson.toJson(apply);
		Utility.createIdInsertForData("a_apply", data, handler,
				MSG_WHAT_SUBMIT);
	}

	private void updateApply() {
		Apply apply = getData();
		apply.ApplyStarus = str_applyStatus;
		// The identity fields and the original CreateTime come from the Apply loaded in
		// loadIntentData and override the values from getData, so the update targets the existing
		// row and keeps its creation time.
		apply.id = id;
		apply.ApplyID = str_applyID;
		apply.CreateTime = str_createTime;
		String data = Globle.gson.toJson(apply);
		Utility.updateForData("a_apply", data, handler,
				MSG_WHAT_UPDATE);
	}
	@SuppressLint("SimpleDateFormat") 
	private void releaseNotice(){
		Date currentTime = new Date(System.currentTimeMillis());
		// Three days in milliseconds is 3*24*3600*1000 = 259,200,000, which fits in an int before
		// it is added to the long time.
		Date expireTime = new Date(System.currentTimeMillis()+3*24*3600*1000);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String str_releasetime = dateFormat.format(currentTime);
		String str_expireTime = dateFormat.format(expireTime);
		Notice notice=new Notice();
		notice.Topic="申请通知";
		notice.NoticeType = "系统通知";
		notice.Content = Globle.curUser.Name + "提交了主题为"	+ et_topic.getText().toString() + "的申请，请尽快批复。";
		notice.ReleaseTime = str_releasetime;
		notice.ExpireTime = str_expireTime;
		notice.ReleaseUserID = "系统";
		notice.ReadLevel = "个别";
		// The recipient is the user's supervisor, the same user that getData sets as
		// Approve_UserID.
		notice.AcceptUserIDS = Globle.curUser.Superviser;
		notice.NoticeStatus = "发布";
		notice.Corp_ID = Globle.curUser.Corp_ID;
		notice.CreateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		notice.UpdateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		notice.UpdaterID = Globle.curUser.User_ID;
		String str_data = Globle.gson.toJson(notice);
		Utility.createIdInsertForData("a_notice", str_data, handler,
				MSG_WHAT_NOTICE);
	}
}
