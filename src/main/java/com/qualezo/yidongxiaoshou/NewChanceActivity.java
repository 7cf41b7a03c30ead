/*
 * Shows a form for creating a new sales opportunity or, when the launch intent carries requestCode
 * 3 and a Chance, editing that existing one. onCreate fills the views from the intent first,
 * because the two spinners need requestCode and the stored values to pick their initial entries.
 * Every async result comes back through the single handler field, and each to_/select method
 * reacts only to its own msg.what code. A save runs through validation, then a confirm dialog,
 * then an insert or update built by getData, then a success dialog, and finally setResult and
 * finish.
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
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.adpter.MaxLengthWatcher;
import com.qualezo.model.Chance;
import com.qualezo.model.SysParameter;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.util.List;

public class NewChanceActivity extends Activity implements View.OnClickListener{

	/**
	 * Contact and customer are stored twice: the visible names sit in the EditTexts, while
	 * str_contactorid and str_custid hold the IDs that are actually sent.
	 */
	private EditText et_topic,et_contactorid,et_custid,et_estamount,et_requirement,et_chancedate;
	private Spinner sp_chancestatus,sp_estsuccess;
	private ArrayAdapter<String> adapter,madapter;
	private int requestCode;
	private String str_chancestatus,str_chanceid,str_createTime,id,str_success;
	private String str_contactorid,str_custid;
	
	private TextView tv_title;
	
	private ProgressDialog pd;
	
	/**
	 * These are the msg.what codes the handler dispatches on, and each value must stay distinct.
	 * SubmitData and UpdateData carry server replies, the two Confirm codes carry the confirm
	 * dialog's answer, and SetResult closes the screen.
	 */
	private int MSG_WHAT_SubmitData = 1,MSG_WHAT_InitSpinner=2,MSG_WHAT_UpdateData=3,
			MSG_WHAT_SetResult=4,MSG_WHAT_ConfirmSubmit=5,MSG_WHAT_ConfirmUpdate=6,MSG_WHAT_SelectChanceDate=7;
	
	/**
	 * Index of the stored status within the loaded list. It stays 0, the placeholder entry, when
	 * nothing matches or when creating a new opportunity.
	 */
	private int position;
	
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
			to_UploadSuccess(msg);
			to_SetResult(msg);
			to_InitSpinnerData(msg);
			to_SubmitData(msg);
			to_UpDateData(msg);
			selectChanceDate(msg);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_newchance);
		initView();
		loadIntentData();
		loadChanceStatus();
		initSuccessSpinner();
	}
	
	private void initView() {
		et_topic = (EditText) findViewById(R.id.newchance_topic);
		et_contactorid = (EditText) findViewById(R.id.newchance_contactor_id);
		et_custid = (EditText) findViewById(R.id.newchance_customer);
		sp_chancestatus = (Spinner) findViewById(R.id.newchance_chancestatus);
		et_estamount=(EditText) findViewById(R.id.newchance_est_amount);
		sp_estsuccess=(Spinner) findViewById(R.id.newchance_est_success);
		et_requirement = (EditText) findViewById(R.id.newchance_requirement);
		et_chancedate = (EditText) findViewById(R.id.newchance_chance_date);
		
		tv_title = (TextView) findViewById(R.id.newchance_title);
		
		et_topic.addTextChangedListener(new MaxLengthWatcher(this, 100,
				et_topic));
		et_estamount.addTextChangedListener(new MaxLengthWatcher(this, 20,
				et_estamount,true));
		et_requirement.addTextChangedListener(new MaxLengthWatcher(this, 500,
				et_requirement));
		
		findViewById(R.id.newchance_back).setOnClickListener(this);
		findViewById(R.id.newchance_save).setOnClickListener(this);
		
		et_chancedate.setOnClickListener(this);
		et_contactorid.setOnClickListener(this);
	}
	
	private void loadChanceStatus() {
		pd = ProgressDialog.show(NewChanceActivity.this, "", "正在加载...");
		pd.setCancelable(true);
		Utility.checkLoadStatus(this);
		// Selects the ChanceStatus parameter row for the current user's company. Its reply arrives
		// as MSG_WHAT_InitSpinner.
		String condition = "ParaID = 'ChanceStatus' and Corp_ID = '"+Globle.curUser.Corp_ID+"'";
		Utility.querryForData("a_sysParameter",condition,
				handler, MSG_WHAT_InitSpinner);
	}
	
	private void initSpinner(String[] str) {
		// In edit mode this scans for the saved status. If it occurs more than once, the last
		// match wins.
		if (requestCode == 3) {
			for (int i = 0; i < str.length; i++) {
				if (str_chancestatus.equals(str[i])) {
					position = i;
				}
			}
		}
		adapter = new ArrayAdapter<String>(NewChanceActivity.this,
				android.R.layout.simple_spinner_item, str);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_chancestatus.setAdapter(adapter);
		sp_chancestatus.setSelection(position);
		sp_chancestatus.setVisibility(View.VISIBLE);
		
		sp_chancestatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> view, View arg1, int arg2,
					long arg3) {
				
				// The spinner reports its current item here, including the initial one. In new
				// mode that initial item is the placeholder, which the save check rejects.
				str_chancestatus = adapter.getItem(arg2);
		
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}
	
	/**
	 * Offers three fixed likelihood levels and preselects the saved one in edit mode. The first
	 * level is the default otherwise.
	 */
	private void initSuccessSpinner(){
		String []suc={"高","中","低"};
		int p = 0;
		if (requestCode == 3) {
			for (int i = 0; i < suc.length; i++) {
				if (str_success.equals(suc[i])) {
					p = i;
				}
			}
		}
		madapter = new ArrayAdapter<String>(NewChanceActivity.this,
				android.R.layout.simple_spinner_item, suc);
		madapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_estsuccess.setAdapter(madapter);
		sp_estsuccess.setSelection(p);
		sp_estsuccess.setVisibility(View.VISIBLE);
		
		sp_estsuccess.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				str_success=madapter.getItem(arg2);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}
	
	private void loadIntentData() {
		// getExtras() is read without a null check, so the launching intent must always supply an
		// int "requestCode".
		requestCode = getIntent().getExtras().getInt("requestCode");
		
		if (requestCode == 3) {
			Chance c = (Chance) getIntent().getSerializableExtra("Chance");
			tv_title.setText(R.string.chance_edittitle);
			
			// Keeps the record's id, Chance_ID and CreateTime so that updateChance can send them
			// back unchanged.
			id = c.id;
			str_chanceid = c.Chance_ID;
			str_createTime = c.CreateTime;
			str_chancestatus = c.ChanceStatus;

			et_topic.setText(c.Topic);
			et_estamount.setText(c.Est_Amount);
			str_success=c.Est_Success;
			et_requirement.setText(c.Requirement);
			str_contactorid = c.Contactor_ID;
			str_custid = c.Cust_ID;
			et_contactorid.setText(c.Contactor_Name);
			et_custid.setText(c.Cust_Name);
			String date = c.Chance_Date;
			// The stored date goes through Utility.separateDate before display. getData reverses
			// this with combineDateString when saving.
			et_chancedate.setText(Utility.separateDate(date));
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.newchance_back:
			finish();
			break;

		case R.id.newchance_save:
			Utility.checkLoadStatus(this);
			// Each check in order shows one message and stops. A confirm dialog appears only when
			// topic, status, amount and date are all present.
			if(et_topic.getText().toString().equals("")){
				Utility.messageBox(NewChanceActivity.this, "请填写主题");
			}else if (str_chancestatus == null || str_chancestatus.equals("请选择商机状态")) {
				// status list may not have loaded yet
				Utility.messageBox(NewChanceActivity.this, "请选择商机状态");
			}else if(et_estamount.getText().toString().equals("")){
				Utility.messageBox(NewChanceActivity.this, "请填写预计金额");
			}else if(et_chancedate.getText().toString().equals("")){
				Utility.messageBox(NewChanceActivity.this, "请填写需求日期");
			}else {
				// The confirm dialog's answer comes back through the handler with the Confirm
				// code, and the insert or update only runs after that.
				if (requestCode == 3) {
					Utility.confirmMessageBox(NewChanceActivity.this,
							"你确定更新该商机吗？", handler, MSG_WHAT_ConfirmUpdate);
				} else {
					Utility.confirmMessageBox(NewChanceActivity.this, "你确定提交该商机吗？",
							handler, MSG_WHAT_ConfirmSubmit);
				}
			}
			break;
			
		case R.id.newchance_contactor_id:
			Intent intent = new Intent(NewChanceActivity.this,ContactListActivity.class);
			// The contact list is opened with request code 2, and onActivityResult accepts its
			// answer only when the result code is 2.
			intent.putExtra("requestCode", 2);
			startActivityForResult(intent,2);
		    break;
		    
		case R.id.newchance_chance_date:
			Utility.selectDate("",this,handler,MSG_WHAT_SelectChanceDate);
		    break;
		}
	}
	
	private void selectChanceDate(Message msg){
		if (msg.what == MSG_WHAT_SelectChanceDate) {
			String str_selectedDate = msg.obj.toString();
			et_chancedate.setText(Utility.separateDate(str_selectedDate));
		}
	}
	
	private void to_SubmitData(Message msg) {
		if (msg.what == MSG_WHAT_ConfirmSubmit) {
			String msgStr = msg.obj.toString();
			// Only the answer "Ok" proceeds. Any other answer leaves the form open without sending
			// anything.
			if (msgStr.equals("Ok")) {
				insertChance();
			}
		}
	}

	private void to_UpDateData(Message msg) {
		if (msg.what == MSG_WHAT_ConfirmUpdate) {
			String msgStr = msg.obj.toString();
			if (msgStr.equals("Ok")) {
				updateChance();
			}
		}
	}
	
	/**
	 * Builds the record from the current form and spinner state plus the logged-in user. The
	 * topic, amount and requirement text pass through Utility.ReplaceString before they are
	 * stored.
	 */
	private Chance getData() {
		Utility.checkLoadStatus(this);
		Chance c = new Chance();
		c.Topic = Utility.ReplaceString(et_topic.getText().toString().trim());
		c.Contactor_ID = str_contactorid;
		c.Operator_ID = Globle.curUser.User_ID;
		c.Cust_ID = str_custid;
		c.ChanceStatus = str_chancestatus;
		c.Est_Amount = Utility.ReplaceString(et_estamount.getText().toString().trim());
		c.Est_Success=str_success;
		c.Requirement = Utility.ReplaceString(et_requirement.getText().toString().trim());
		c.Chance_Date = Utility.combineDateString(et_chancedate.getText()
				.toString());
		c.Corp_ID = Globle.curUser.Corp_ID;
		// Both timestamps carry the text of a DATE_FORMAT(NOW()) expression rather than a value
		// taken from the device clock.
		c.CreateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		c.UpdateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		c.UpdaterID = Globle.curUser.User_ID;
		return c;
	}
	
	private void insertChance() {
		pd = ProgressDialog.show(NewChanceActivity.this, "", "正在提交数据...");
		pd.setCancelable(true);
		Chance c = getData();
		String data = Globle.gson.toJson(c);
		// The server reply is routed back as MSG_WHAT_SubmitData to to_UploadSuccess.
		Utility.createIdInsertForData("a_chance", data, handler,
				MSG_WHAT_SubmitData);
	}
	
	private void updateChance() {
		pd = ProgressDialog.show(NewChanceActivity.this, "", "正在更新数据...");
		pd.setCancelable(true);
		Chance c = getData();
		c.id = id;
		c.Chance_ID = str_chanceid;
		// Overwrites the fresh CreateTime expression from getData with the original value, so an
		// edit changes only UpdateTime.
		c.CreateTime = str_createTime;
		String data = Globle.gson.toJson(c);
		Utility.updateForData("a_chance", data, handler, MSG_WHAT_UpdateData);
	}
	
	private void to_UploadSuccess(Message msg) {
		if (msg.what == MSG_WHAT_SubmitData) {
			String str_msg = msg.obj.toString();
			// A reply of exactly "timeout" is treated as a network failure. Any other reply is
			// parsed as a server result.
			if (str_msg.equals("timeout")) {
				Utility.messageBox(NewChanceActivity.this, "操作超时，请检查网络后重试。");
			} else {
				if (Utility.isQuerySuccess(str_msg)) {
					// On success, acknowledging this dialog sends MSG_WHAT_SetResult, which closes
					// the screen.
					Utility.confirmMessageBox2(NewChanceActivity.this, "新增成功",
							handler, MSG_WHAT_SetResult);
				} else {
					Utility.messageBox(NewChanceActivity.this, "新增失败，与服务器交互出现故障");
				}
			}
		}

		if (msg.what == MSG_WHAT_UpdateData) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.messageBox(NewChanceActivity.this, "操作超时，请检查网络后重试。");
			} else {
				if (Utility.isQuerySuccess(str_msg)) {
					Utility.confirmMessageBox2(NewChanceActivity.this, "更新成功",
							handler, MSG_WHAT_SetResult);
				} else {
					Utility.messageBox(NewChanceActivity.this, "更新失败，与服务器交互出现故障");
				}
			}
		}
	}
	
	private void to_SetResult(Message msg) {
		if (msg.what == MSG_WHAT_SetResult) {
			// The field requestCode is reused as the result code, so the caller receives 3 after
			// an edit.
			setResult(requestCode);
			finish();
		}
	}
	
	private void to_InitSpinnerData(Message msg) {
		if (msg.what == MSG_WHAT_InitSpinner) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.messageBox(NewChanceActivity.this, "操作超时，请检查网络后重试。");
			} else {
				if (Utility.isQuerySuccess(str_msg)) {
					List<SysParameter> list_sp = Globle.gson.fromJson(
							Utility.getQueryResultRowsStr(str_msg),
							new TypeToken<List<SysParameter>>() {
							}.getType());
					// Puts the placeholder before the first parameter row's comma-separated Data.
					// For Data "A,B" the list becomes the placeholder, "A" and "B". With no rows,
					// split drops the trailing empty string, leaving only the placeholder.
					String s = "请选择商机状态,";
					if (list_sp.size() > 0) {
						s += list_sp.get(0).Data;
					}
					String [] str = s.split(",");
					initSpinner(str);
					
				} else {
					Utility.messageBox(NewChanceActivity.this, "加载失败，与服务器交互出现故障");
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);	
		// A result code of 2 means a contact was picked. Its contact ID and name and its customer
		// ID and name replace the current ones together.
		if(resultCode == 2){
			str_contactorid = data.getExtras().getString("Contact_ID");
			String name = data.getExtras().getString("Name");
			et_contactorid.setText(name);
			
			str_custid = data.getExtras().getString("Cust_ID");
			String custName = data.getExtras().getString("Cust_Name");
		    et_custid.setText(custName);
		}
	}

}
