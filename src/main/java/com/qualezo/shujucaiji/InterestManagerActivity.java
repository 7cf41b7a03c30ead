/*
 * Lets the user enter, view or edit one interest record (topic, type, remark, coordinates and
 * location description) and sends it as JSON to the a_interest table. Every server call is
 * asynchronous and carries a message code. The single myHandler dismisses the progress dialog and
 * then passes each message to every onMessage_ method, and each of those acts only on its own
 * code. Startup is a chain: without extras, the operate list loads first; then the InterestType
 * parameter fills the spinner; then loadIntentData fetches the selected record when extras exist.
 * The location fields are lent to the application object while the activity lives.
 */
package com.qualezo.shujucaiji;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.activity.BaseActivity;
import com.qualezo.adpter.MaxLengthWatcher;
import com.qualezo.model.SysParameter;
import com.qualezo.model.interest;
import com.qualezo.tool.Globle;
import com.qualezo.tool.LocationApplication;
import com.qualezo.tool.Utility;
import com.qualezo.yidongxiaoshou.UserContentLocationActivity;

import java.util.List;

public class InterestManagerActivity extends BaseActivity {
	private EditText tb_Topic;
	private Spinner sp_interestType;
	private EditText tb_Rem;
	private EditText tb_PickLocation;
	private EditText tb_Loc_Describe;
	private EditText tb_PickTime;
	private TextView tv_PickTime_title;
	private Button btn_Refresh;
	private Button btn_Map;
	private Button btn_Submit;
	private String[] interestTypeData;
	/**
	 * Nulls are serialized, so unset fields of an interest still appear as JSON keys; HTML
	 * escaping is off, so characters such as < or ' are sent as typed.
	 */
	private Gson gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
	/**
	 * Message codes must stay distinct because every handler method filters on msg.what; insert
	 * and update both reply with i_msg_submmitData, so one result handler serves both.
	 */
	private int i_msg_submmitData = 1;
	private int i_msg_loadSysParam = 2;
	private int i_msg_confirmSubmmit = 3;
	private int i_msg_confirmUpdate = 4;
	private int i_msg_loadIntentData = 5;
	private int MSG_WHAT_QueryOperateList = 6;
	private int MSG_WHAT_InitFailed = 7;
	private LocationClient mLocClient;
	private ProgressDialog pd;
	/**
	 * Parsed from the operate-list reply and passed to InterestListActivity by the search button;
	 * stays null when the activity was opened with extras.
	 */
	private String[] operateArray = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_interest_input);
		initView();
		// 等待框
		pd = ProgressDialog.show(this, "", "正在加载...");
		pd.setCancelable(true);
		// Extras mean an existing record is opened; without them, permissions are fetched before
		// the type list and the form is for a new record.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle == null) {
			queryOperateList(myHandler, MSG_WHAT_QueryOperateList);
		} else {
			initData();
		}
		// Giving the text fields to the application object lets the shared location client fill
		// them; onDestroy clears these references.
		mLocClient = ((LocationApplication) getApplication()).mLocationClient;
		((LocationApplication) getApplication()).et_location = tb_PickLocation;
		((LocationApplication) getApplication()).et_location_discribe = tb_Loc_Describe;
		btn_Submit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Utility.checkLoadStatus(InterestManagerActivity.this);
				if (checkInput()) {
					// The label selects the mode, because loadIntentData relabels the button "编 辑"
					// for edit. The confirm box's reply code therefore decides between insert and
					// update, and each is carried out only on an "Ok" reply.
					if (btn_Submit.getText().equals("提 交")) {
						Utility.confirmMessageBox(
								InterestManagerActivity.this,
								"数据将被提交，是否继续?", myHandler, i_msg_confirmSubmmit);
					}
					if (btn_Submit.getText().equals("编 辑")) {
						Utility.confirmMessageBox(
								InterestManagerActivity.this,
								"数据将被修改，是否继续?", myHandler, i_msg_confirmUpdate);
					}

				}
			}
		});
		btn_Refresh.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// One button serves two modes: it locates in entry mode, and in view mode
				// loadIntentData relabels it "地图" so it opens the map. Options are set before
				// start so the fix includes address and direction.
				if (btn_Refresh.getText().equals("定位")) {
					tb_Loc_Describe.setText("正在加载位置信息...");
					tb_PickLocation.setText("正在加载位置信息...");
					setLocationOption();
					mLocClient.start();
					mLocClient.requestLocation();
				}
				if (btn_Refresh.getText().equals("地图")) {
					intent2map();
				}
			}
		});
		btn_Map.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				intent2map();
			}
		});
		findViewById(R.id.interest_Title_back).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		findViewById(R.id.interest_search).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						Bundle pBundle = new Bundle();
						pBundle.putStringArray("OperateArray", operateArray);
						openActivity(InterestListActivity.class, pBundle);

					}
				});

	}

	/**
	 * Must run before anything else in onCreate touches the views; topic and description are
	 * capped at 200 characters and remark at 500.
	 */
	private void initView() {
		tb_Topic = (EditText) findViewById(R.id.interest_Topic);
		tb_Rem = (EditText) findViewById(R.id.interest_Rem);
		tb_PickLocation = (EditText) findViewById(R.id.interest_PickLocation);
		tb_Loc_Describe = (EditText) findViewById(R.id.interest_Loc_Describe);
		tb_PickTime = (EditText) findViewById(R.id.interest_PickTime);
		tv_PickTime_title = (TextView) findViewById(R.id.interest_PickTime_title);
		btn_Refresh = (Button) findViewById(R.id.interest_btn_refresh);
		btn_Map = (Button) findViewById(R.id.interest_btn_map);
		btn_Submit = (Button) findViewById(R.id.interest_btn_submmit);
		sp_interestType = (Spinner) findViewById(R.id.interest_type);
		tb_Topic.addTextChangedListener(new MaxLengthWatcher(this, 200,
				tb_Topic));
		tb_Rem.addTextChangedListener(new MaxLengthWatcher(this, 500, tb_Rem));
		tb_Loc_Describe.addTextChangedListener(new MaxLengthWatcher(this, 200,
				tb_Loc_Describe));

	}

	/**
	 * Asks for the comma-separated interest types of the current user's company;
	 * onMessage_loadSystemParam handles the reply.
	 */
	private void initData() {
		Utility.querryForData("a_sysParameter", "ParaID='InterestType' and "
				+ "Corp_ID = '" + Globle.curUser.Corp_ID + "'", myHandler,
				i_msg_loadSysParam);

	}

	/**
	 * Both timeout and failure use confirmMessageBox2 with MSG_WHAT_InitFailed, so dismissing the
	 * box closes the activity through initFailed; success continues the startup chain with
	 * initData.
	 */
	private void getOperateResult(Message msg) {
		if (msg.what == MSG_WHAT_QueryOperateList) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.confirmMessageBox2(this, "操作超时，请检查网络后重试。",
						myHandler, MSG_WHAT_InitFailed);
			} else if (Utility.isQuerySuccess(str_msg)) {
				operateArray = parserOperateList(str_msg);
				setOperateForm(btn_Submit, "新增", operateArray);
				initData();
			} else {
				Utility.confirmMessageBox2(this, "加载失败，与服务器交互出现故障",
						myHandler, MSG_WHAT_InitFailed);

			}
		}
	}

	private void initFailed(Message msg) {
		if (msg.what == MSG_WHAT_InitFailed) {
			finish();
		}
	}

	/**
	 * Expects "lon,lat" as two unsigned decimals: "116.40,39.91" gives lon 116.40 and lat 39.91. A
	 * negative value, a space or a third field fails the pattern and shows a message instead.
	 */
	private void intent2map() {
		String str_location = tb_PickLocation.getText().toString().trim();
		String str_describe = tb_Loc_Describe.getText().toString().trim();
		if (!Utility.isMatch(str_location,
				"^[0-9]+(\\.[0-9]+)?,[0-9]+(\\.[0-9]+)?$")
				|| str_location.split(",").length < 2) {
			Utility.messageBox(this, "没有坐标，无法显示地图");
		} else {
			String[] str = str_location.split(",");
			double lon = Double.parseDouble(str[0]);
			double lat = Double.parseDouble(str[1]);
			Intent intent = new Intent(this, UserContentLocationActivity.class);
			intent.putExtra("action", "interest");
			intent.putExtra("show", str_describe);
			intent.putExtra("lon", lon);
			intent.putExtra("LAT", lat);
			startActivity(intent);
		}
	}

	// 获取位置信息
	private void setLocationOption() {
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationMode.Hight_Accuracy);// 设置定位模式
		option.setCoorType("bd09ll");// 返回的定位结果是百度经纬度
		option.setIsNeedAddress(true);// 返回的定位结果包含地址信息
		option.setNeedDeviceDirect(true);// 返回的定位结果包含手机机头的方向
		mLocClient.setLocOption(option);
	}

	/**
	 * The location pattern allows only digits, commas and dots. An empty field passes, but the
	 * placeholder text left while a fix is pending fails and asks for a refresh.
	 */
	private boolean checkInput() {
		boolean bReturn = false;
		interest idata = readFormData();
		if (idata.Topic.equals("")) {
			Utility.messageBox(this, "请输入标题");
		} else if (idata.Rem.equals("")) {
			Utility.messageBox(this, "请输入内容");
		} else if (!Utility.isMatch(idata.Location, "^[0-9,\\.]*$")) {
			Utility.messageBox(this, "请刷新定位信息");
		} else {
			bReturn = true;
		}
		return bReturn;
	}

	private void ClearForm() {
		tb_Topic.setText("");
		sp_interestType.setSelection(0);
		tb_Rem.setText("");
		tb_PickLocation.setText("");
		tb_Loc_Describe.setText("");
	}

	/**
	 * interestTypeData is set by onMessage_loadSystemParam before loadIntentData runs, so it is
	 * non-null here.
	 */
	private void showData(interest idata) {
		tb_Topic.setText(idata.Topic);
		if (interestTypeData.length > 0)
			sp_interestType.setSelection(Utility.getStringPosition(
					idata.InterestType, interestTypeData));
		tb_Rem.setText(idata.Rem);
		tb_PickLocation.setText(idata.Location);
		tb_Loc_Describe.setText(idata.Loc_Describe);
		// The DATE_FORMAT pattern used on save yields 14 digits (4+2+2+2+2+2), so only that form
		// is split for display; any other stored length is shown unchanged.
		if (idata.PickTIme.length() == 14)
			tb_PickTime.setText(Utility.separateDateString(idata.PickTIme));
		else
			tb_PickTime.setText(idata.PickTIme);
	}

	/**
	 * The id comes only from the extras, so a new record carries a null id, which gson still
	 * writes.
	 */
	private interest readFormData() {
		Utility.checkLoadStatus(this);
		interest idata = new interest();
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			idata.id = bundle.getString("id");
		}
		idata.Topic = Utility.ReplaceString(tb_Topic.getText().toString());
		// Needs the spinner to have been filled by onMessage_loadSystemParam; before that there is
		// no selected item.
		idata.InterestType = sp_interestType.getSelectedItem().toString();
		idata.Rem = Utility.ReplaceString(tb_Rem.getText().toString());
		idata.Location = tb_PickLocation.getText().toString();
		idata.Loc_Describe = Utility.ReplaceString(tb_Loc_Describe.getText()
				.toString());
		// The time fields hold the text of a SQL DATE_FORMAT(NOW()) expression rather than a time
		// taken on the device.
		idata.PickTIme = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		idata.PickUserID = Globle.curUser.User_ID;
		idata.Corp_ID = Globle.curUser.Corp_ID;
		idata.UpdateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		idata.UpdaterID = Globle.curUser.User_ID;
		return idata;
	}

	private void SubmmitData() {
		pd = ProgressDialog.show(this, "", "正在提交...");
		pd.setCancelable(true);
		interest idata = readFormData();
		// Only an insert sets CreateTime; UpdateData sends what readFormData builds.
		idata.CreateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		String str_data = gson.toJson(idata);
		Utility.insertForData("a_interest", str_data, myHandler,
				i_msg_submmitData);

	}

	private void UpdateData() {
		pd = ProgressDialog.show(this, "", "正在提交...");
		pd.setCancelable(true);
		interest idata = readFormData();
		String str_data = gson.toJson(idata);
		Utility.updateForData("a_interest", str_data, myHandler,
				i_msg_submmitData);
	}

	private void onMessage_submmitData(Message msg) {
		if (msg.what == i_msg_submmitData) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(str_msg)) {
				Utility.messageBox(this, "数据提交成功");
				// Clearing runs after both inserts and edits; the pick time field is left as it
				// was.
				ClearForm();
			} else {
				Utility.messageBox(this, "数据提交失败");
			}
		}
	}

	private void onMessage_confirmSubmmit(Message msg) {
		if (msg.what == i_msg_confirmSubmmit) {
			if (msg.obj.toString().equals("Ok")) {
				SubmmitData();
			}
		}
	}

	private void onMessage_confirmUpdate(Message msg) {
		if (msg.what == i_msg_confirmUpdate) {
			if (msg.obj.toString().equals("Ok")) {
				UpdateData();
			}
		}
	}

	private void onMessage_loadIntentData(Message msg) {
		if (msg.what == i_msg_loadIntentData) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(str_msg)) {
				// The query filters by numeric id and company, and only the first returned row is
				// shown.
				java.util.List<interest> sMonitorList = gson.fromJson(
						Utility.getQueryResultRowsStr(str_msg),
						new TypeToken<List<interest>>() {
						}.getType());
				if (sMonitorList == null || sMonitorList.isEmpty()) {
					Utility.messageBox(this, "获取数据失败");
					return;
				}
				interest data = sMonitorList.get(0);
				showData(data);
			} else {
				Utility.messageBox(this, "获取数据失败");
			}
		}
	}

	private void onMessage_loadSystemParam(Message msg) {
		if (msg.what == i_msg_loadSysParam) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(str_msg)) {
				java.util.List<SysParameter> sMonitorList = gson.fromJson(
						Utility.getQueryResultRowsStr(str_msg),
						new TypeToken<List<SysParameter>>() {
						}.getType());
				if (sMonitorList == null || sMonitorList.isEmpty()) {
					Utility.messageBox(this, "获取用户定义数据失败");
					return;
				}
				SysParameter sp = sMonitorList.get(0);
				// A Data value of "A,B,C" gives three entries under the spinner prompt. Loading
				// the record only after this keeps showData from matching against an empty type
				// list.
				interestTypeData = sp.Data.split(",");
				Utility.initSpinner(this, sp_interestType, "选择标记类型",
						interestTypeData);
				loadIntentData();
			} else {
				Utility.messageBox(this, "获取用户定义数据失败");
			}
		}
	}

	private void loadIntentData() {
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			// A non-null "action" extra is required whenever extras exist. "view" hides search and
			// submit and shows the pick time; "edit" relabels submit; any other value keeps the
			// entry layout but still loads the record.
			if (bundle.getString("action").equals("view")) {
				Button btn = (Button) findViewById(R.id.interest_search);
				btn.setVisibility(View.INVISIBLE);
				btn_Submit.setVisibility(View.INVISIBLE);
				btn_Refresh.setText("地图");
				btn_Map.setVisibility(View.GONE);
				tb_PickTime.setVisibility(View.VISIBLE);
				tv_PickTime_title.setVisibility(View.VISIBLE);
			}
			if (bundle.getString("action").equals("edit")) {
				btn_Submit.setText("编 辑");
				btn_Submit.setVisibility(View.VISIBLE);
			}
			String str_SelectedId = bundle.getString("id");
			// The id must be all digits before it is placed into the query text; otherwise nothing
			// is queried.
			if (str_SelectedId == null
					|| !Utility.isMatch(str_SelectedId, "^[0-9]+$")) {
				Utility.messageBox(this, "获取数据失败");
				return;
			}
			Utility.querryForData("a_interest", " id = " + str_SelectedId
					+ " and Corp_ID = '" + Globle.curUser.Corp_ID + "'",
					myHandler, i_msg_loadIntentData);
		}
	}

	/**
	 * Every message, including confirm-box replies, first dismisses and nulls the dialog so it is
	 * closed only once. It is then offered to all handlers, each of which ignores codes other than
	 * its own.
	 */
	final Handler myHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
			onMessage_submmitData(msg);
			onMessage_loadSystemParam(msg);
			onMessage_confirmSubmmit(msg);
			onMessage_confirmUpdate(msg);
			onMessage_loadIntentData(msg);
			getOperateResult(msg);
			initFailed(msg);
			return true;
		}
	});

	@Override
	public void onDestroy() {
		// Stops location updates and drops the field references, so the application no longer
		// holds this activity's views.
		mLocClient.stop();
		((LocationApplication) getApplication()).et_location = null;
		((LocationApplication) getApplication()).et_location_discribe = null;
		super.onDestroy();
	}
}
