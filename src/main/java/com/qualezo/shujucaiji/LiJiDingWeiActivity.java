/*
 * Lets the user take one location fix, view it on a map, and upload it with a description and
 * remark, and optionally switch on repeating automatic upload. A refresh applies location options
 * and starts the LocationClient held by LocationApplication, to which this screen hands its two
 * location fields. Saving sends a RealTimeLocation as JSON, and the handler reports the outcome.
 * The auto-upload checkbox appears only when the operation list from the launching intent grants
 * it; it schedules or cancels a repeating AlarmManager broadcast to AutoPostGPS and changes the
 * scan interval, and its state and interval persist in the "ljdw_setting" preferences on every
 * pause.
 */
package com.qualezo.shujucaiji;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.qualezo.R;
import com.qualezo.activity.BaseActivity;
import com.qualezo.adpter.MaxLengthWatcher;
import com.qualezo.model.RealTimeLocation;
import com.qualezo.service.AutoPostGPS;
import com.qualezo.tool.Globle;
import com.qualezo.tool.LocationApplication;
import com.qualezo.tool.Utility;
import com.qualezo.yidongxiaoshou.UserContentLocationActivity;

public class LiJiDingWeiActivity extends BaseActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private LocationClient mLocClient;
	private EditText et_location, et_loc_discribe;
	private EditText et_rem;
	private Button iv_back, iv_save, btn_map, btn_refresh, sure;
	private CheckBox cb_auto;
	private ProgressDialog pd;
	private EditText input_jg;
	private RelativeLayout layout_jg;
	private SharedPreferences.Editor editor;
	private SharedPreferences sp;
	/**
	 * Interval in minutes, as text. Only the confirm button changes it, so restoring preferences
	 * fills input_jg but leaves this at "10" until confirmed; "10" becomes 10 × 60 × 1000 = 600000
	 * ms where it is parsed.
	 */
	private String set_time = "10";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_lijidingwei);
		Utility.checkLoadStatus(this);
		initView();
		init();
	}

	public void init() {
		// The client and the two fields live on the application object, shared beyond this
		// activity; onDestroy stops the client and sets the fields back to null.
		mLocClient = ((LocationApplication) getApplication()).mLocationClient;
		((LocationApplication) getApplication()).et_location = et_location;
		((LocationApplication) getApplication()).et_location_discribe = et_loc_discribe;
	}

	public void initView() {
		iv_back = (Button) findViewById(R.id.ljdw_back);
		iv_save = (Button) findViewById(R.id.ljdw_save);
		et_location = (EditText) findViewById(R.id.ljdw_location);
		et_loc_discribe = (EditText) findViewById(R.id.ljdw_location_name);
		et_rem = (EditText) findViewById(R.id.ljdw_rem);
		btn_refresh = (Button) findViewById(R.id.ljdw_refresh);
		btn_map = (Button) findViewById(R.id.ljdw_map);
		cb_auto = (CheckBox) findViewById(R.id.ljdw_auto);
		layout_jg = (RelativeLayout) findViewById(R.id.ljdw_jg_layout);
		input_jg = (EditText) findViewById(R.id.ljdw_jg_input);
		sure = (Button) findViewById(R.id.ljdw_jg_sure);

		sp = getSharedPreferences("ljdw_setting", 0);
		boolean b_ischecked = sp.getBoolean("autoupload_set", false);
		String str_time = sp.getString("autoupload_time", "10");
		// Restoring runs before the checked-change listener is attached below, so setChecked here
		// neither starts an alarm nor changes location options.
		if (b_ischecked) {
			cb_auto.setChecked(true);
			layout_jg.setVisibility(View.VISIBLE);
			input_jg.setText(str_time);
		} else {
			cb_auto.setChecked(false);
		}

		// 判断用户是否有自动上传权限
		String[] operateArray = getIntent().getStringArrayExtra("OperateArray");
		// Operation names come from the "OperateArray" extra that RealTimePositionActivity puts in
		// the bundle; without the auto-upload operation, both the checkbox and the interval row
		// are hidden.
		boolean hasAutoupload = getOperateAuthority("自动上传", operateArray);
		if (hasAutoupload) {
			cb_auto.setVisibility(View.VISIBLE);
		} else {
			cb_auto.setVisibility(View.GONE);
			layout_jg.setVisibility(View.GONE);
		}

		iv_back.setOnClickListener(this);
		iv_save.setOnClickListener(this);
		btn_map.setOnClickListener(this);
		btn_refresh.setOnClickListener(this);
		cb_auto.setOnCheckedChangeListener(this);
		sure.setOnClickListener(this);

		// Both free-text fields are held to 200 characters by MaxLengthWatcher.
		et_rem.addTextChangedListener(new MaxLengthWatcher(this, 200, et_rem));
		et_loc_discribe.addTextChangedListener(new MaxLengthWatcher(this, 200,
				et_loc_discribe));
	}

	public void initSave() {
		// The user can cancel the dialog; the handler checks pd for null before dismissing, so
		// either order works.
		pd = ProgressDialog.show(this, "", "正在上传...");
		pd.setCancelable(true);
		Utility.checkLoadStatus(this);
		RealTimeLocation rtl = new RealTimeLocation();
		rtl.User_ID = Globle.curUser.User_ID;
		rtl.Location = et_location.getText().toString();
		rtl.Description = Utility.ReplaceString(et_loc_discribe.getText()
				.toString());
		rtl.Rem = Utility.ReplaceString(et_rem.getText().toString());
		// The time field carries a SQL DATE_FORMAT expression as text rather than a device clock
		// value; its pattern gives 14 digits, year through second, the length
		// LocationDetailActivity formats.
		rtl.Time = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		rtl.Corp_ID = Globle.curUser.Corp_ID;

		String strData = Globle.gson.toJson(rtl);
		// The result comes back to handler with what 1, and obj is either "timeout" or the server
		// response text.
		Utility.insertForData("a_realtimeLocation", strData, handler, 1);
	}

	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Dismissed first for every message, so no progress dialog outlives the request.
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
			if (msg.what == 1) {
				String str_msg = msg.obj.toString();
				if (str_msg.equals("timeout")) {
					Utility.messageBox(LiJiDingWeiActivity.this, "操作超时，请检查网络后重试。");
				} else {
					if (Utility.isQuerySuccess(str_msg)) {
						// The success dialog is given this handler and code 2, and message 2 ends
						// the activity below.
						Utility.confirmMessageBox2(LiJiDingWeiActivity.this,
								"上传成功", handler, 2);
					} else {
						Utility.messageBox(LiJiDingWeiActivity.this, "上传失败");
					}
				}
			}
			if (msg.what == 2) {
				finish();
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ljdw_back:
			finish();
			break;
		case R.id.ljdw_save:
			// Only digits, commas and dots pass, so the loading text set by refresh blocks saving
			// until a coordinate replaces it; an empty field also passes because the pattern
			// allows zero characters.
			if (!Utility.isMatch(et_location.getText().toString(),
					"^[0-9,\\.]*$")) {
				Utility.messageBox(this, "请刷新定位信息");
				return;
			}
			initSave();
			break;
		case R.id.ljdw_refresh:
			et_location.setText("正在加载位置信息...");
			et_loc_discribe.setText("正在加载位置信息...");
			checkLoad();
			break;
		case R.id.ljdw_map:
			intent2map();
			break;
		case R.id.ljdw_jg_sure:
			// Empty input leaves set_time empty and schedules nothing, "0" is refused, and any
			// other value starts the alarm at once with that many minutes.
			set_time = input_jg.getText().toString().trim();
			if (set_time.equals("")) {
				Toast.makeText(LiJiDingWeiActivity.this, "设置了默认上传！", 1)
						.show();
			} else if (set_time.equals("0")) {
				Toast.makeText(LiJiDingWeiActivity.this, "设置不合理,请重新设置！", 1)
						.show();
			} else {
				Toast.makeText(LiJiDingWeiActivity.this,
						"设置了每" + set_time + "分钟上传一次！", 1).show();
				startAlarm();
			}

			break;
		}
	}

	/**
	 * 进入地图显示页面
	 */
	private void intent2map() {
		Intent i2map = new Intent(this, UserContentLocationActivity.class);
		String str_location = et_location.getText().toString().trim();
		// Needs exactly two unsigned decimal numbers, longitude first: "116.40,39.91" gives lon
		// 116.40 and lat 39.91. Anything else, including negative values, shows a message instead;
		// latitude goes under the capitalised key "LAT".
		if (Utility.isMatch(str_location,
				"^[0-9]+(\\.[0-9]+)?,[0-9]+(\\.[0-9]+)?$")) {
			String[] parts = str_location.split(",");
			double lon = Double.parseDouble(parts[0]);
			double lat = Double.parseDouble(parts[1]);
			i2map.putExtra("lon", lon);
			i2map.putExtra("LAT", lat);
			String strShow = et_loc_discribe.getText().toString().trim();
			i2map.putExtra("show", strShow);
			startActivity(i2map);
		} else {
			Utility.messageBox(this, "没有坐标，不能显示地图");
		}
	}

	/**
	 * 以指定时间间隔上传
	 */
	private void startAlarm() {
		Intent intent = new Intent(this, AutoPostGPS.class);
		// The same class, request code 0 and flag are used in onCheckedChanged, so the
		// PendingIntent built there matches this one and cancel stops this schedule; scheduling
		// again replaces it.
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		long firstime = SystemClock.elapsedRealtime();

		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		// The first broadcast is due at once, since the trigger is the current elapsed time;
		// ELAPSED_REALTIME_WAKEUP wakes the device and counts time spent asleep.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime,
				Integer.parseInt(set_time) * 60 * 1000, sender);
	}

	/**
	 * 根据时间间隔跟新定位
	 */
	private void setLocationOption() {
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy); // 设置定位模式
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setIsNeedAddress(true); // 返回地址详细信息
		option.setNeedDeviceDirect(true);
		// A scan span is set only while auto-upload is checked, using the same minutes as the
		// alarm; otherwise the option keeps the library default.
		if (cb_auto.isChecked()) {
			option.setScanSpan(Integer.parseInt(set_time) * 60 * 1000);
			
		}
		// Each call replaces the client's whole option set, so unchecking drops the scan span set
		// earlier.
		mLocClient.setLocOption(option);

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			Utility.checkLoadStatus(this);
			// Manual save is off while automatic upload runs and comes back when it is switched
			// off.
			iv_save.setEnabled(false);
			setLocationOption();
			layout_jg.setVisibility(View.VISIBLE);
			// Uses the current set_time, which is "10" or the last confirmed value, not
			// necessarily what input_jg shows.
			startAlarm();

		} else {
			iv_save.setEnabled(true);
			setLocationOption();
			// Clearing the field makes onPause fall back to set_time when saving the interval.
			input_jg.setText("");
			layout_jg.setVisibility(View.GONE);
			Intent intent = new Intent(this, AutoPostGPS.class);
			PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent,
					PendingIntent.FLAG_IMMUTABLE);
			// 获取闹钟管理器
			AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
			alarm.cancel(sender);

		}
	}

	/**
	 * 刷新定位
	 */
	private void checkLoad() {
		// Options are applied before start, so a refresh uses the current auto-upload interval.
		setLocationOption();
		mLocClient.start();
	}

	@Override
	protected void onPause() {
		// 获取sharedPreferences对象
		sp = getSharedPreferences("ljdw_setting", 0);
		editor = sp.edit();
		// 往文件里写入键值对
		editor.putBoolean("autoupload_set", cb_auto.isChecked());
		// An empty field saves set_time instead, unless it is null; a typed but unconfirmed value
		// is saved as it stands.
		if (input_jg.getText().toString().equals("")) {
			if (set_time != null)
				editor.putString("autoupload_time", set_time);
		} else {
			editor.putString("autoupload_time", input_jg.getText().toString());
		}

		// commit writes synchronously before super.onPause runs.
		editor.commit();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// The client belongs to the application, so it is stopped here and does not keep running
		// after this screen closes.
		mLocClient.stop();
		((LocationApplication) getApplication()).et_location = null;
		((LocationApplication) getApplication()).et_location_discribe = null;
		super.onDestroy();
	}

}
