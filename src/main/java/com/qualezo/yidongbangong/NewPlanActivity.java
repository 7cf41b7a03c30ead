/*
 * Screen for writing a new plan or, when launched with requestCode 3, editing a passed-in Plan,
 * then saving it and optionally publishing a reminder notice. Every server reply and dialog result
 * comes back through one Handler, which hands each message to all step methods; each step acts
 * only on its own what code. Saving runs: validation in onClick, a confirm dialog, an insert or
 * update of a_plan, then (edits only) deletion of old notices, then an a_notice insert when an
 * alarm time is set, and finally a success dialog whose message 5 ends the activity. Picking a
 * time chains a date dialog into a time dialog through the shared str_selectedDate and
 * str_selectedTime fields.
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
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.adpter.MaxLengthWatcher;
import com.qualezo.model.Notice;
import com.qualezo.model.Plan;
import com.qualezo.model.SysParameter;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

public class NewPlanActivity extends Activity implements View.OnClickListener {
	/**
	 * The time fields hold the display form; getData turns it back into the stored form with
	 * combineDateString.
	 */
	private EditText et_topic, et_startTime, et_endTime, et_alarmTime,
			et_planContent;

	/**
	 * Written by a date step and read by the time step that follows it, so the three date-time
	 * chains share these two fields.
	 */
	private String str_selectedDate, str_selectedTime;

	private Spinner sp_planType;
	private ArrayAdapter<String> adapter;
	private String[] planTypes;
	private String str_planType;
	private ProgressDialog pd;
	/**
	 * Holds the launching requestCode, where 3 means edit mode, and is passed back through
	 * setResult when the activity closes.
	 */
	private int resultCode;
	/**
	 * Copied from the edited Plan so updateData keeps the row's id, plan number and original
	 * creation time.
	 */
	private String strID,strPlanID,strCreateTime;
	private int MSG_WHAT_SubmitSuccess = 1;
	private int MSG_WHAT_SubmitNoticeSuccess = 2;
	private int MSG_WHAT_InitSpinner = 3;
	private int MSG_WHAT_SubmitData = 4;
	private int MSG_WHAT_SelectAlarmDate = 11;
	private int MSG_WHAT_SelectAlarmTime = 6;
	private int MSG_WHAT_SelectStartDate = 7;
	private int MSG_WHAT_SelectStartTime = 8;
	private int MSG_WHAT_SelectEndDate = 9;
	private int MSG_WHAT_SelectEndTime = 10;
	private int MSG_WHAT_ConfirmUpdate = 12;
	private int MSG_WHAT_DeleteNotice = 13;


	
	/**
	 * Each message first closes any open progress dialog, then visits every step. The what codes
	 * must stay distinct and must not be 5, because 5 is the success dialog's signal to set the
	 * result and finish.
	 */
	@SuppressLint("HandlerLeak")
	final Handler myHandler = new Handler() {

		public void handleMessage(Message msg) {
			if (pd != null) {
				pd.dismiss(); // 关闭进度条
				pd = null;
			}
			to_submitData(msg);
			to_SubmitPlanSuccess(msg);
			to_showSubmitSuccess(msg);
			initSpinner(msg);
			selectAlarmDate(msg);
			selectAlarmTime(msg);
			selectEndDate(msg);
			selectEndTime(msg);
			selectStartDate(msg);
			selectStartTime(msg);
			confirmUpdate(msg);
			if (msg.what == 5) {
				setResult(resultCode);
				finish();

			}
		}
	};
	int count = 1;


	/**
	 * The loading dialog shown here is dismissed by the first Handler message, normally the
	 * plan-type query reply. initView must run before loadIntentData, which writes into the
	 * EditTexts.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_newplan);
		pd = ProgressDialog.show(NewPlanActivity.this, "", "正在加载...");// 显示进度条
		pd.setCancelable(true);
		initView();
		loadIntentData();
		loadPlanType();

	}
	private void loadIntentData() {
		// getExtras() must be non-null; the activity always expects a requestCode extra.
		resultCode = getIntent().getExtras().getInt("requestCode");
		if (resultCode==3) {
			Plan p=(Plan) getIntent().getSerializableExtra("Plan");
			strID=p.id;
			strPlanID=p.PlanID;
			strCreateTime=p.CreateTime;
			et_topic.setText(p.Topic);
			str_planType=p.PlanType;

			String s = p.StartTime;
			// A 14-character value in the yyyyMMddHHmmss form is reformatted for display; any
			// other value, including null, is shown unchanged.
			if (s!=null&&s.length()==14) {
			    et_startTime.setText(Utility.separateDateString(s));
			}else{
			et_startTime.setText(s);
			}
			
			String e = p.EndTime;
			if (e!=null&&e.length()==14) {
			    et_endTime.setText(Utility.separateDateString(e));
			}else{
			et_endTime.setText(e);
			}
			
			String a = p.AlarmTime;
			if (a!=null&&a.length()==14) {
			    et_alarmTime.setText(Utility.separateDateString(a));
			}else{
			et_alarmTime.setText(a);
			}
			et_planContent.setText(p.PlanContent);
		}
		
	}
	private void initView() {
		et_topic=(EditText) findViewById(R.id.newplan_topic);
		et_startTime=(EditText) findViewById(R.id.newplan_starttime);
		et_endTime=(EditText) findViewById(R.id.newplan_endtime);
		et_alarmTime=(EditText) findViewById(R.id.newplan_alarmtime);
		et_planContent=(EditText) findViewById(R.id.newplan_plancontent);
		
		et_topic.addTextChangedListener(new MaxLengthWatcher(this,200,et_topic));
		et_planContent.addTextChangedListener(new MaxLengthWatcher(this,500,et_planContent));
		
		findViewById(R.id.newplan_back).setOnClickListener(this);
		findViewById(R.id.newplan_save).setOnClickListener(this);
		et_startTime.setOnClickListener(this);
		et_endTime.setOnClickListener(this);
		et_alarmTime.setOnClickListener(this);
	}
	private void loadPlanType() {
		// Asks a_sysParameter for this company's PlanType row; the reply arrives as
		// MSG_WHAT_InitSpinner.
		String condition = "ParaID = 'PlanType' and Corp_ID = '"
				+ Globle.curUser.Corp_ID + "'";
		Utility.querryForData("a_sysParameter", condition, myHandler,
				MSG_WHAT_InitSpinner);
	}
	private void initSpinner(Message msg) {

		if (msg.what == MSG_WHAT_InitSpinner) {
			String str_msg = msg.obj.toString();

			if (str_msg.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else {

				if (Utility.isQuerySuccess(str_msg)) {
					List<SysParameter> list_sp = Globle.gson.fromJson(
							Utility.getQueryResultRowsStr(str_msg),
							new TypeToken<List<SysParameter>>() {
							}.getType());
					// The prompt entry comes first, so index 0 is always the placeholder. If Data
					// is "A,B", planTypes becomes {prompt, "A", "B"}; with no rows only the prompt
					// remains.
					String s = "请选择计划类型,";
					if (list_sp.size() > 0)
						s += list_sp.get(0).Data;
					planTypes = s.split(",");
					int selected = 0;
					// In edit mode the entry equal to the plan's type is selected. If no entry
					// matches, the placeholder stays selected, and the user must choose again
					// before saving.
					if (resultCode==3) {
						for (int i = 0; i < planTypes.length; i++) {
							if (str_planType.equals(planTypes[i])) {
								selected = i;
							}
						}
					}
					sp_planType = (Spinner) findViewById(R.id.newplan_plantype);
					adapter = new ArrayAdapter<String>(this,
							android.R.layout.simple_spinner_item, planTypes);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					sp_planType.setAdapter(adapter);
					sp_planType.setSelection(selected);
					sp_planType.setVisibility(View.VISIBLE);

					sp_planType
							.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

								@Override
								public void onItemSelected(AdapterView<?> arg0,
										View arg1, int arg2, long arg3) {
									// Choosing the placeholder stores its text, which onClick
									// rejects as "no type".
									str_planType = adapter.getItem(arg2);

								}

								@Override
								public void onNothingSelected(
										AdapterView<?> arg0) {
								}
							});

				} else {
					Utility.messageBox(NewPlanActivity.this,
							"加载计划类型失败！与服务器交互出现故障");
				}
			}
		}

	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.newplan_back:
			finish();
			break;
		case R.id.newplan_save:
			Plan p = getData();
			// Checks run in order and only the first missing field is reported.
			if (p.Topic.equals("")) {
				Utility.messageBox(this,
						"请填写计划主题");
			} else if (str_planType == null || str_planType.equals("请选择计划类型")) {
				Utility.messageBox(this,
						"请选择计划类型");
			} else if (p.StartTime.equals("")) {
				Utility.messageBox(this,
						"请填写开始时间");
			} else if (p.EndTime.equals("")) {
				Utility.messageBox(this,
						"请填写结束时间");
			} else if (p.PlanContent.equals("")) {
				Utility.messageBox(this, "请填写计划内容");
			} else {
				// Edit mode confirms with ConfirmUpdate, which leads to updateData. New plans
				// confirm with SubmitData, which leads to insertPlan.
				if (resultCode==3) {
					Utility.confirmMessageBox(this, "你确定要提交编辑后的计划吗？", myHandler, MSG_WHAT_ConfirmUpdate);
				}else{
				Utility.confirmMessageBox(this, "你确定提交该计划吗？", myHandler, MSG_WHAT_SubmitData);
				}
			}
			break;
		case R.id.newplan_starttime:
			// The date dialog's reply is handled by selectStartDate, which then opens the matching
			// time dialog.
			Utility.selectDate("", this, myHandler, MSG_WHAT_SelectStartDate);
			break;
		case R.id.newplan_endtime:
			Utility.selectDate("", this, myHandler, MSG_WHAT_SelectEndDate);
			break;
		case R.id.newplan_alarmtime:
			Utility.selectDate("", this, myHandler, MSG_WHAT_SelectAlarmDate);
			break;		
		default:
			break;
		}
	}
	private void confirmUpdate(Message msg) {
		// The update runs only when the confirm result is exactly "Ok".
		if (msg.what == MSG_WHAT_ConfirmUpdate	&& msg.obj.toString().equals("Ok")) {
			updateData();
		}
	}
	private void selectStartDate(Message msg) {
		if (msg.what == MSG_WHAT_SelectStartDate) {
			str_selectedDate = msg.obj.toString();
			Utility.selectTime("", this, myHandler, MSG_WHAT_SelectStartTime);
		}
	}
	private void selectStartTime(Message msg) {
		if (msg.what == MSG_WHAT_SelectStartTime) {
			str_selectedTime = msg.obj.toString();
			// The picked date and time strings are joined and formatted for display.
			String str = Utility.separateDateString(str_selectedDate
					+ str_selectedTime);
			et_startTime.setText(str);
		}

	}

	private void selectEndDate(Message msg) {
		if (msg.what == MSG_WHAT_SelectEndDate) {
			str_selectedDate = msg.obj.toString();
			Utility.selectTime("", this, myHandler, MSG_WHAT_SelectEndTime);
		}
	}

	private void selectEndTime(Message msg) {

		if (msg.what == MSG_WHAT_SelectEndTime) {
			str_selectedTime = msg.obj.toString();
			String str = Utility.separateDateString(str_selectedDate
					+ str_selectedTime);
			et_endTime.setText(str);
		}
	}
	private void selectAlarmDate(Message msg) {
		if (msg.what == MSG_WHAT_SelectAlarmDate) {
			str_selectedDate = msg.obj.toString();
			Utility.selectTime("", this, myHandler, MSG_WHAT_SelectAlarmTime);			
		}
	}

	private void selectAlarmTime(Message msg) {
		if (msg.what == MSG_WHAT_SelectAlarmTime) {
			str_selectedTime = msg.obj.toString();
			String str = Utility.separateDateString(str_selectedDate
					+ str_selectedTime);
			et_alarmTime.setText(str);
		}
	}
	private void to_submitData(Message msg) {
		if (msg.what == MSG_WHAT_SubmitData) {
			// Any result other than "Cancel" counts as confirmation.
			if (!msg.obj.toString().equals("Cancel")) {
				insertPlan();
			}
		}

	}

	private void to_SubmitPlanSuccess(Message msg) {

		// Handles two replies: the plan insert or update, and the later delete of old notices. The
		// delete reply re-enters here with MSG_WHAT_DeleteNotice and skips the delete branch.
		if (msg.what == MSG_WHAT_SubmitSuccess || msg.what == MSG_WHAT_DeleteNotice) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else {
				// 添加成功！返回主页面
				if (Utility.isQuerySuccess(str_msg)) {
					// A new plan takes the server-generated ID from the reply; an edit reuses its
					// stored plan number.
					String planID = resultCode == 3 ? strPlanID : Utility.getQueryResultData(str_msg);
					// Old reminders are found by their Content containing the plan ID, which
					// releaseNotice writes into each notice it creates.
					if (resultCode == 3 && msg.what == MSG_WHAT_SubmitSuccess) {
						//修改计划时先删除原有的提醒
						String condition = "Content like '%"+planID+"%' and Corp_ID = '"+Globle.curUser.Corp_ID+"'";
						Utility.deletesForData("a_notice", condition, myHandler, MSG_WHAT_DeleteNotice);
					} else if (!et_alarmTime.getText().toString().equals("")) {
						releaseNotice(planID);
					} else {
						Utility.confirmMessageBox2(this, "提交成功", myHandler,5);
					}
				} else {
					Utility.messageBox(this, "提交失败！与服务器交互出现故障");
				}
			}
		}
	}
	private void to_showSubmitSuccess(Message msg) {

		// Reply to the notice insert. A failure here leaves the plan itself already saved, which
		// the error text says.
		if (msg.what == MSG_WHAT_SubmitNoticeSuccess) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else {
				// 添加成功！返回主页面
				if (Utility.isQuerySuccess(str_msg)) {
					Utility.confirmMessageBox2(this, "提交成功", myHandler, 5);
				} else {
					Utility.messageBox(this,
							"提交计划成功，发布提醒通知失败！与服务器交互出现故障");
				}
			}
		}
	}

	/**
	 * Builds a Plan from the form fields on each call. AlarmTime stays unset when the alarm field
	 * is blank.
	 */
	private Plan getData() {
		Utility.checkLoadStatus(this);
		Plan p = new Plan();
		p.Topic = Utility.ReplaceString(et_topic.getText().toString().trim());
		p.PlanType = str_planType;
		p.StartTime = Utility.combineDateString(et_startTime.getText()
				.toString());
		p.EndTime = Utility.combineDateString(et_endTime.getText().toString());
		p.PlanContent = Utility.ReplaceString(et_planContent.getText().toString().trim());
		if (!et_alarmTime.getText().toString().trim().equals("")) {
			p.AlarmTime = Utility.combineDateString(et_alarmTime.getText()
					.toString());
		}
		p.Plan_UserID = Globle.curUser.User_ID;
		p.PlanReviewUserID = Globle.curUser.Superviser;
		p.PlanStatus = "新建";
		p.Corp_ID = Globle.curUser.Corp_ID;
		// The time fields carry an SQL expression string rather than a value. updateData replaces
		// CreateTime with the stored one, so only a new plan gets the current time as its creation
		// time.
		p.CreateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		p.UpdateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		p.UpdaterID = Globle.curUser.User_ID;
		return p;
	}
	private void insertPlan() {
		// The dialog is assigned to pd so that the next Handler message closes it.
		pd = ProgressDialog.show(NewPlanActivity.this, "", "正在上传..."); // 显示进度条
		pd.setCancelable(true);
		Plan p = getData();
		// The whole Plan is sent as JSON, and the reply comes back as MSG_WHAT_SubmitSuccess.
		String strData = Globle.gson.toJson(p);
		Utility.createIdInsertForData("a_plan",
				strData, myHandler, MSG_WHAT_SubmitSuccess);
	}
	private void updateData() {
		pd = ProgressDialog.show(NewPlanActivity.this, "", "正在上传..."); // 显示进度条
		pd.setCancelable(true);
		Plan p = getData();
		p.id = strID;
		p.PlanID=strPlanID;
		p.CreateTime=strCreateTime;
		String strData = Globle.gson.toJson(p);
		Utility.updateForData("a_plan",
				strData, myHandler, MSG_WHAT_SubmitSuccess);
	}

	private void releaseNotice(String planID) {
		// Called only when the alarm field is non-empty, so p.AlarmTime is set. It must match
		// yyyyMMddHHmmss, or the parse below throws.
		Plan p = getData();
		Notice n = new Notice();
		n.Topic = "计划通知";
		n.NoticeType = "预定通知";
		// The plan ID in the text is what a later edit's like-query matches on to delete this
		// notice.
		n.Content =  "请填写主题为"
				+ p.Topic + "的计划完成情况（计划编号"+planID+")。";
		n.ReleaseTime = p.AlarmTime;
		DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
		// The notice expires three days after it is released, at the same clock time: an alarm on
		// day D at 08:30 gives an expiry of day D+3 at 08:30.
		n.ExpireTime = LocalDateTime.parse(p.AlarmTime, f).plusDays(3).format(f);//过期日期的提前量设为3天
		n.ReleaseUserID = "系统";
		n.ReadLevel = "个别";
		n.AcceptUserIDS = Globle.curUser.User_ID;
		n.NoticeStatus = "发布";
		n.Corp_ID = Globle.curUser.Corp_ID;
		n.CreateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		n.UpdateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		n.UpdaterID = Globle.curUser.User_ID;
		String str_data = Globle.gson.toJson(n);
		Utility.createIdInsertForData("a_notice", str_data,	myHandler, MSG_WHAT_SubmitNoticeSuccess);
	}


}
