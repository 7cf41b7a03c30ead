/*
 * Runs the daily clock-in and clock-out screen: it loads the user's permitted operations, then the
 * server time, then today's attendance row, and keeps two global flags that decide whether arrival
 * or departure may still be submitted. Every network reply and dialog answer comes back as a
 * Message on one handler, which hands it to each to_/result method in turn; each method ignores
 * messages whose what does not match its own constant. Arrival inserts a new row, while departure
 * first re-reads today's row and then updates it with the leave fields. Location text and
 * coordinates are filled into two views that are registered on the application object and released
 * again in onDestroy.
 */
package com.qualezo.shujucaiji;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.activity.BaseActivity;
import com.qualezo.adpter.MaxLengthWatcher;
import com.qualezo.model.Attendance;
import com.qualezo.model.WebService_Result;
import com.qualezo.tool.Globle;
import com.qualezo.tool.LocationApplication;
import com.qualezo.tool.Utility;
import com.qualezo.yidongxiaoshou.UserContentLocationActivity;

import java.util.List;

public class AttendanceActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Shared client owned by LocationApplication; this screen only configures, starts and stops
	 * it.
	 */
	private LocationClient mLocClient;
	private TextView tv_time, tv_address, tv_cord;
	private EditText et_rem;
	private Button iv_back, iv_search, btn_refresh, btn_map;
	private ImageView iv_leave, iv_arrive;
	private ProgressDialog pd;
	private String str_date, str_time, str_datetime,str_rem,str_cord;
	/**
	 * Message codes are 1 to 10 and must stay distinct, because every handler method is called for
	 * every message and filters only on this value.
	 */
	private int MSG_WHAT_LOADTIME = 0x001;
	private int MSG_WHAT_SUBMITARRIVEDATA = 0x002;
	private int MSG_WHAT_LOADDATA = 0x003;
	private int MSG_WHAT_CHEKDATE = 0x004;
	private int MSG_WHAT_CONFIRMARRIVE = 0x005;
	private int MSG_WHAT_CONFIRMLEAVE = 0x006;
	private int MSG_WHAT_ATTENDSUCCESS = 0x007;
	private int MSG_WHAT_SUBMITLEAVEDATA = 0x008;
	private int MSG_WHAT_QueryOperateList = 0x009;
	private int MSG_WHAT_InitFailed = 10;
	/**
	 * Operation list parsed from the queryOperateList reply; setOperateForm uses it to configure
	 * the search button.
	 */
	private String[] operateArray = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_attendance);
		initView();
		// The address and coordinate views are handed to the application object so that location
		// results can be shown here; onDestroy clears both references again.
		mLocClient = ((LocationApplication) getApplication()).mLocationClient;
		((LocationApplication) getApplication()).tv_location_discribe = tv_address;
		((LocationApplication) getApplication()).tv_location = tv_cord;

		// This dialog stays up through the operate-list, server-time and date-check requests, and
		// is dismissed by to_CheckDate or by an earlier failure path.
		pd = ProgressDialog.show(AttendanceActivity.this, "", "正在加载...");
		queryOperateList(handler, MSG_WHAT_QueryOperateList);
	}

	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			to_LoadTime(msg);
			to_LoadData(msg);
			to_CheckDate(msg);
			to_ConfirmArrive(msg);
			to_ConfirmLeave(msg);
			to_FinishActivity(msg);
			to_ShowArriveResult(msg);
			to_ShowLeaveResult(msg);
			getOperateResult(msg);
			initFailed(msg);
		}
	};
	
	private void initView() {
		tv_time = (TextView) findViewById(R.id.attendance_time);
		tv_address = (TextView) findViewById(R.id.attendance_address);
		tv_cord = (TextView) findViewById(R.id.attendance_cord);
		et_rem=(EditText)findViewById(R.id.attendance_rem);
		
		iv_back = (Button) findViewById(R.id.attendance_back);
		iv_search = (Button) findViewById(R.id.attendance_search);
		iv_leave = (ImageView) findViewById(R.id.attendance_leave);
		iv_arrive = (ImageView) findViewById(R.id.attendance_arrive);
		btn_refresh = (Button) findViewById(R.id.attendance_refresh);
		btn_map = (Button) findViewById(R.id.attendance_map);
		
		et_rem.addTextChangedListener(new MaxLengthWatcher(AttendanceActivity.this,200,et_rem));
		
		iv_back.setOnClickListener(this);
		iv_search.setOnClickListener(this);
		iv_leave.setOnClickListener(this);
		iv_arrive.setOnClickListener(this);
		btn_refresh.setOnClickListener(this);
		btn_map.setOnClickListener(this);
	}

	private void setLocationOption() {
		LocationClientOption option = new LocationClientOption();
		// High accuracy mode with bd09ll coordinates, plus address and direction requests; the
		// address is what ends up in the location text view.
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setCoorType("bd09ll");
		option.setIsNeedAddress(true);
		option.setNeedDeviceDirect(true);
		mLocClient.setLocOption(option);
	}

	/**
	 * Startup step one: on success it continues to loadTime, while a timeout or failure shows a
	 * dialog whose answer posts MSG_WHAT_InitFailed and closes the screen.
	 */
	private void getOperateResult(Message msg) {
		if (msg.what == MSG_WHAT_QueryOperateList) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.confirmMessageBox2(AttendanceActivity.this, "操作超时，请检查网络后重试。", handler, MSG_WHAT_InitFailed);
			} else if (Utility.isQuerySuccess(str_msg)) {
				operateArray = parserOperateList(str_msg);
				setOperateForm(iv_search, "查看",operateArray);
				loadTime();
			} else {
				Utility.confirmMessageBox2(AttendanceActivity.this, "加载失败，与服务器交互出现故障", handler, MSG_WHAT_InitFailed);
			}
		}
	}
	
	/**
	 * Clears the loading dialog before finishing so it does not outlive the activity.
	 */
	private void initFailed(Message msg) {
		if (msg.what == MSG_WHAT_InitFailed) {
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
			finish();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.attendance_back:
			finish();
			break;
		case R.id.attendance_search: {
			Intent intent = new Intent(AttendanceActivity.this,
					AttendanceListActivity.class);
			startActivity(intent);
			finish();
			break;
		}
		// The placeholder text fails the coordinate pattern, so arrive, leave and map refuse to
		// act until a new location has been written into the view.
		case R.id.attendance_refresh:
			tv_address.setText("正在加载位置信息...");
			tv_cord.setText("正在加载位置信息...");
			loadAddress();
			break;
		case R.id.attendance_map:
			intent2map();
			break;
		case R.id.attendance_arrive:
			// Coordinates must be only digits, commas and dots, which rejects the loading
			// placeholder; only then is the confirm dialog shown, and its "Ok" reply starts
			// saveData via to_ConfirmArrive.
			Utility.checkLoadStatus(AttendanceActivity.this);
			str_cord = tv_cord.getText().toString().trim();
			if(!Utility.isMatch(str_cord, "^[0-9,\\.]*$")){
				Utility.messageBox(AttendanceActivity.this, "请刷新定位信息");
				break;
			}
			Utility.confirmMessageBox(AttendanceActivity.this, "确定要打卡吗？", handler, MSG_WHAT_CONFIRMARRIVE);
			break;
		case R.id.attendance_leave:
			// Same coordinate check as arrival, but a confirmed "Ok" reply goes through
			// to_ConfirmLeave to loadData, which re-reads today's row before updating it.
			Utility.checkLoadStatus(AttendanceActivity.this);
			str_cord = tv_cord.getText().toString().trim();
			if(!Utility.isMatch(str_cord, "^[0-9,\\.]*$")){
				Utility.messageBox(AttendanceActivity.this, "请刷新定位信息");
				break;
			}
			Utility.confirmMessageBox(AttendanceActivity.this, "确定要打卡吗？", handler, MSG_WHAT_CONFIRMLEAVE);
			break;
		default:
			break;
		}
	}

	/**
	 * The coordinate text is "longitude,latitude"; for example "116.4,39.9" gives lon 116.4 and
	 * lat 39.9, passed under the extra keys "lon" and "LAT" together with the address text under
	 * "show".
	 */
	private void intent2map() {
		Intent i2map = new Intent(AttendanceActivity.this,
				UserContentLocationActivity.class);
		String str_location = tv_cord.getText().toString().trim();
		if(Utility.isMatch(str_location, "^[0-9,\\.]*$")){
			String[] str = str_location.split(",");
			double lon = Double.parseDouble(str[0]);
			double lat = Double.parseDouble(str[1]);
			i2map.putExtra("lon", lon);
			i2map.putExtra("LAT", lat);
			String strShow = tv_address.getText().toString().trim();
			i2map.putExtra("show", strShow);
			startActivity(i2map);
		}else{
			Utility.messageBox(AttendanceActivity.this, "没有坐标，不能显示地图");
		}
		
	}

	private void loadTime() {
		Utility.loadSeverTime("a_attendance", "1=1", handler, MSG_WHAT_LOADTIME);
	}

	/**
	 * The server time string has the form YYYYMMDDhhmmss: characters 0 to 7 become str_date, which
	 * is used in the row query and in saved records, and characters 8 to 13 become str_time. They
	 * are shown as "YYYY-MM-DD" and "hh:mm:ss" separated by a tab. On success the loading dialog
	 * is kept open for checkDate.
	 */
	private void to_LoadTime(Message msg) {
		if (msg.what == MSG_WHAT_LOADTIME) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				dismissPD();
				Utility.messageBox(AttendanceActivity.this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(str_msg)) {
				WebService_Result ws_r=Globle.gson.fromJson(str_msg, WebService_Result.class);
				str_datetime = ws_r.Data;
				str_date = str_datetime.substring(0, 8); // 取日期“年月日”
				str_time = str_datetime.substring(8, 14);// 取时间“时分秒”
				String str_date1 = str_datetime.substring(0, 4) + "-"
						+ str_datetime.substring(4, 6) + "-"
						+ str_datetime.substring(6, 8);// 取日期“年月日”
				String str_time1 = str_datetime.substring(8, 10) + ":"
						+ str_datetime.substring(10, 12) + ":"
						+ str_datetime.substring(12, 14);// 取时间“时分秒”
				tv_time.setText(str_date1 + "\t" + str_time1);
				checkDate();
			} else {
				dismissPD();
				Utility.messageBox(AttendanceActivity.this, "与服务器交互出现故障");
			}
		}
	}

	private void loadAddress() {
		setLocationOption();
		mLocClient.start();
		mLocClient.requestLocation();
	}

	private void dismissPD() {
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
	}

	/**
	 * Looks up today's row for this user and company by matching str_date inside Date, so loadTime
	 * must have finished first or str_date is null.
	 */
	private void loadData() {
		Utility.checkLoadStatus(AttendanceActivity.this);
		String condition = "UserID ='" + Globle.curUser.User_ID
				+ "' and Date like '%" + str_date + "%' and Corp_ID = '"
				+ Globle.curUser.Corp_ID + "'";
		Utility.querryForData("a_attendance", condition, handler,
				MSG_WHAT_LOADDATA);
	}

	/**
	 * Only the first matching row is used; its id, arrival fields, remark and CreateTime are
	 * carried into the update so that the row keeps its arrival data.
	 */
	private void to_LoadData(Message msg) {
		if (msg.what == MSG_WHAT_LOADDATA) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.messageBox(AttendanceActivity.this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(str_msg)) {
				List<Attendance> list = Globle.gson.fromJson(Utility.getQueryResultRowsStr(str_msg),
						new TypeToken<List<Attendance>>() {
						}.getType());

				if (list.size() == 0) {
					Utility.messageBox(AttendanceActivity.this,
							"您还没上班打卡，请先上班打卡");
				} else {
					String id = list.get(0).id;
					String arriveAddress = list.get(0).ArriveLocation;
					String arriveTime = list.get(0).ArriveTime;
					String rem = list.get(0).Rem;
					String createTime = list.get(0).CreateTime;
					String arriveCord=list.get(0).ArriveCord;

					updateData(id, arriveTime, arriveAddress, arriveCord,rem,createTime);
				}
			} else {
				Utility.messageBox(AttendanceActivity.this, "与服务器交互出现故障");
			}
		}
	}

	private void checkDate() {
		Utility.checkLoadStatus(AttendanceActivity.this);
		String strCondition = "UserID ='" + Globle.curUser.User_ID
				+ "' and Date like '%" + str_date + "%' and Corp_ID = '"
				+ Globle.curUser.Corp_ID + "'";
		Utility.querryForData("a_attendance", strCondition, handler,
				MSG_WHAT_CHEKDATE);
	}

	/**
	 * Sets the global flags from today's row: with no row both are true; otherwise arrival is
	 * allowed only while ArriveTime is blank and departure only while LeaveTime is blank. On
	 * timeout or failure the flags are left as they were.
	 */
	private void to_CheckDate(Message msg) {
		if (msg.what == MSG_WHAT_CHEKDATE) {
			dismissPD();
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.messageBox(AttendanceActivity.this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(str_msg)) {
				int count=Utility.getQueryResultCount(str_msg);
				if (count == 0) {
					Globle.ARRIVE_FLAG = true;
					Globle.LEAVE_FLAG = true;
				} else {
					List<Attendance> l = Globle.gson.fromJson(Utility.getQueryResultRowsStr(str_msg),
							new TypeToken<List<Attendance>>() {
							}.getType());
					String s_arriveTime = l.get(0).ArriveTime.trim();
					String s_leaveTime = l.get(0).LeaveTime.trim();

					if (s_arriveTime.equals("")) {
						Globle.ARRIVE_FLAG = true;
					} else {
						Globle.ARRIVE_FLAG = false;
					}

					if (s_leaveTime.equals("")) {
						Globle.LEAVE_FLAG = true;
					} else {
						Globle.LEAVE_FLAG = false;
					}
				}
			} else {
				Utility.messageBox(AttendanceActivity.this, "与服务器交互出现故障");
			}
		}
	}

	/**
	 * Clears ARRIVE_FLAG before the insert is sent so that a second tap is refused while the
	 * request is pending; to_ShowArriveResult sets it back to true if the server reports failure.
	 */
	private void saveData() {
		if (Globle.ARRIVE_FLAG == true) {
			pd = ProgressDialog.show(AttendanceActivity.this, "", "正在提交...");
			Globle.ARRIVE_FLAG = false;
			Attendance a=new Attendance();
			a.UserID = Globle.curUser.User_ID;
			a.Date = str_date;
			a.ArriveTime = str_time;
			a.ArriveLocation = tv_address.getText().toString().trim();
			a.ArriveCord = tv_cord.getText().toString().trim();
			a.AttendStatus = "出勤";
			a.ReviewStatus = "未审核";
			a.Rem=Utility.ReplaceString(et_rem.getText().toString().trim());
			a.Corp_ID = Globle.curUser.Corp_ID;
			// CreateTime is sent as the text of a SQL expression, not as a formatted time.
			a.CreateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
			a.UpdaterID=Globle.curUser.User_ID;
			String strData=Globle.gson.toJson(a);
			Utility.insertForData("a_attendance", strData, handler, MSG_WHAT_SUBMITARRIVEDATA);
		} else {
			Utility.messageBox(AttendanceActivity.this, "已经打过卡了！");
		}
	}

	/**
	 * The new remark is appended to the stored one, so clocking out never drops the arrival
	 * remark. LEAVE_FLAG is cleared while the request is pending and is restored by
	 * to_ShowLeaveResult on failure.
	 */
	private void updateData(String id,String arriveTime, String arriveLocation, String arriveCord,String rem,String createTime) {
		str_rem=Utility.ReplaceString(rem+et_rem.getText().toString());
		
		if (Globle.LEAVE_FLAG == true) {
			pd = ProgressDialog.show(AttendanceActivity.this, "", "正在提交...");
			Globle.LEAVE_FLAG = false;
			Attendance a=new Attendance();
			a.id=id;
			a.UserID = Globle.curUser.User_ID;
			a.Date = str_date;
			a.ArriveTime = arriveTime;
			a.ArriveCord = arriveCord;
			a.ArriveLocation = arriveLocation;
			a.LeaveTime = str_time;
			a.LeaveLocation = tv_address.getText().toString().trim();
			a.LeaveCord = tv_cord.getText().toString().trim();
			a.AttendStatus = "出勤";
			a.ReviewStatus = "未审核";
			a.Rem=str_rem;
			a.Corp_ID = Globle.curUser.Corp_ID;
			// The original CreateTime is kept, and only UpdateTime carries the SQL expression.
			a.CreateTime = createTime;
			a.UpdateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
			a.UpdaterID=Globle.curUser.User_ID;
			String strData=Globle.gson.toJson(a);
			Utility.updateForData("a_attendance", strData, handler, MSG_WHAT_SUBMITLEAVEDATA);
		} else {
			Utility.messageBox(AttendanceActivity.this, "已经打过卡了！");
		}
	}

	/**
	 * Success leads to a dialog whose answer posts MSG_WHAT_ATTENDSUCCESS, and to_FinishActivity
	 * then switches to the list screen. A timeout does not restore the flag.
	 */
	private void to_ShowArriveResult(Message msg) {
		if (msg.what == MSG_WHAT_SUBMITARRIVEDATA) {
			dismissPD();
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.messageBox(AttendanceActivity.this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(str_msg)) {
				Utility.confirmMessageBox2(AttendanceActivity.this, "打卡成功", handler,
						MSG_WHAT_ATTENDSUCCESS);
			} else {
				Globle.ARRIVE_FLAG = true;
				Utility.messageBox(AttendanceActivity.this, "上班考勤失败，与服务器交互出现故障");
			}
		}
	}

	private void to_ShowLeaveResult(Message msg) {
		if (msg.what == MSG_WHAT_SUBMITLEAVEDATA) {
			dismissPD();
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.messageBox(AttendanceActivity.this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(str_msg)) {
				Utility.confirmMessageBox2(AttendanceActivity.this, "打卡成功", handler,
						MSG_WHAT_ATTENDSUCCESS);
			} else {
				Globle.LEAVE_FLAG = true;
				Utility.messageBox(AttendanceActivity.this, "下班考勤失败，与服务器交互出现故障");
			}
		}
	}

	private void to_FinishActivity(Message msg) {
		if (msg.what == MSG_WHAT_ATTENDSUCCESS) {
			Intent intent = new Intent(AttendanceActivity.this,
					AttendanceListActivity.class);
			startActivity(intent);
			finish();
		}
	}

	private void to_ConfirmArrive(Message msg) {
		// Only the "Ok" answer of the confirm dialog continues; any other answer does nothing.
		if (msg.what == MSG_WHAT_CONFIRMARRIVE && msg.obj.toString().equals("Ok")) {
			saveData();
		}
	}

	private void to_ConfirmLeave(Message msg) {
		if (msg.what == MSG_WHAT_CONFIRMLEAVE && msg.obj.toString().equals("Ok")) {
			loadData();
		}
	}

	@Override
	public void onDestroy() {
		// Stops location updates and removes this screen's views from the application object so
		// later location results are not written into a destroyed layout.
		mLocClient.stop();
		((LocationApplication) getApplication()).tv_location = null;
		((LocationApplication) getApplication()).tv_location_discribe = null;
		super.onDestroy();
	}

}
