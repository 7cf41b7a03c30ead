/*
 * Shows one meeting-room booking form and, depending on the "requestCode" extra, creates a new
 * booking (any value but 3) or edits and deletes an existing one (3). A save or submit click runs
 * local validation, then asks the server whether an overlapping booking exists. Every server reply
 * and dialog answer comes back as a Message on the shared handler, which drives the next step:
 * conflict check, confirmation, insert or update, then clearing the form or finishing. The form
 * fields, roomID, str_id, requestCode and the time-picker counters are fields shared by all of
 * these steps.
 */
package com.qualezo.paidactivity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.qualezo.R;
import com.qualezo.adpter.MaxLengthWatcher;
import com.qualezo.model.MeetingRoomApply;
import com.qualezo.tool.Globle;
import com.qualezo.tool.NumberHelper;
import com.qualezo.tool.Utility;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class NewBooking extends Activity implements View.OnClickListener {

	private ArrayAdapter<String> adapter;
	private ProgressDialog pd;
	private EditText meetingRoomID, applyDate, startTime, endTime, userApartment,
			userTel, topic, participants, rem;
	private Spinner applyStatus;
	private Button btn_delete, btn_save;
	private String roomID, roomName;
	String str_id;
	private int position, requestCode;

	private String str_applyStatus = "";

	/**
	 * Distinct "what" codes; every handler callback and dialog reply is routed by these, so two
	 * steps must never share a value.
	 */
	private int MSG_WHAT_ConfirmSubmit = 1,
			MSG_WHAT_SubmitData = 2, MSG_WHAT_ClearForm = 3,
			MSG_WHAT_ConfirmUpdate = 4, MSG_WHAT_ConfirmDelete = 5,
			MSG_WHAT_DeleteData = 6, MSG_WHAT_SetResult = 7,
			MSG_WHAT_UpdateData = 8, MSG_WHAT_SelectDate = 9,
			MSG_WHAT_ExistOrNot = 10;

	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {

		// Each message is offered to every step method in turn; each one acts only when msg.what
		// matches its own code, so at most one of them responds.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Any reply, even one unrelated to the pending request, closes the progress dialog
			// opened by submitData or updateData.
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}

			confirmSubmit(msg);
			submitResult(msg);
			clearForm(msg);

			confirmUpdate(msg);
			updateResult(msg);
			confirmDelete(msg);
			deleteResult(msg);
			setResult(msg);
			selectDate(msg);

			checkExistResult(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bookingmeetingroom);
		initView();
		// Must run after initView, because it fills and shows or hides the views found there, and
		// before initSpinner, which needs requestCode and str_applyStatus.
		loadIntentData();
		initSpinner();
	}

	private void initView() {
		meetingRoomID = (EditText) findViewById(R.id.bookingmeetingroom_meetingroom);
		applyDate = (EditText) findViewById(R.id.bookingmeetingroom_date);
		startTime = (EditText) findViewById(R.id.bookingmeetingroom_starttime);
		endTime = (EditText) findViewById(R.id.bookingmeetingroom_endtime);
		userApartment = (EditText) findViewById(R.id.bookingmeetingroom_userapartment);
		userTel = (EditText) findViewById(R.id.bookingmeetingroom_usertel);
		topic = (EditText) findViewById(R.id.bookingmeetingroom_topic);
		participants = (EditText) findViewById(R.id.bookingmeetingroom_participants);
		applyStatus = (Spinner) findViewById(R.id.bookingmeetingroom_status);
		rem = (EditText) findViewById(R.id.bookingmeetingroom_rem);
		btn_delete = (Button) findViewById(R.id.bookingmeetingroom_delete);
		btn_save = (Button) findViewById(R.id.bookingmeetingroom_save);

		userApartment.addTextChangedListener(new MaxLengthWatcher(this, 500,
				userApartment));
		userTel.addTextChangedListener(new MaxLengthWatcher(this, 200, userTel));
		topic.addTextChangedListener(new MaxLengthWatcher(this, 500, topic));
		participants.addTextChangedListener(new MaxLengthWatcher(this, 500,
				participants));
		rem.addTextChangedListener(new MaxLengthWatcher(this, 500, rem));

		btn_save.setOnClickListener(this);
		btn_delete.setOnClickListener(this);
		findViewById(R.id.bookingmeetingroom_back).setOnClickListener(this);
		findViewById(R.id.bookingmeetingroom_submit).setOnClickListener(this);
		applyDate.setOnClickListener(this);
		startTime.setOnClickListener(this);
		endTime.setOnClickListener(this);
		meetingRoomID.setOnClickListener(this);
	}

	/**
	 * Expects the launching Intent to carry extras; optional fields are only written when present
	 * so the layout defaults stay otherwise.
	 */
	private void loadIntentData() {
		str_id = getIntent().getExtras().getString("id");
		requestCode = getIntent().getExtras().getInt("requestCode");
		// Edit mode swaps the single submit button for separate save and delete buttons; both
		// paths still reach checkInput through onClick.
		if (requestCode == 3) {
			btn_delete.setVisibility(View.VISIBLE);
			btn_save.setVisibility(View.VISIBLE);
			((Button) findViewById(R.id.bookingmeetingroom_submit))
					.setVisibility(View.GONE);
		}
		String date = getIntent().getExtras().getString("ApplyDate");
		if (date != null)
			applyDate.setText(date);
		String sStartTime = getIntent().getExtras().getString("StartTime");
		if (sStartTime != null)
			startTime.setText(sStartTime);
		String sEndTime = getIntent().getExtras().getString("EndTime");
		if (sEndTime != null)
			endTime.setText(sEndTime);
		// The field shows roomName, while getData and the conflict query use roomID, so the two
		// extras must describe the same room.
		roomID = getIntent().getExtras().getString("MeetingRoomID");
		roomName = getIntent().getExtras().getString("RoomName");
		meetingRoomID.setText(roomName);
		String s_userApartment = getIntent().getStringExtra("UserApartment");
		if (s_userApartment != null)
			userApartment.setText(s_userApartment);
		String s_userTel = getIntent().getStringExtra("UserTel");
		if (s_userTel != null)
			userTel.setText(s_userTel);
		String s_topic = getIntent().getStringExtra("Topic");
		if (s_topic != null)
			topic.setText(s_topic);
		String s_participants = getIntent().getStringExtra("Participants");
		if (s_participants != null)
			participants.setText(s_participants);
		str_applyStatus = getIntent().getStringExtra("ApplyStarus");
		String s_rem = getIntent().getStringExtra("Rem");
		if (s_rem != null)
			rem.setText(s_rem);
	}

	String sHour, sMinute;
	int iHour, iMinute;
	ImageView hour_add, hour_sub, minute_add, minute_sub;
	TextView hour_content, minute_content;

	/**
	 * Builds a custom hour/minute picker whose step buttons are handled by the activity's onClick,
	 * so the views and counters live in fields shared with hourAdd, hourSub, minuteAdd and
	 * minuteSub.
	 */
	private void setTime(final EditText et) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = View.inflate(this, R.layout.mytimepicker, null);
		hour_add = (ImageView) view.findViewById(R.id.hour_add);
		hour_content = (TextView) view.findViewById(R.id.hour_content);
		hour_sub = (ImageView) view.findViewById(R.id.hour_sub);
		minute_add = (ImageView) view.findViewById(R.id.minute_add);
		minute_content = (TextView) view.findViewById(R.id.minute_content);
		minute_sub = (ImageView) view.findViewById(R.id.minute_sub);
		builder.setView(view);

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		iHour = cal.get(Calendar.HOUR_OF_DAY);
		sHour = NumberHelper.LeftPad_Tow_Zero(iHour);
		hour_content.setText(sHour);

		// Minutes are rounded down to a half hour: 14:17 starts at 14:00 and 14:45 at 14:30; the
		// picker only ever steps between 00 and 30.
		iMinute = cal.get(Calendar.MINUTE);
		if (iMinute >= 00 && iMinute < 30) {
			iMinute = 00;
		} else {
			iMinute = 30;
		}
		sMinute = NumberHelper.LeftPad_Tow_Zero(iMinute);
		minute_content.setText(sMinute);

		hour_add.setOnClickListener(this);
		hour_sub.setOnClickListener(this);
		minute_add.setOnClickListener(this);
		minute_sub.setOnClickListener(this);

		builder.setTitle("选择时间");

		builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				StringBuffer sb = new StringBuffer();

				// Writes "HH:mm", the same form checkInput parses and AddMinute/SubMinute split on
				// the colon.
				sb.append(hour_content.getText().toString()).append(":")
						.append(minute_content.getText().toString());

				et.setText(sb);
				dialog.cancel();
			}
		});

		builder.setNegativeButton("取消", null);

		Dialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bookingmeetingroom_back:
			finish();
			break;
		case R.id.bookingmeetingroom_submit:
		case R.id.bookingmeetingroom_save:
			// Validation stays local and synchronous; only when it passes is the asynchronous
			// server conflict check started.
			if (checkInput())
				checkServerData();
			break;
		case R.id.bookingmeetingroom_delete:
			Utility.confirmMessageBox(this, "你确定删除本条预约吗？", handler,
					MSG_WHAT_ConfirmDelete);
			break;
		case R.id.bookingmeetingroom_date:
			Utility.selectDate("", this, handler, MSG_WHAT_SelectDate);
			break;
		case R.id.bookingmeetingroom_starttime:
			setTime(startTime);
			break;
		case R.id.bookingmeetingroom_endtime:
			setTime(endTime);
			break;
		case R.id.hour_add:
			hourAdd();
			break;
		case R.id.hour_sub:
			hourSub();
			break;
		case R.id.minute_add:
			minuteAdd();
			break;
		case R.id.minute_sub:
			minuteSub();
			break;
		default:
			break;
		}
	}

	/**
	 * Wraps around the day: 23 becomes 00, and hourSub turns 00 into 23.
	 */
	private void hourAdd() {
		iHour++;
		if (iHour > 23) {
			iHour = 0;
		}
		sHour = NumberHelper.LeftPad_Tow_Zero(iHour);
		hour_content.setText(sHour);
	}

	private void hourSub() {
		iHour--;
		if (iHour < 0) {
			iHour = 23;
		}
		sHour = NumberHelper.LeftPad_Tow_Zero(iHour);
		hour_content.setText(sHour);
	}

	/**
	 * Steps by half an hour and carries into the hour: 10:30 becomes 11:00, and 23:30 becomes
	 * 00:00 through hourAdd's wrap.
	 */
	private void minuteAdd() {
		if (iMinute == 0) {
			iMinute = 30;
		} else {
			iMinute = 0;
			hourAdd();
		}
		sMinute = NumberHelper.LeftPad_Tow_Zero(iMinute);
		minute_content.setText(sMinute);
	}

	/**
	 * Mirror of minuteAdd with a borrow: 10:00 becomes 09:30 and 00:00 becomes 23:30.
	 */
	private void minuteSub() {
		if (iMinute == 0) {
			iMinute = 30;
			hourSub();
		} else {
			iMinute = 0;
		}
		sMinute = NumberHelper.LeftPad_Tow_Zero(iMinute);
		minute_content.setText(sMinute);
	}

	/**
	 * Checks required fields in form order and shows only the first missing one, then compares the
	 * entered times with the clock.
	 */
	private boolean checkInput() {
		if (meetingRoomID.getText().toString().trim().equals("")) {
			Utility.messageBox(this, "请选择会议室");
			return false;
		}
		if (applyDate.getText().toString().trim().equals("")) {
			Utility.messageBox(this, "请填写日期");
			return false;
		}
		if (startTime.getText().toString().trim().equals("")) {
			Utility.messageBox(this, "请填写开始时间");
			return false;
		}
		if (endTime.getText().toString().trim().equals("")) {
			Utility.messageBox(this, "请填写结束时间");
			return false;
		}
		if (userApartment.getText().toString().trim().equals("")) {
			Utility.messageBox(this, "请填写预定单位");
			return false;
		}
		if (userTel.getText().toString().trim().equals("")) {
			Utility.messageBox(this, "请填写联系电话");
			return false;
		}
		if (topic.getText().toString().trim().equals("")) {
			Utility.messageBox(this, "请填写会议主题");
			return false;
		}
		if (participants.getText().toString().trim().equals("")) {
			Utility.messageBox(this, "请填写参会人员");
			return false;
		}

		Date nowdate = new Date();
		String myStart = applyDate.getText().toString().trim() + " "
				+ startTime.getText().toString().trim();
		String myEnd = applyDate.getText().toString().trim() + " "
				+ endTime.getText().toString().trim();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",
				Locale.CHINA);
		boolean startPassed = false, endNotAfterStart = false;
		Date start, now, end;
		try {
			start = sdf.parse(myStart);
			// Formatting and reparsing drops seconds, so the check works to the minute: at
			// 09:00:45 a 09:00 start still counts as not passed.
			now = sdf.parse(sdf.format(nowdate));
			end = sdf.parse(myEnd);
			if (now.getTime() > start.getTime()) {
				startPassed = true;
			} else {
				startPassed = false;
			}

			// An end equal to the start is rejected as well, so 09:00 to 09:00 fails.
			if (end.getTime() <= start.getTime()) {
				endNotAfterStart = true;
			} else {
				endNotAfterStart = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (startPassed == true) {
			Utility.messageBox(this, "填写的日期,时间已过期");
			return false;
		} else if (endNotAfterStart == true) {
			Utility.messageBox(this, "填写的结束时间在开始时间之前");
			return false;
		}
		return true;
	}

	/**
	 * Asks the server whether any booking of the same room, company and date overlaps the entered
	 * range; the answer arrives as MSG_WHAT_ExistOrNot.
	 */
	private void checkServerData() {

		MeetingRoomApply mra = getData();

		StringBuffer strCondition = new StringBuffer();

		// quotes doubled so the typed date cannot break out of the literal
		strCondition.append("ApplyDate = '" + mra.ApplyDate.replace("'", "''") + "'");
		strCondition.append("and Corp_ID = '" + Globle.curUser.Corp_ID + "'");

		strCondition.append("and MeetingRoomID = '" + escapeLiteral(roomID) + "'");
		// The four branches cover an existing booking inside the new range, starting inside and
		// ending after it, starting before and ending inside it, and covering it. Bounds are
		// shifted by one minute so touching bookings do not clash: for 09:00–10:00 the first
		// branch becomes StartTime > '08:59' and EndTime < '10:01'.
		strCondition.append("and ((StartTime> '" + SubMinute(mra.StartTime)
				+ "' and EndTime< '" + AddMinute(mra.EndTime) + "') ");
		strCondition.append("or");
		strCondition.append("(StartTime>'" + SubMinute(mra.StartTime)
				+ "' and EndTime>'" + SubMinute(mra.EndTime)
				+ "' and StartTime <'" + SubMinute(mra.EndTime) + "')");
		strCondition.append("or");
		strCondition.append("(StartTime<'" + AddMinute(mra.StartTime)
				+ "' and EndTime>'" + AddMinute(mra.StartTime)
				+ "' and EndTime<'" + AddMinute(mra.EndTime) + "')");
		strCondition.append("or");
		strCondition.append("(StartTime<'" + AddMinute(mra.StartTime)
				+ "' and EndTime>'" + SubMinute(mra.EndTime) + "'))");
		// When editing, the booking itself is excluded, otherwise it would always conflict with
		// its own stored times.
		if (requestCode == 3)
			strCondition.append(" and id <> '" + escapeLiteral(str_id) + "'");

		Utility.ExistOrNot("a_meetingRoomApply", strCondition.toString(),
				handler, MSG_WHAT_ExistOrNot);
	}

	/**
	 * A successful query means a conflicting row exists, so the booking is refused; otherwise the
	 * user confirms an update (edit mode) or an insert.
	 */
	private void checkExistResult(Message msg) {
		if (msg.what == MSG_WHAT_ExistOrNot) {
			String resp = msg.obj.toString();
			if (resp.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else {
				if (Utility.isQuerySuccess(resp)) {
					Utility.messageBox(this, "要预约的时间段已有预约");
				} else {
					if (requestCode == 3) {
						Utility.confirmMessageBox(this, "你确定要保存编辑过的预约吗？",
								handler, MSG_WHAT_ConfirmUpdate);
					} else {
						Utility.confirmMessageBox(this, "你确定要新增预约吗？",
								handler, MSG_WHAT_ConfirmSubmit);
					}
				}
			}
		}
	}

	/**
	 * Doubles single quotes so values can sit inside the quoted literals of the condition strings;
	 * null passes through unchanged.
	 */
	private String escapeLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	String[] hourMinute;

	/**
	 * Relies on picker minutes being 00 or 30: 10:00 gives 10:01 and 10:30 gives 10:31, the upper
	 * bounds used in the overlap query.
	 */
	private String AddMinute(String time) {
		hourMinute = time.split(":");
		int myHour = Integer.parseInt(hourMinute[0]);
		int myMin = Integer.parseInt(hourMinute[1]);
		if (myMin == 00) {
			myMin = 1;
		} else {
			myMin = 31;
		}
		return NumberHelper.LeftPad_Tow_Zero(myHour) + ":"
				+ NumberHelper.LeftPad_Tow_Zero(myMin);
	}

	/**
	 * Counterpart of AddMinute: 10:00 gives 09:59 and 10:30 gives 10:29. The minute is not padded,
	 * since 59 and 29 already have two digits.
	 */
	private String SubMinute(String time) {
		hourMinute = time.split(":");
		int myHour = Integer.parseInt(hourMinute[0]);
		int myMin = Integer.parseInt(hourMinute[1]);
		if (myMin == 00) {
			myMin = 59;
			myHour = myHour - 1;
		} else {
			myMin = 29;
		}
		return NumberHelper.LeftPad_Tow_Zero(myHour) + ":" + myMin;
	}

	/**
	 * Dialog replies carry "Ok" for confirmation; any other reply leaves the booking unsent.
	 */
	private void confirmSubmit(Message msg) {
		if (msg.what == MSG_WHAT_ConfirmSubmit
				&& msg.obj.toString().equals("Ok")) {
			submitData();
		}
	}

	/**
	 * The progress dialog stays until the next handler message, which for this request is
	 * MSG_WHAT_SubmitData.
	 */
	private void submitData() {
		pd = ProgressDialog.show(this, "", "正在提交数据...");
		pd.setCancelable(true);

		MeetingRoomApply mra = getData();

		String data = Globle.gson.toJson(mra);

		Utility.createIdInsertForData("a_meetingRoomApply", data, handler,
				MSG_WHAT_SubmitData);
	}

	/**
	 * On success the form is cleared after the user acknowledges, and the activity stays open for
	 * another booking.
	 */
	private void submitResult(Message msg) {
		if (msg.what == MSG_WHAT_SubmitData) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else {
				if (Utility.isQuerySuccess(str_msg)) {
					Utility.confirmMessageBox2(this, "提交预约信息成功", handler,
							MSG_WHAT_ClearForm);
				} else {
					Utility.messageBox(this, "提交失败，与服务器交互故障");
				}
			}
		}
	}

	/**
	 * Only the visible fields are reset; roomID, str_id and str_applyStatus keep their values, and
	 * the spinner goes back to its first entry.
	 */
	private void clearForm(Message msg) {
		if (msg.what == MSG_WHAT_ClearForm) {
			meetingRoomID.setText("");
			applyDate.setText("");
			startTime.setText("");
			endTime.setText("");
			userApartment.setText("");
			userTel.setText("");
			topic.setText("");
			participants.setText("");
			applyStatus.setSelection(0);
			rem.setText("");
		}
	}

	/**
	 * Builds the record from current field values; date and times are stored as typed, while the
	 * free-text fields pass through Utility.ReplaceString first. Company and user come from the
	 * logged-in user in Globle.
	 */
	private MeetingRoomApply getData() {
		MeetingRoomApply mra = new MeetingRoomApply();

		mra.MeetingRoomID = roomID;
		mra.ApplyDate = applyDate.getText().toString().trim();
		mra.StartTime = startTime.getText().toString().trim();

		mra.EndTime = endTime.getText().toString().trim();
		mra.UserID = Globle.curUser.User_ID;
		mra.UserApartment = Utility.ReplaceString(userApartment.getText()
				.toString().trim());

		mra.UserTel = Utility.ReplaceString(userTel.getText().toString().trim());
		mra.Topic = Utility.ReplaceString(topic.getText().toString().trim());
		mra.Participants = Utility.ReplaceString(participants.getText()
				.toString().trim());

		mra.ApplyStatus = str_applyStatus;
		mra.Rem = Utility.ReplaceString(rem.getText().toString().trim());
		mra.Corp_ID = Globle.curUser.Corp_ID;
		return mra;
	}

	/**
	 * Used only in edit mode, where checkExistResult asks for MSG_WHAT_ConfirmUpdate.
	 */
	private void confirmUpdate(Message msg) {
		if (msg.what == MSG_WHAT_ConfirmUpdate
				&& msg.obj.toString().equals("Ok")) {
			updateData();
		}
	}

	private void updateData() {
		pd = ProgressDialog.show(this, "", "正在提交数据...");
		pd.setCancelable(true);

		MeetingRoomApply mra = getData();
		// Setting id makes the update target the booking that was opened; a new booking leaves it
		// unset.
		mra.id = str_id;

		String data = Globle.gson.toJson(mra);

		Utility.updateForData("a_meetingRoomApply", data, handler,
				MSG_WHAT_UpdateData);
	}

	/**
	 * Unlike submitResult, success finishes the activity through MSG_WHAT_SetResult instead of
	 * clearing the form.
	 */
	private void updateResult(Message msg) {
		if (msg.what == MSG_WHAT_UpdateData) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else {
				if (Utility.isQuerySuccess(str_msg)) {
					Utility.confirmMessageBox(this, "提交预约信息成功", handler,
							MSG_WHAT_SetResult);
				} else {
					Utility.messageBox(this, "提交失败，与服务器交互故障");
				}
			}
		}
	}

	private void confirmDelete(Message msg) {
		if (msg.what == MSG_WHAT_ConfirmDelete
				&& msg.obj.toString().equals("Ok")) {
			// Deletes by id, limited to the current user's company.
			String strCondition = "id='" + escapeLiteral(str_id) + "' and Corp_ID = '"
					+ Globle.curUser.Corp_ID + "'";

			Utility.deletesForData("a_meetingRoomApply", strCondition, handler,
					MSG_WHAT_DeleteData);
		}
	}

	private void deleteResult(Message msg) {
		if (msg.what == MSG_WHAT_DeleteData) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else {
				if (Utility.isQuerySuccess(str_msg)) {
					Utility.confirmMessageBox(this, "删除成功", handler,
							MSG_WHAT_SetResult);
				} else {
					Utility.messageBox(this, "删除失败，与服务器交互故障");
				}
			}
		}
	}

	/**
	 * Reports requestCode back as the result code so the caller can tell which kind of change
	 * happened, then closes.
	 */
	private void setResult(Message msg) {
		if (msg.what == MSG_WHAT_SetResult) {
			setResult(requestCode);
			finish();
		}
	}

	/**
	 * The date picker reply is passed through Utility.separateDate before being shown.
	 */
	private void selectDate(Message msg) {
		if (msg.what == MSG_WHAT_SelectDate) {
			String str_selectedDate = msg.obj.toString();
			applyDate.setText(Utility.separateDate(str_selectedDate));
		}
	}

	/**
	 * In edit mode the stored status text chooses the initial entry; an unknown status leaves
	 * position at 0, the first entry.
	 */
	private void initSpinner() {
		String[] str = { "预定", "使用中", "已过期" };

		if (requestCode == 3) {
			for (int i = 0; i < str.length; i++) {
				if (str_applyStatus.equals(str[i])) {
					position = i;
				}
			}
		}

		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, str);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		applyStatus.setAdapter(adapter);

		applyStatus.setSelection(position);

		applyStatus.setVisibility(View.VISIBLE);

		applyStatus
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// Each selection overwrites str_applyStatus, which getData copies into the
						// record that is sent.
						str_applyStatus = adapter.getItem(arg2);
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}
				});
	}
}
