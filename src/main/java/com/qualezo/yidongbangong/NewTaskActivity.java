/*
 * Lets the current user compose a task, assign it to one of their subordinates and post a notice
 * about it to that person. Every server reply and dialog result comes back to myHandler as a
 * Message whose what code picks the one helper that acts on it. On start it loads the users whose
 * Superviser is the current user to fill the assignee spinner. Saving runs validation, then a
 * confirm dialog, then the task insert, then the notice insert, then a success dialog that clears
 * the form; each step starts only from the previous step's message. The start and end pickers
 * share the str_selectedDate and str_selectedTime fields.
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
import com.qualezo.model.Task;
import com.qualezo.model.user;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NewTaskActivity extends Activity implements View.OnClickListener {

	private EditText et_topic, et_startTime, et_endTime, et_taskContent;
	private String str_topic, str_startTime, str_endTime, str_taskContent,
			str_releaseTime, str_expireTime, str_releaseUserID;
	/**
	 * Row 0 holds the prompt text, so the name at row i+1 belongs to list_performUserID.get(i).
	 */
	private List<String> list_performName = new ArrayList<String>(); // 承办人列表，第一个位置放提示性的文字
	private List<String> list_performUserID = new ArrayList<String>(); // 与name对应的id列表，从0开始
	private ArrayAdapter<String> adapter;
	private Spinner sp_performUserID;
	private String str_performUserID;
	private ProgressDialog pd;

	/**
	 * Both the start and end picker chains write here: the date message stores the date, and the
	 * following time message joins it with the time.
	 */
	private String str_selectedDate, str_selectedTime;// 保存选择的日期，选择时分后与其合并

	// Handler消息key
	// 提交任务
	private int MSG_WHAT_SubmitTask = 1;
	// 发布提醒
	private int MSG_WHAT_InsertNotice = 2;
	// 查询承办人
	private int MSG_WHAT_QueryPerformUser = 3;
	// 确认提交任务
	private int MSG_WHAT_ConfirmSubmit = 4;
	// 提交任务返回结果修改
	private int MSG_WHAT_SubmitResult = 5;
	// 选择开始时间
	private int MSG_WHAT_SelectStartDate = 6;
	/**
	 * Codes 1 to 9 are all distinct, so each message matches exactly one helper in handleMessage.
	 */
	private int MSG_WHAT_SelectStartTime = 7;
	private int MSG_WHAT_SelectEndDate = 8;
	private int MSG_WHAT_SelectEndTime = 9;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去除标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_newtask);
		// The first message of any kind that reaches myHandler dismisses this dialog.
		pd = ProgressDialog.show(this, "", "正在加载信息...");
		pd.setCancelable(true);
		initView();
		Utility.checkLoadStatus(this);
		// Runs after initView so the view fields already exist; the reply arrives as
		// MSG_WHAT_QueryPerformUser.
		loadPerformUserID();
	}

	private void initView() {
		et_topic = (EditText) this.findViewById(R.id.newtask_topic);
		et_startTime = (EditText) this.findViewById(R.id.newtask_starttime);
		et_endTime = (EditText) this.findViewById(R.id.newtask_endtime);
		et_taskContent = (EditText) this.findViewById(R.id.newtask_taskcontent);
		this.findViewById(R.id.newtask_back).setOnClickListener(this);
		this.findViewById(R.id.newtask_save).setOnClickListener(this);
		et_startTime.setOnClickListener(this);
		et_endTime.setOnClickListener(this);
		// 设置最大输入长度
		et_topic.addTextChangedListener(new MaxLengthWatcher(this, 200,
				et_topic));
		et_taskContent.addTextChangedListener(new MaxLengthWatcher(this, 500,
				et_taskContent));
	}

	// 绑定承办人下拉列表
	private void initSpinner(List<String> list) {
		sp_performUserID = (Spinner) this.findViewById(R.id.newtask_performuserid);
		// 将可选内容与ArrayAdapter连接起来
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list);
		// 设置下拉列表的风格
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// 将adapter添加到spinner中
		sp_performUserID.setAdapter(adapter);
		// 设置默认选择的项
		sp_performUserID.setSelection(0);
		sp_performUserID.setVisibility(View.VISIBLE);
		// Maps spinner position to user id through the offset, so position 2 gives
		// list_performUserID.get(1); the prompt row gives null, which makeSure rejects.
		sp_performUserID.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// 第0项为提示文字，不对应任何经办人
				if (arg2 > 0)
					str_performUserID = list_performUserID.get(arg2 - 1);
				else
					str_performUserID = null;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});
	}

	// 加载承办人列表
	private void loadPerformUserID() {
		// 查询当前用户的下级用户列表
		String condition = "Superviser = '" + Globle.curUser.User_ID
				+ "' and Corp_ID = '" + Globle.curUser.Corp_ID + "'";
		// Asynchronous; queryPerformUserResult handles the reply.
		Utility.querryForData("a_user", condition,
				myHandler, MSG_WHAT_QueryPerformUser);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.newtask_back:
			finish();
			break;
		case R.id.newtask_save:
			// makeSure reads the fields afresh on every press, so edits made after an earlier save
			// are picked up.
			Utility.checkLoadStatus(this);
			makeSure();
			break;
		// Starts a two-step chain: the date result triggers the time picker, and the time result
		// fills the field.
		case R.id.newtask_starttime:
			// 选择开始时间
			Utility.selectDate("",
					NewTaskActivity.this, myHandler, MSG_WHAT_SelectStartDate);
			break;
		case R.id.newtask_endtime:
			// 选择结束时间
			Utility.selectDate("",
					NewTaskActivity.this, myHandler, MSG_WHAT_SelectEndDate);
			break;
		default:
			break;
		}
	}

	@SuppressLint("HandlerLeak")
	final Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each reply ends any loading dialog, including insertTask's and releaseNotice's.
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
			// Every helper checks msg.what itself, so the call order here does not matter.
			selectEndDate(msg);
			selectEndTime(msg);
			selectStartDate(msg);
			selectStartTime(msg);
			confirmSubmit(msg);
			submitTask(msg);
			submitResult(msg);
			insertNotice(msg);
			queryPerformUserResult(msg);
		}
	};

	private void selectStartDate(Message msg) {
		if (msg.what == MSG_WHAT_SelectStartDate) {
			// Opening the time picker with code 7 routes its result to selectStartTime, which
			// joins it with this date.
			str_selectedDate = msg.obj.toString();
			Utility.selectWholeTime("",
					NewTaskActivity.this, myHandler, MSG_WHAT_SelectStartTime);
		}
	}

	private void selectStartTime(Message msg) {
		if (msg.what == MSG_WHAT_SelectStartTime) {
			str_selectedTime = msg.obj.toString();
			// The date and time strings are joined before formatting, so the time picker must
			// finish after the date picker for the field to be filled.
			String tmp = Utility.separateDateString(str_selectedDate
					+ str_selectedTime);
			et_startTime.setText(tmp);
		}
	}

	private void selectEndDate(Message msg) {
		if (msg.what == MSG_WHAT_SelectEndDate) {
			str_selectedDate = msg.obj.toString();
			Utility.selectWholeTime("",
					NewTaskActivity.this, myHandler, MSG_WHAT_SelectEndTime);
		}
	}

	private void selectEndTime(Message msg) {
		if (msg.what == MSG_WHAT_SelectEndTime) {
			str_selectedTime = msg.obj.toString();
			String tmp = Utility.separateDateString(str_selectedDate
					+ str_selectedTime);
			et_endTime.setText(tmp);
		}
	}

	@SuppressLint("SimpleDateFormat")
	private void initTime() {
		Date d = new Date(System.currentTimeMillis());
		// 通知时效，为发布通知三天后
		Date d1 = new Date(System.currentTimeMillis() + 3 * 24 * 60 * 60 * 1000);
		// Produces 14 digits running from year to second, the same layout as the DATE_FORMAT
		// pattern used for CreateTime.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		str_releaseTime = format.format(d);
		str_expireTime = format.format(d1);
	}

	// 提交确认
	private void makeSure() {
		getdata();
		// Checks run in form order, and only the first empty field is reported.
		if (str_topic.equals("")) {
			Utility.messageBox(NewTaskActivity.this, "请填写任务主题");
		} else if (str_startTime.equals("")) {
			Utility.messageBox(NewTaskActivity.this, "请填写任务开始时间");
		} else if (str_endTime.equals("")) {
			Utility.messageBox(NewTaskActivity.this, "请填写任务结束时间");
		} else if (str_taskContent.equals("")) {
			Utility.messageBox(NewTaskActivity.this, "请填写任务内容");
		} else if (str_performUserID == null) {
			Utility.messageBox(NewTaskActivity.this, "请选择任务经办人");
		} else {
			// The user's answer returns as MSG_WHAT_ConfirmSubmit to confirmSubmit.
			Utility.confirmMessageBox(NewTaskActivity.this, "你确定下达该任务吗？",
					myHandler, MSG_WHAT_ConfirmSubmit);
		}

	}

	// 获取数据
	private void getdata() {
		str_topic = Utility.ReplaceString(et_topic.getText().toString().trim());
		// The field holds text produced by Utility.separateDateString; combineDateString converts
		// it before storage.
		str_startTime = Utility.combineDateString(et_startTime.getText().toString().trim());
		str_endTime = Utility.combineDateString(et_endTime.getText().toString().trim());
		str_taskContent = Utility.ReplaceString(et_taskContent.getText().toString().trim());
		str_releaseUserID = Globle.curUser.User_ID;
	}

	// 提交到数据库中
	private void insertTask() {
		// 显示正在加载信息对话框
		pd = ProgressDialog.show(NewTaskActivity.this, "", "正在下达任务...");
		Task t = new Task();
		t.Topic = str_topic;
		t.StartTime = str_startTime;
		t.EndTime = str_endTime;
		t.ReleaseTime = str_releaseTime;
		t.TaskContent = str_taskContent;
		t.TaskStatus = "下达";
		t.ReleaseUserID = str_releaseUserID;
		t.PerformUserID = str_performUserID;
		t.Corp_ID = Globle.curUser.Corp_ID;
		// Holds the text of a MySQL DATE_FORMAT(NOW(), ...) expression rather than a formatted
		// time.
		t.CreateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		t.UpdateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		t.UpdaterID = Globle.curUser.User_ID;
		String str_data = Globle.gson.toJson(t);
		// The reply arrives as MSG_WHAT_SubmitTask and is handled in submitTask.
		Utility.insertForData("a_task", str_data,
				myHandler, MSG_WHAT_SubmitTask);
	}

	// 发布通知任务给任务经办人
	private void releaseNotice() {
		// Runs only after the task insert succeeded, and it reuses the str_releaseTime and
		// str_expireTime values that initTime set for that task.
		pd = ProgressDialog.show(NewTaskActivity.this, "", "发布任务通知任务...");
		Notice n = new Notice();
		n.Topic = "任务通知";
		n.NoticeType = "系统通知";
		n.Content = Globle.curUser.Name + "下达了一条主题为" + str_topic
				+ "的任务，请尽快查阅。";
		n.ReleaseTime = str_releaseTime;
		n.ExpireTime = str_expireTime;
		n.ReleaseUserID = "系统";
		n.ReadLevel = "个别";
		// Carries the single chosen assignee's id.
		n.AcceptUserIDS = str_performUserID;
		n.NoticeStatus = "发布";
		n.Corp_ID = Globle.curUser.Corp_ID;
		n.CreateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		n.UpdateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		n.UpdaterID = Globle.curUser.User_ID;
		String str_data = Globle.gson.toJson(n);
		// The reply arrives as MSG_WHAT_InsertNotice and is handled in insertNotice.
		Utility.createIdInsertForData("a_notice",
				str_data, myHandler, MSG_WHAT_InsertNotice);
	}

	// 查询承办人
	private void queryPerformUserResult(Message msg) {
		if (msg.what == MSG_WHAT_QueryPerformUser) {
			String str_resp = msg.obj.toString();
			// "timeout" is a sentinel reply string; any other text is checked with isQuerySuccess.
			if (str_resp.equals("timeout")) {
				// 网络不佳时，操作超时的处理
				Utility.messageBox(NewTaskActivity.this,
						"操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(str_resp)) {
				// 解析返回的json字符串
				List<user> lu = Globle.gson.fromJson(Utility
						.getQueryResultRowsStr(str_resp),
						new TypeToken<List<user>>() {
						}.getType());
				// The prompt goes in before the users so the offset of one between the two lists
				// holds. If the reply is neither a timeout nor a success, nothing is shown and the
				// spinner is never built.
				list_performName.add("请选择经办人");
				for (int i = 0; i < lu.size(); i++) {
					list_performName.add(lu.get(i).Name);
					list_performUserID.add(lu.get(i).User_ID);
				}
				initSpinner(list_performName);
			}
		}
	}

	// 确认提交
	private void confirmSubmit(Message msg) {
		if (msg.what == MSG_WHAT_ConfirmSubmit) {
			// Only an "Ok" answer proceeds; initTime must run first so the task and the notice get
			// their times.
			if (msg.obj.toString().equals("Ok")) {
				initTime();
				insertTask();
			}
		}
	}

	// 提交信息
	private void submitTask(Message msg) {
		if (msg.what == MSG_WHAT_SubmitTask) {
			String resp = msg.obj.toString();
			if (resp.equals("timeout")) {
				// 网络不佳时，操作超时的处理
				Utility.messageBox(NewTaskActivity.this,
						"操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(resp)) {
				// The notice is sent only after the task has been stored.
				releaseNotice();
			} else {
				Utility.messageBox(NewTaskActivity.this,
						"下达任务失败！与服务器交互出现故障");
			}
		}
	}

	// 发布任务通知的返回结果
	private void insertNotice(Message msg) {
		if (msg.what == MSG_WHAT_InsertNotice) {
			String resp = msg.obj.toString();
			if (resp.equals("timeout")) {
				// 网络不佳时，操作超时的处理
				Utility.messageBox(NewTaskActivity.this,
						"操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(resp)) {
				Utility.confirmMessageBox2(NewTaskActivity.this, "下达任务成功",
						myHandler, MSG_WHAT_SubmitResult);
			} else {
				// The task is already stored at this point; only the notice failed, so the form is
				// left filled.
				Utility.messageBox(NewTaskActivity.this,
						"下达任务成功,发布任务通知失败！与服务器交互出现故障");
			}
		}
	}

	// 提交任务返回结果修改
	private void submitResult(Message msg) {
		if (msg.what == MSG_WHAT_SubmitResult) {
			// Reached only after both inserts succeeded; selecting row 0 again lets the listener
			// reset str_performUserID to null.
			et_topic.setText("");
			et_startTime.setText("");
			et_endTime.setText("");
			et_taskContent.setText("");
			sp_performUserID.setSelection(0);
		}
	}

}
