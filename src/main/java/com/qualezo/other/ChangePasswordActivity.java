/*
 * Lets the signed-in user replace their password in three network round trips. Submit hashes the
 * inputs, then queries v_user for a row matching the corp, user and old hash. A match replaces
 * Globle.curUser and opens a confirmation box, and confirming writes the user back to a_user with
 * the new hash. Each reply arrives on myHandler tagged with one of three message codes, and this
 * chains the steps in that order.
 */
package com.qualezo.other;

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
import com.qualezo.model.user;
import com.qualezo.tool.Globle;
import com.qualezo.tool.PasswordUtil;
import com.qualezo.tool.Utility;

import java.security.NoSuchAlgorithmException;
import java.util.List;

public class ChangePasswordActivity extends Activity{

	private String str_userId;
	private String str_corpId;
	private String str_oldPass;
	private String str_newPass;
	private String str_confirmPass;
	private EditText et_oldPass;
	private EditText et_newPass;
	private EditText et_confirmPass;
	private Button btn_Submit;
	private Button iv_back;
	private ProgressDialog pd;
	/**
	 * These codes must stay distinct because every message is offered to all three onMessage
	 * methods and each acts only on its own code.
	 */
	private int i_msg_updateData=1;
	private int i_msg_confirmUpdate = 2;
	private int i_msg_CheckUser = 3;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);     
		setContentView(R.layout.activity_changepassword);
		et_oldPass = (EditText)findViewById(R.id.changePassWord_oldPass);
		et_newPass = (EditText)findViewById(R.id.changePassWord_newPass);
		et_confirmPass = (EditText)findViewById(R.id.changePassWord_confirmPass);
		et_oldPass.addTextChangedListener(new MaxLengthWatcher(this,20,et_oldPass));
		et_newPass.addTextChangedListener(new MaxLengthWatcher(this,20,et_newPass));
		et_confirmPass.addTextChangedListener(new MaxLengthWatcher(this,20,et_confirmPass));
		iv_back = (Button)findViewById(R.id.changePassWord_Title_back);   
		iv_back.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finish();
			}			
		});	
		btn_Submit = (Button)findViewById(R.id.changePassWord_btn_submmit);
		btn_Submit.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				btn_SubmitClick();
			}		
		});
	}
	
	/**
	 * Dismisses the progress dialog for any reply, then lets each onMessage method filter by
	 * msg.what, so at most one acts.
	 */
	@SuppressLint("HandlerLeak")
    final Handler myHandler = new Handler()  
    {  
         public void handleMessage(Message msg)  
         { 
         	 if(pd!=null){
         		 pd.dismiss();
         		 pd=null;
         	 }
         	 onMessage_updateData(msg);
         	 onMessage_confirmUpdate(msg);
         	 onMessage_CheckUser(msg);
         	 
        }  
    };
	
	
	/**
	 * Identity comes from Globle.curUser when its User_ID is non-empty, otherwise from the saved
	 * User_ID and Corp_ID preferences.
	 */
	private void btn_SubmitClick(){
		if(checkInputOk()){
			if (Globle.curUser==null||Globle.curUser.User_ID.equals("")){
        		str_userId = Utility.ReadPreference(this, "User_ID");
        		str_corpId = Utility.ReadPreference(this, "Corp_ID");
        	}else
        	{
        		str_userId = Globle.curUser.User_ID;
        		str_corpId = Globle.curUser.Corp_ID;
        	}
			// The filter matches the hash, not the typed text; for corp C1 and user u7 it reads
			// Corp_ID='C1' and User_ID='u7' and PassMd5='<old hash>'.
			String str_Condition ="Corp_ID='"+str_corpId+"'";
			str_Condition +=" and User_ID='"+str_userId+"'";
			str_Condition +=" and PassMd5='"+str_oldPass + "'";
			pd = ProgressDialog.show(this, "", "正在提交...");
			pd.setCancelable(true);	
			Utility.querryForData("v_user", str_Condition, myHandler, i_msg_CheckUser);
		}		
	}
	
	/**
	 * Hashes the three trimmed inputs with PasswordUtil.toMD5 into the str_ fields that later
	 * steps read. It then shows the first failing rule in a message box and returns true only when
	 * every rule passes.
	 */
	private boolean checkInputOk(){
		boolean b_result = false;
		try {
			str_oldPass=PasswordUtil.toMD5(et_oldPass.getText().toString().trim());
			str_newPass=PasswordUtil.toMD5(et_newPass.getText().toString().trim());
			str_confirmPass=PasswordUtil.toMD5(et_confirmPass.getText().toString().trim());
		} catch (NoSuchAlgorithmException e) {
			// With hashing unavailable the old value is blanked, so the first check below stops
			// the submit.
			str_oldPass="";
			str_newPass="";
			Utility.messageBox(this, "密码异常");
			e.printStackTrace();
		}		
		if (str_oldPass.equals("")) 
         {
        	 Utility.messageBox(this, "请输入旧密码");
         }
         else if (str_newPass.equals("")) {
        	 Utility.messageBox(this, "请输入新密码");
		} else if(str_confirmPass.equals("")){
			Utility.messageBox(this, "请输入确认密码");
		} else if (!(str_confirmPass.equals(str_newPass))) {
			Utility.messageBox(this, "密码确认不一致，请重新输入");
		}else	{
          	b_result=true;
         }
		return b_result;
	}
	
	private void ClearForm(){
		et_oldPass.setText("");
		et_newPass.setText("");
		et_confirmPass.setText("");
	}
	
	/**
	 * Only reached after onMessage_CheckUser has loaded Globle.curUser. The whole user, carrying
	 * the new hash, is serialized with Gson as the update body.
	 */
	private void SubmmitData(){
        Globle.curUser.PassMd5=str_newPass;
        // Assigned as the text of a MySQL expression, not as a time value.
        Globle.curUser.UpdateTime="DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
     	String str_user = Globle.gson.toJson(Globle.curUser);
     	Utility.updateForData("a_user", str_user, myHandler, i_msg_updateData);
	}
	private void onMessage_updateData(Message msg){
		if(msg.what==i_msg_updateData){
			String str_msg = msg.obj.toString();
       	 	// A literal "timeout" reply marks a network timeout; anything else is judged by
       	 	// Utility.isQuerySuccess.
       	 	if(str_msg.equals("timeout"))
       	 	{
       	 		Utility.messageBox(ChangePasswordActivity.this, "操作超时，请检查网络后重试。");
       	 	}
       	 	else
       	 	{
       	 		if(Utility.isQuerySuccess(str_msg))
       	 		{
       	 			Utility.messageBox(ChangePasswordActivity.this, "数据更新成功");
       	 			// Stores the typed plain text, not the hash, and only when rememberPass is
       	 			// "true". It reads the field before ClearForm empties it.
       	 			if (Utility.ReadPreference(this, "rememberPass").equals("true"))
       	 				Utility.WritePreference(this, "PassWord", et_newPass.getText().toString().trim());
       	 			ClearForm();
       	 		}
       	 		else	
       	 		{
       	 			Utility.messageBox(ChangePasswordActivity.this, "数据更新失败");
       	 		}
       	 	}
		}
	}
	
	private void onMessage_confirmUpdate(Message msg){
		if(msg.what==i_msg_confirmUpdate){
			// Only the reply "Ok" goes on to the write; any other answer drops the change.
			if(msg.obj.toString().equals("Ok"))
      		 {
				SubmmitData();
      		}
   	 	}
	}
	
	private void onMessage_CheckUser(Message msg){
		if(msg.what==i_msg_CheckUser){
			String str_msg = msg.obj.toString();
       	 	if(str_msg.equals("timeout"))
       	 	{
       	 		Utility.messageBox(ChangePasswordActivity.this, "操作超时，请检查网络后重试。");
       	 	}
       	 	else
       	 	{
       	 		int i_msgCount = Utility.getQueryResultCount(str_msg);
       	 		// Any row means the old hash matched for that corp and user.
       	 		if(i_msgCount>0)
       	 		{
       	 			// The first row replaces the global user, so the later write carries the
       	 			// server's current fields plus the new hash.
       	 			Globle.curUser = ((List<user>) Globle.gson.fromJson(Utility.getQueryResultRowsStr(str_msg), new TypeToken<List<user>>(){}.getType())) 
       	    	  		   .get(0);
       	 			Utility.confirmMessageBox(this,  "密码将被修改，是否继续？", myHandler, i_msg_confirmUpdate);
       	 		}
       	 		else	
       	 		{
       	 			Utility.messageBox(ChangePasswordActivity.this, "用户名密码不匹配，请重新输入旧密码");
       	 		}
       	 	}
		}
	}
}
