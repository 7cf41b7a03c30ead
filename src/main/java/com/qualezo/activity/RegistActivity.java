/*
 * Collects a company registration form and drives a chain of asynchronous server calls through one
 * Handler. Pressing register validates the fields, shows a progress dialog and asks whether the
 * account ID already exists in a_corp. A new ID is inserted. An existing one is fetched and
 * overwritten with the form data only if its IsOk value is "0". A successful insert or update
 * leads to a final corpRegist call, and each step answers under its own message code.
 */
package com.qualezo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.adpter.MaxLengthWatcher;
import com.qualezo.model.Corp;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.util.List;

@SuppressLint("HandlerLeak")
public class RegistActivity extends Activity implements View.OnClickListener{
	
	private EditText et_corpID,et_custName,et_contact,et_phone,et_email;
	private Button  btn_regist,btn_back;
	private ProgressDialog pd;

	/**
	 * Codes 1 to 4 must stay distinct, because every handler method receives every message and
	 * filters on what.
	 */
	private int MSG_WHAT_Regist=1;
	private int MSG_WHAT_Submit=2;
	private int MSG_WHAT_Check=3;
	private int MSG_WHAT_CheckIsok=4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_regist);
		initView();
	}
	private void initView()
	{
		btn_regist=(Button)findViewById(R.id.regist_btn_regist);
		btn_back=(Button)findViewById(R.id.regist_back);
		et_corpID=(EditText)findViewById(R.id.regist_corpID);
		et_custName=(EditText)findViewById(R.id.regist_custName);
		et_contact=(EditText)findViewById(R.id.regist_contact);
		et_phone=(EditText)findViewById(R.id.regist_phone);
		et_email=(EditText)findViewById(R.id.regist_email);
				
		btn_back.setOnClickListener(this);
		btn_regist.setOnClickListener(this);
		
		// Each field gets its own MaxLengthWatcher limit: 20 for the account ID, 200 for name and
		// email, and 100 for contact and phone.
		et_corpID.addTextChangedListener(new MaxLengthWatcher(this,20,et_corpID));
		et_custName.addTextChangedListener(new MaxLengthWatcher(this,200,et_custName));
		et_contact.addTextChangedListener(new MaxLengthWatcher(this,100,et_contact));
		et_phone.addTextChangedListener(new MaxLengthWatcher(this,100,et_phone));
		et_email.addTextChangedListener(new MaxLengthWatcher(this,200,et_email));
	}
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.regist_back:
			finish();
			break;
		case R.id.regist_btn_regist:
			if(checkInput())
			{
				pd=ProgressDialog.show(this, "", "正在注册...");
				// quotes and backslashes escaped for the SQL condition
				Utility.ExistOrNot("a_corp", "Corp_ID = '" +et_corpID.getText().toString().trim().replace("\\", "\\\\").replace("'", "''")+ "'", handler, MSG_WHAT_Check);
			}
			break;
		}
	}
	private boolean checkInput()
	{
		boolean flag=false;
		// Fields are checked in form order and only the first empty one is reported. Because of
		// the trim, a field of only spaces counts as empty.
		if(et_corpID.getText().toString().trim().equals(""))
			Utility.messageBox(this,"请输入企业账号");
		else if(et_custName.getText().toString().trim().equals(""))
			Utility.messageBox(this,"请输入企业名称");
		else if(et_contact.getText().toString().trim().equals(""))
			Utility.messageBox(this,"请输入联系人");
		else if(et_phone.getText().toString().trim().equals(""))
			Utility.messageBox(this,"请输入手机号");
		else if(et_email.getText().toString().trim().equals(""))
			Utility.messageBox(this,"请输入邮箱");
		else
			flag=true;
		
		return flag;
	}

	private void submitData()
	{
		// The insert reply uses MSG_WHAT_Submit, the same code as an update, so parserSubmitResp
		// handles both paths.
		Corp c=getData();
		String strData=Globle.gson.toJson(c);
		Utility.insertForData("a_corp", strData, handler, MSG_WHAT_Submit);
	}
	private void updateData(String id)
	{
		Corp c=getData();
		// Setting id picks the existing row to overwrite. All other columns, IsOk included, are
		// rebuilt from the form and the defaults.
		c.id=id;
		String strData=Globle.gson.toJson(c);
		Utility.updateForData("a_corp",strData,handler,MSG_WHAT_Submit);
	}
	private Corp getData()
	{
		Corp c=new Corp();
		c.Corp_ID=Utility.ReplaceString(et_corpID.getText().toString().trim());
		c.Corp_Name=Utility.ReplaceString(et_custName.getText().toString().trim());
		c.Contact_Name=Utility.ReplaceString(et_contact.getText().toString().trim());
		c.Mobile=Utility.ReplaceString(et_phone.getText().toString().trim());
		c.Mail=Utility.ReplaceString(et_email.getText().toString().trim());
		// These fields hold a MySQL-style DATE_FORMAT(NOW(),...) expression as literal text, not a
		// computed timestamp.
		c.CrCode="DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		c.CreateTime="DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		c.UpdateTime="DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		// New and re-registered accounts start with IsOk "0", the value checkIsok treats as
		// reusable. MaxUser and DiskSpace are fixed defaults sent as strings.
		c.IsOk="0";	
		c.MaxUser="5";
		c.DiskSpace="100";
		return c;
	}
	/**
	 * Every message goes to all four methods, and each one ignores codes other than its own.
	 */
	public Handler handler = new Handler() {
	    public void handleMessage(Message msg) {
	        super.handleMessage(msg);
	        checkResult(msg);
	        parserSubmitResp(msg);
	        registResult(msg);
	        checkIsok(msg);
	    	}
		};
	private  void checkResult(Message msg)
	{
		if(msg.what==MSG_WHAT_Check)
		{
			String resp=msg.obj.toString();
			if(resp.equals("timeout"))
			{
				if(pd!=null)
				{
					pd.dismiss();
					pd=null;
				}
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			}
			else
			{
				// For the existence check, a successful response means the ID is already present,
				// so its row is fetched for inspection. Otherwise a new row is inserted.
				if(Utility.isQuerySuccess(resp))
				{
					Utility.querryForData("a_corp", "Corp_ID = '" +et_corpID.getText().toString().trim().replace("\\", "\\\\").replace("'", "''")+ "'", handler, MSG_WHAT_CheckIsok);
				}
				else
					submitData();
				
			}
		}
	}
	private  void checkIsok(Message msg)
	{
		if(msg.what==MSG_WHAT_CheckIsok)
		{
			// The dialog is dismissed here, so an update path continues without a progress dialog.
			if(pd!=null)	{	pd.dismiss();pd=null;}
			String resp=msg.obj.toString();
			if(resp.equals("timeout"))
			{
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			}
			else
			{
				if(Utility.isQuerySuccess(resp))
				{
					List<Corp> list=Globle.gson.fromJson(Utility.getQueryResultRowsStr(resp),
							new TypeToken<List<Corp>>() {	}.getType());
					// An empty list ends the chain with no message. Only the first row is
					// examined: IsOk "0" allows an overwrite, and any other value rejects the ID.
					if(list.size()>0)
					{
						if(list.get(0).IsOk.equals("0"))
						{
							String id=list.get(0).id;
							updateData(id);
						}
						else
							Utility.messageBox(this, "企业账号已被使用，请重新注册账号");
					}
					
				}
				else
				{
					Utility.messageBox(this, "注册失败");
				}
			}
		}
	}
	private void parserSubmitResp(Message msg)
	{
		if(msg.what==MSG_WHAT_Submit)
		{
			String resp=msg.obj.toString();
			if(resp.equals("timeout"))
			{
				if(pd!=null)
				{
					pd.dismiss();
					pd=null;
				}
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			}
			else 
			{
				if(Utility.isQuerySuccess(resp))
				{
					// After a successful insert or update, the account ID goes to corpRegist,
					// whose reply arrives as MSG_WHAT_Regist.
					Utility.corpRegist("a_corp", et_corpID.getText().toString().trim(), handler, MSG_WHAT_Regist);
						
				}	
				else 
				{
					if(pd!=null)
					{
						pd.dismiss();
						pd=null;
					}
					Utility.messageBox(this, "注册失败");
					
				}
			}		
		}
	}
	
	private void registResult(Message msg)
	{
		if(msg.what==MSG_WHAT_Regist)
		{
			if(pd!=null)
			{pd.dismiss();pd=null;}
			String resp=msg.obj.toString();
			if(resp.equals("timeout"))
			{
				
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			}
			else
			{
				if(Utility.isQuerySuccess(resp))
				{
					// The form is cleared only on success, so a failed attempt keeps the input. On
					// failure, the server's result data is appended to the message.
					clearform();
					Utility.messageBox(this, "注册成功。\n账号:admin,密码:admin.\n账号:manager,密码:manager.\n账号:sales,密码:sales.");
				}
				else
				{
					Utility.messageBox(this,"注册失败，"+ Utility.getQueryResultData(resp));

				}
			}
			
		}
	}
	
	private void clearform()
	{
		et_corpID.setText("");
		et_custName.setText("");
		et_contact.setText("");
		et_email.setText("");
		et_phone.setText("");
	}


}
