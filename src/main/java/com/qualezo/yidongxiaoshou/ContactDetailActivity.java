/*
 * Shows one contact's details and offers calling and texting. The Contact_ID extra drives a single
 * v_contacts query limited to the user's company. The reply reaches the handler, which fills the
 * text views from the first returned row. The call and SMS buttons read their numbers back from
 * those views, so they do nothing until the data has loaded and the field is non-empty.
 */
package com.qualezo.yidongxiaoshou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.model.Contact;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.util.List;

public class ContactDetailActivity extends Activity implements View.OnClickListener {
	
	private TextView tv_contactID,tv_contactName,tv_sex,tv_custID,
	tv_contactPosition,tv_contactDepartment,tv_tel,tv_cellPhone,tv_email,tv_Im,tv_rem;
	private ImageView iv_cellphone,iv_tel,iv_pushmsg;
	private ProgressDialog pd;
	private String str_contactID;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_contactdetail);
		initView();
		initData();
	}
	
	private void initView(){
		tv_contactID = (TextView) findViewById(R.id.contactdetail_contactID);
		tv_contactName = (TextView) findViewById(R.id.contactdetail_contactName);
		tv_sex = (TextView) findViewById(R.id.contactdetail_sex);
		tv_custID = (TextView) findViewById(R.id.contactdetail_custID);
		tv_contactPosition = (TextView) findViewById(R.id.contactdetail_zhiwu);
		tv_contactDepartment = (TextView) findViewById(R.id.contactdetail_bumen);
		tv_tel = (TextView) findViewById(R.id.contactdetail_tel);
		tv_cellPhone = (TextView) findViewById(R.id.contactdetail_cellphone);
		tv_email = (TextView) findViewById(R.id.contactdetail_email);
		tv_Im = (TextView) findViewById(R.id.contactdetail_IM);
		tv_rem = (TextView) findViewById(R.id.contactdetail_rem);
		iv_cellphone = (ImageView) findViewById(R.id.contactdetail_take_cellphone);
		iv_tel = (ImageView) findViewById(R.id.contactdetail_take_tel);
		iv_pushmsg = (ImageView) findViewById(R.id.contactdetail_pushmsg);
		findViewById(R.id.contactdetail_back).setOnClickListener(this);
		iv_cellphone.setOnClickListener(this);
		iv_tel.setOnClickListener(this);
		iv_pushmsg.setOnClickListener(this);
	}
	
	private void initData(){
		str_contactID = getIntent().getExtras().getString("Contact_ID");
		pd = ProgressDialog.show(this, "", "正在加载...");
		pd.setCancelable(true);
		Utility.checkLoadStatus(this);
		// Quotes are doubled so the id stays inside its SQL literal, for example a'b becomes a''b;
		// a missing id is concatenated as the text null.
		String contactID = str_contactID == null ? null : str_contactID.replace("'", "''");
		String condition = "Contact_ID = '" + contactID
				+ "' and Corp_ID = '"+Globle.curUser.Corp_ID+"'";
		// Code 1 is the only request made here, so the handler treats every message as this
		// query's reply.
		Utility.querryForData("v_contacts", condition, handler, 1);
	}
	
	private void parserResp(String data) {
		List<Contact> list = null;
		list = Globle.gson.fromJson(Utility.getQueryResultRowsStr(data),new TypeToken<List<Contact>>() {}.getType());
		// Only the first row is shown; an empty result leaves the views as they were, with no
		// message.
		if(list.size()>0){
			tv_contactID.setText(list.get(0).Contact_ID);
			tv_contactName.setText(list.get(0).Name);
			tv_custID.setText(list.get(0).Cust_Name);
			tv_sex.setText(list.get(0).Sex);
			tv_contactDepartment.setText(list.get(0).ContactDepartment);
			tv_contactPosition.setText(list.get(0).ContactPosition);
			tv_tel.setText(list.get(0).Tel);
			tv_cellPhone.setText(list.get(0).CellPhone);
			tv_email.setText(list.get(0).Email);
			tv_Im.setText(list.get(0).IM);
			tv_rem.setText(list.get(0).Rem);
		}
	}
	
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String str_msg = msg.obj.toString();
			// The progress dialog is closed on every path: before the timeout message, or after
			// parsing or the failure message otherwise.
			if(str_msg.equals("timeout")){
				if (pd != null) {
					pd.dismiss();
					pd = null;
				}
				Utility.messageBox(ContactDetailActivity.this, "操作超时，请检查网络后重试。");
			}else{
				if(Utility.isQuerySuccess(str_msg)){
					parserResp(str_msg);
				}else
					Utility.messageBox(ContactDetailActivity.this, "加载失败，与服务器交互故障");
				
				if (pd != null) {
					pd.dismiss();
					pd = null;
				}
			}
		}
		
	};

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.contactdetail_back:
			finish();
			break;
		case R.id.contactdetail_take_tel://拨打电话
			String tel_number = tv_tel.getText().toString();
			if(!tel_number.equals("")){
				// ACTION_CALL places the call at once rather than opening the dialer, which on
				// Android needs the CALL_PHONE permission; empty text skips it.
				Intent intent1 = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel_number));  
	            startActivity(intent1);
			}
			break;
		case R.id.contactdetail_take_cellphone://拨打电话
			String cell_number = tv_cellPhone.getText().toString();
			if(!cell_number.equals("")){
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + cell_number));  
	            startActivity(intent);
			}
			break;
		case R.id.contactdetail_pushmsg://发送短信
			// Texting uses the mobile number, passed to SendSMSActivity under the number extra.
			String sms_number = tv_cellPhone.getText().toString();
			if(!sms_number.equals("")){
				Intent intent2 = new Intent(this,SendSMSActivity.class);
				intent2.putExtra("number",sms_number);
		        startActivity(intent2);
			}
			break;
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results from screens started here are passed on to the superclass without any handling.
		super.onActivityResult(requestCode, resultCode, data);
	}
	

}
