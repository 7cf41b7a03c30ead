/*
 * Form for creating a contact activity record, or editing one when the launching intent carries
 * requestCode 3. Every asynchronous result reaches myHandler as a Message: server query, insert
 * and update replies, confirmation answers, and date and time picker choices. The handler passes
 * each message to all ten handler methods, and each acts only on its own `what` code. Saving runs
 * in this order: submitData validates, a confirmation dialog answers, insertAction or updateAction
 * sends JSON built by getData, and a success dialog leads to setResult and finish. The location
 * client and two of this form's EditTexts are shared with the LocationApplication object while the
 * activity lives.
 */
package com.qualezo.yidongxiaoshou;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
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
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.adpter.MaxLengthWatcher;
import com.qualezo.model.Action;
import com.qualezo.model.SysParameter;
import com.qualezo.tool.Globle;
import com.qualezo.tool.LocationApplication;
import com.qualezo.tool.Utility;

import java.lang.reflect.Type;
import java.util.List;

public class NewActionActivity extends Activity implements View.OnClickListener{
	private TextView tv_title;
	private EditText et_topic,et_contactorid,et_custid,et_content,
	et_starttime,et_endtime,et_site,et_location,et_result,et_rem;
	private Spinner sp_acttype;
	private ArrayAdapter<String> adapter;

	private Button btn_refresh,btn_map;
	
	private int requestCode;

	private int position = 0;
	
	private String[] actTypes;
	
	private String str_acttype;

	private LocationClient mLocClient;

	//Handler消息类型
	private final int MSG_WHAT_InsertData = 1,MSG_WHAT_UpdateData=2,
			MSG_WHAT_QueryActType=3,MSG_WHAT_FinishActivity=4,
			MSG_WHAT_ConfirmSubmit=5,MSG_WHAT_ConfirmEdit=6,
			MSG_WHAT_SelectStartDate=7,MSG_WHAT_SelectStartTime=8,
			MSG_WHAT_SelectEndDate=9,MSG_WHAT_SelectEndTime=10;

	/**
	 * Shared by the start and end flows: it holds the picked date until the time message arrives
	 * and the two strings are joined.
	 */
	private String str_selectedDate,str_selectedTime;
	@SuppressLint("HandlerLeak")
	final Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs for every message, including picker and confirmation messages, so any pending
			// progress dialog closes before the next step starts.
			if (pd != null) {// 关闭等待框
				pd.dismiss();
				pd = null;
			}
			Utility.checkLoadStatus(NewActionActivity.this);

			//确认编辑
			confirmEdit(msg);
			//确认提交
			confirmSubmit(msg);
			//装载活动类型
			loadTypeResult(msg);
			//上传联络
			submitResult(msg);
			//更新联络
			updateResult(msg);
			//完成activity
			setResult(msg);
			//结束日期
			selectEndDate(msg);
			//结束时间
			selectEndTime(msg);
			//开始日期
			selectStartDate(msg);
			//开始时间
			selectStartTime(msg);
		}

	};

	private ProgressDialog pd;

	private String str_contactorid;

	private String str_custid;

	private String id;

	private String str_actionid;

	private String str_createTime;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_newaction);	
		//绑定控件
		initView();
		//装载意图传递的数据
		loadIntentData();
		//装载活动类型数据
		loadType();


		
		// The client comes from the application object. This activity's location and site fields
		// are handed to that object, and onDestroy clears them again.
		mLocClient = ((LocationApplication)getApplication()).mLocationClient;


		((LocationApplication)getApplication()).et_location = this.et_location;
		((LocationApplication)getApplication()).et_location_discribe = this.et_site;


		
	}

	//绑定控件
	private void initView() {
		tv_title = (TextView) findViewById(R.id.newaction_title);
		et_topic = (EditText) findViewById(R.id.newaction_topic);
		sp_acttype = (Spinner) findViewById(R.id.newaction_acttype);
		et_contactorid = (EditText) findViewById(R.id.newaction_contactor_id);
		et_custid = (EditText) findViewById(R.id.newaction_custid);
		et_content = (EditText) findViewById(R.id.newaction_content);
		et_starttime = (EditText) findViewById(R.id.newaction_starttime);
		et_endtime = (EditText) findViewById(R.id.newaction_endtime);
		et_site = (EditText) findViewById(R.id.newaction_site);
		et_location = (EditText) findViewById(R.id.newaction_location);
		et_result = (EditText) findViewById(R.id.newaction_result);
		et_rem = (EditText) findViewById(R.id.newaction_rem);
		
		//限制EditText的输入长度
		et_topic.addTextChangedListener(new MaxLengthWatcher(this, 40, et_topic));
		// Each field gets its own limit: topic 40, content 500, site 200, result 200, remark 500.
		et_content.addTextChangedListener(new MaxLengthWatcher(this, 500, et_content));
		et_site.addTextChangedListener(new MaxLengthWatcher(this, 200, et_site));
		et_result.addTextChangedListener(new MaxLengthWatcher(this, 200, et_result));
		et_rem.addTextChangedListener(new MaxLengthWatcher(this, 500, et_rem));
		
		//返回按钮事件
		findViewById(R.id.newaction_back).setOnClickListener(this);
		//保存按钮事件
		findViewById(R.id.newaction_save).setOnClickListener(this);
		//开始日期
		et_starttime.setOnClickListener(this);
		//结束日期
		et_endtime.setOnClickListener(this);
		//联系人
		et_contactorid.setOnClickListener(this);
		
		//定位按钮初始化
		btn_refresh = (Button) findViewById(R.id.newaction_location_cj);
		
		//定位按钮监听
		btn_refresh.setOnClickListener(this);
		
		//地图按钮初始化
		btn_map = (Button) findViewById(R.id.newaction_location_map);
		
		//地图按钮监听
		btn_map.setOnClickListener(this);

		
	}

	//装载活动类型数据
	private void loadType() {
		Utility.checkLoadStatus(this);
		pd = ProgressDialog.show(this, "", "正在加载...");
		// Asks for the a_sysParameter row with ParaID ActType for the current user's company. The
		// reply comes back as MSG_WHAT_QueryActType and is handled in loadTypeResult.
		String condition = "ParaID = 'ActType' and Corp_ID = '"+Globle.curUser.Corp_ID+"'";
		Utility.querryForData("a_sysParameter", 
				condition, myHandler, MSG_WHAT_QueryActType);
	}
	
	//装载意图传递的数据
	private void loadIntentData() {
		//3为编辑联络，请求码为requestCode；
		requestCode = getIntent().getExtras().getInt("requestCode");
		// Only 3 means edit mode; any other value is treated as a new record. The intent must
		// carry an extras bundle holding requestCode.
		if(requestCode == 3){
			Action action = (Action) getIntent().getSerializableExtra("Action");
			tv_title.setText("编辑联络");
			id = action.id;
			// id, Action_ID and CreateTime are kept so updateAction can put them back over what
			// getData builds.
			str_actionid = action.Action_ID;
			str_createTime = action.CreateTime;
			//行为类型
			str_acttype = action.ActType;
			//联络主题
			et_topic.setText(action.Topic);
			//联系人
			str_contactorid = action.Contactor_ID;
			et_contactorid.setText(action.Name);
			//客户
			str_custid = action.Cust_ID;
			et_custid.setText(action.Cust_Name);
			//联络内容
			et_content.setText(action.Description);
			//拜访地点
			et_site.setText(action.Site);
			//拜访坐标
			et_location.setText(action.Location);
			//拜访结果
			et_result.setText(action.Result);
			//活动备注
			et_rem.setText(action.Rem);

			String starttime = action.StarTime;
			String endtime = action.EndTime;
			//活动时间为14位时，处理成规定格式后显示
			if(starttime!= null && starttime.length()==14)	
				et_starttime.setText(Utility.separateDateString(starttime));
			if(endtime!= null && endtime.length()==14)	
				et_endtime.setText(Utility.separateDateString(endtime));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		//返回Intent
		case R.id.newaction_back:
			finish();
			break;
		//提交联络按钮监听
		case R.id.newaction_save:
			submitData();
			break;
		case R.id.newaction_contactor_id:
			//联系人按钮，跳转到联系人列表activity
			Intent intent0 = new Intent(this, ContactListActivity.class);
			intent0.putExtra("requestCode", 1);
			// onActivityResult checks the result code 1 returned by the contact list, not this
			// request code.
			startActivityForResult(intent0,1);
			break;
		//选择开始日期
		case R.id.newaction_starttime:
			// Only the date is picked here. selectStartDate then opens the time picker when its
			// message arrives.
			Utility.selectDate("", this, myHandler, MSG_WHAT_SelectStartDate);
			break;
		//选择结束日期
		case R.id.newaction_endtime:
			Utility.selectDate("", this, myHandler, MSG_WHAT_SelectEndDate);
			break;
		//刷新位置
		case R.id.newaction_location_cj:
			// The placeholder text stays until a location result is written into these fields. It
			// also fails the coordinate check in submitData, so saving is blocked in the meantime.
			et_location.setText("正在加载位置信息...");
			et_site.setText("正在加载位置信息...");
			setLocationOption();
			// The options are set before start(), and requestLocation() then asks for a fix.
			mLocClient.start();
			mLocClient.requestLocation();
			break;
		//查看位置
		case R.id.newaction_location_map:
			intent2map();
		default:
			break;
		}
	}

	//用百度地图展示位置
	private void intent2map() {
		Intent mapIntent = new Intent(this,UserContentLocationActivity.class);
		String str_location = et_location.getText().toString().trim();
		//如果location含坐标，则可以查看地图
		if(Utility.isMatch(str_location,"^[0-9]+(\\.[0-9]+)?,[0-9]+(\\.[0-9]+)?$")){
			String[] sss = str_location.split(",");
			double lon = Double.parseDouble(sss[0]);
			double lat = Double.parseDouble(sss[1]);
			mapIntent.putExtra("lon", lon);
			mapIntent.putExtra("LAT", lat);
			String strShow = et_site.getText().toString().trim();
			mapIntent.putExtra("show", strShow);
			startActivity(mapIntent);
		}else{
			Utility.messageBox(this,"没有坐标，不能显示地图");
		}
	}

	// 设置相关参数
	private void setLocationOption() {
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
		// Coordinates are returned in Baidu's bd09ll longitude/latitude system.
		option.setCoorType("bd09ll"); // 返回的定位结果是百度经纬度
		option.setIsNeedAddress(true);
		option.setNeedDeviceDirect(true);
		mLocClient.setLocOption(option);
	}		
	
	//提交活动数据
	private void submitData() {
		//联络主题为空
		if(et_topic.getText().toString().trim().equals("")){
			Utility.messageBox(this,"请填写主题");
			//活动类型为默认提示
		}else if(str_acttype == null || str_acttype.equals("请选择活动类型")){
			Utility.messageBox(this,"请填写活动类型");
			//联系人为空
		}else if(et_contactorid.getText().toString().equals("")){
			Utility.messageBox(this,"请填写联系人");
			//位置不是坐标
		}else if(!Utility.isMatch(et_location.getText().toString(),"^[0-9,\\.]*$")){
			Utility.messageBox(this,"请定位位置坐标");
			//通过requestCode判断，是插入数据还是更新数据
		}else if(requestCode == 3){
			//确认更新数据
			Utility.confirmMessageBox(this, "你确定编辑该活动吗？", myHandler,MSG_WHAT_ConfirmEdit);
		}else{
			//弹窗确认插入
			Utility.confirmMessageBox(this, "你确定提交该活动吗？", myHandler,MSG_WHAT_ConfirmSubmit);
		}
	}

	//获取活动数据
	private Action getData() {
		//校验是否登录
		Utility.checkLoadStatus(this);
		Action action = new Action();
		//主题
		action.Topic = Utility.ReplaceString(et_topic.getText().toString().trim());
		//活动类型
		action.ActType = str_acttype;
		//联系人id
		action.Contactor_ID = str_contactorid;
		//当前用户id
		action.User_ID = Globle.curUser.User_ID;
		//客户id
		action.Cust_ID = str_custid;
		//联络内容
		action.Description = Utility.ReplaceString(et_content.getText().toString().trim());
		//开始时间
		action.StarTime = Utility.combineDateString(et_starttime.getText().toString());
		//结束时间
		action.EndTime = Utility.combineDateString(et_endtime.getText().toString());
		//拜访地点
		action.Site = Utility.ReplaceString(et_site.getText().toString().trim());
		//位置坐标
		action.Location = et_location.getText().toString();
		//拜访结果
		action.Result = Utility.ReplaceString(et_result.getText().toString().trim());
		//活动备注
		action.Rem = Utility.ReplaceString(et_rem.getText().toString().trim());
		//公司id
		action.Corp_ID = Globle.curUser.Corp_ID;
		//创建日期
		action.CreateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		//更新日期
		action.UpdateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		//更新人id
		action.UpdaterID = Globle.curUser.User_ID;
		return action;
	}
	
	//插入活动
	private void insertAction() {
		pd = ProgressDialog.show(this, "", "正在提交数据...");
		//获取活动数据
		Action action = getData();
		//转换为Json格式
		String str_data = Globle.gson.toJson(action);
		//发送JSON
		Utility.createIdInsertForData("a_action", str_data, myHandler, MSG_WHAT_InsertData);
	}
	
	//更新活动
	private void updateAction() {
		pd = ProgressDialog.show(this, "", "正在提交数据...");
		//获取活动数据
		Action action = getData();
		// Put back after getData, which builds a fresh Action without these identity fields.
		action.id = id;
		action.Action_ID = str_actionid;
		action.CreateTime = str_createTime;
		//转换为Json格式
		String str_data = Globle.gson.toJson(action);
		//发送JSON
		Utility.updateForData("a_action", str_data, myHandler, MSG_WHAT_UpdateData);
	}

	//选择开始日期后选择时间
	private void selectStartDate(Message msg) {
		if(msg.what == MSG_WHAT_SelectStartDate){
			str_selectedDate = msg.obj.toString();
			//选择时间
			Utility.selectTime("", this, myHandler, MSG_WHAT_SelectStartTime);
		}
	}
	
	//显示开始时间
	private void selectStartTime(Message msg) {
		if(msg.what == MSG_WHAT_SelectStartTime){
			str_selectedTime = msg.obj.toString();
			// The picked date and time strings are joined first and then formatted as one value
			// for display.
			String dtdate = str_selectedDate + str_selectedTime;
			String pdate = Utility.separateDateString(dtdate);
			et_starttime.setText(pdate);
		}
	}

	//选择结束日期后选择时间
	private void selectEndDate(Message msg) {
		if(msg.what == MSG_WHAT_SelectEndDate){
			str_selectedDate = msg.obj.toString();
			//选择时间
			Utility.selectTime("", this, myHandler, MSG_WHAT_SelectEndTime);
		}
	}
	
	//显示结束时间
	private void selectEndTime(Message msg) {
		if(msg.what == MSG_WHAT_SelectEndTime){
			str_selectedTime = msg.obj.toString();
			String dtdate = str_selectedDate + str_selectedTime;
			String pdate = Utility.separateDateString(dtdate);
			et_endtime.setText(pdate);
		}
	}
	
	//确认提交操作
	private void confirmSubmit(Message msg) {
		if(msg.what == MSG_WHAT_ConfirmSubmit){
			String result = msg.obj.toString();
			// Only an "Ok" answer continues. Any other answer leaves the form as it is.
			if(result.equals("Ok")){
				insertAction();
			}
		}
	}

	//确认编辑操作
	private void confirmEdit(Message msg) {
		if(msg.what == MSG_WHAT_ConfirmEdit){
			String result = msg.obj.toString();
			if(result.equals("Ok")){
				updateAction();
			}
		}
	}
	
	//处理加载活动类型的结果
	private void loadTypeResult(Message msg) {
		if(msg.what == MSG_WHAT_QueryActType){
			String resp = msg.obj.toString();
			if (resp.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(resp)) {
				parserTypeData(resp);
			}else{
				Utility.messageBox(this, "加载联络类型失败，与服务器交互出现故障！");
			}
		}
	}
	
	//解析活动类型
	private void parserTypeData(String data) {
		String jsonStr = Utility.getQueryResultRowsStr(data);
		Type type = new TypeToken<List<SysParameter>>(){}.getType();
		List<SysParameter> list_sp = Globle.gson.fromJson(jsonStr, type);
		// The prompt entry always comes first. If Data is "A,B", the split gives three entries
		// with the prompt at index 0, which submitData rejects. An empty query result gives only
		// the prompt.
		String s = "请选择活动类型,";
		if(list_sp.size()>0)
			s = s + list_sp.get(0).Data;
		actTypes = s.split(",");
		initSpinner(actTypes);
	}
	
	private void initSpinner(String[] c) {
		//更新时，确定原分类默认值
		if(requestCode == 3){
			for (int i = 0; i < c.length; i++) {
				if(str_acttype.equals(c[i]))
					position = i;
			}
		}
		// 将可选内容与ArrayAdapter连接起来
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, c);
		// 设置下拉列表的风格
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// 将adapter 添加到spinner中
		sp_acttype.setAdapter(adapter);
		// 设置默认值
		sp_acttype.setSelection(position);
		// 设置可见
		sp_acttype.setVisibility(View.VISIBLE);
		//添加Spinner事件监听
		sp_acttype.setOnItemSelectedListener(new MySpinnerListener());
	}

	/**
	 * Keeps str_acttype in step with the spinner, which is what getData and submitData read.
	 */
	private class MySpinnerListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> adapter, View arg1,
				int position, long id) {
			// 记录选中的活动类型
			str_acttype = NewActionActivity.this.adapter.getItem(position);
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
	}
	
	//插入执行结果
	private void submitResult(Message msg) {
		if(msg.what == MSG_WHAT_InsertData){
			String resp = msg.obj.toString();
			if (resp.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(resp)) {
				// Dismissing this dialog sends MSG_WHAT_FinishActivity, which closes the form.
				Utility.confirmMessageBox2(this, "提交成功",
						myHandler, MSG_WHAT_FinishActivity);
			}else{
				Utility.messageBox(this, "上传失败，与服务器交互出现故障！");
			}
		}
	}
	
	//更新执行结果
	private void updateResult(Message msg) {
		if(msg.what == MSG_WHAT_UpdateData){
			String resp = msg.obj.toString();
			if (resp.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(resp)) {
				Utility.confirmMessageBox2(this, "更新成功", myHandler, MSG_WHAT_FinishActivity);
			}else{
				Utility.messageBox(this, "上传失败，与服务器交互出现故障！");
			}
		}
	}
	
	//结束Activity
	private void setResult(Message msg) {
		if(msg.what == MSG_WHAT_FinishActivity){
			// Calls Activity.setResult(int) with requestCode as the result code, so the caller
			// gets 3 after an edit.
			setResult(requestCode);
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		//关闭定位请求
		mLocClient.stop();
		((LocationApplication)getApplication()).et_location = null;
		((LocationApplication)getApplication()).et_location_discribe = null;
		super.onDestroy();
	}

	//带有返回结果的Intent
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 1 is what the contact list is expected to return. The data extras must then
		// hold the contact ID, name, customer ID and customer name.
		if(resultCode == 1){
			
			str_contactorid = data.getExtras().getString("Contact_ID");
			//联系人
			String name = data.getExtras().getString("Name");
			et_contactorid.setText(name);
			
			str_custid = data.getExtras().getString("Cust_ID");
			//客户
			String custName = data.getExtras().getString("Cust_Name");
			et_custid.setText(custName);
		}

	}

}
