/*
 * Drives sign-in. onCreate fills the form from stored preferences and may start a login right
 * away. btn_Login_Click checks the input and queries v_user. Every reply goes through myHandler,
 * which hands each message to all five handlers, and each handler acts only on its own what code.
 * A matched user then passes a device check against the comma-separated IMSI list stored on the
 * server. That check either proceeds, asks to bind this device (saveIMSI then updates a_user), or
 * refuses once three devices are bound. correctLogin saves preferences and queries a_role. The
 * role reply stores the permission list, logs in to XmppConnectionManager and opens MainActivity.
 * The handlers share curUser, lu, IMSI and pd.
 */
package com.qualezo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.manager.XmppConnectionManager;
import com.qualezo.model.role;
import com.qualezo.model.user;
import com.qualezo.tool.Globle;
import com.qualezo.tool.PasswordUtil;
import com.qualezo.tool.SIMCardInfo;
import com.qualezo.tool.Utility;

import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * 登录页面
 * 
 */
public class LoginActivity extends Activity {

	private TextView tb_pass;
	private TextView tb_userid;
	private TextView tb_corp;
	private Button btn_login;
	private Button btn_regist;
	private CheckBox ckb_rememberpass;
	private CheckBox ckb_autologin;
	private ProgressDialog pd;

	/**
	 * curUser holds the form values. lu holds the v_user rows that matched, and only the first row
	 * is used. IMSI holds that row's server-side device list.
	 */
	user curUser;
	List<user> lu;
	String IMSI;
	/**
	 * These what codes must stay distinct, because every handler method inspects every message and
	 * filters by this value.
	 */
	private int i_msg_CheckUser = 1;
	private int i_msg_LoadUserPermission = 2;
	private int i_msg_WhetherBind = 3;
	private int i_msg_Alreadybound = 4;
	private int i_msg_SaveIMSI = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);

		tb_pass = (TextView) this.findViewById(R.id.login_pass);
		tb_userid = (TextView) this.findViewById(R.id.login_userid);
		tb_corp = (TextView) this.findViewById(R.id.login_corp);
		btn_login = (Button) this.findViewById(R.id.btn_login);
		btn_regist = (Button) this.findViewById(R.id.btn_regist);

		ckb_rememberpass = (CheckBox) this.findViewById(R.id.ckb_remember_pass);
		ckb_autologin = (CheckBox) this.findViewById(R.id.ckb_auto_login);

		tb_corp.setText(Utility.ReadPreference(this, "Corp_ID"));
		tb_userid.setText(Utility.ReadPreference(this, "User_ID"));
		tb_pass.setText(Utility.ReadPreference(this, "PassWord"));

		if (Utility.ReadPreference(this, "rememberPass").equals("true")) {
			ckb_rememberpass.setChecked(true);
		} else {
			ckb_rememberpass.setChecked(false);
		}
		if (Utility.ReadPreference(this, "autoLogin").equals("true")) {
			ckb_autologin.setChecked(true);
			// Auto-login fires during onCreate, before the button listeners are attached, using
			// the values just loaded from preferences.
			btn_Login_Click();
		} else {
			ckb_autologin.setChecked(false);
		}

		btn_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled to block repeat submissions. It is re-enabled on failed validation, on
				// the admin rejection, or when any Handler message arrives.
				btn_login.setClickable(false);
				btn_Login_Click();
			}
		});
		btn_regist.setClickable(true);
		btn_regist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,
						RegistActivity.class);
				startActivity(intent);
			}
		});
	}

	

	//登录按钮监听
	private void btn_Login_Click() {
		curUser = new user();
		curUser.Corp_ID = tb_corp.getText().toString().trim();
		curUser.User_ID = tb_userid.getText().toString().trim();

		try {
			curUser.PassMd5 = PasswordUtil.toMD5(tb_pass.getText()
					.toString().trim());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		if (!checkInputOk()) {
			btn_login.setClickable(true);
		} else if (curUser.User_ID.equals("admin")) {
			Utility.messageBox(this, "该用户没有移动操作权限，请使用其它用户登录。");
			btn_login.setClickable(true);
		} else {
			String str_Condition = "Corp_ID='"+escapeSql(curUser.Corp_ID)+"'";
			str_Condition += " and User_ID='"+escapeSql(curUser.User_ID)+"'";
			str_Condition += " and PassMd5='"+curUser.PassMd5 +"'";
			pd = ProgressDialog.show(LoginActivity.this, "", "正在加载...");
			Utility.querryForData("v_user", str_Condition, myHandler, i_msg_CheckUser);
		}
	}

	//转义查询条件中的字符串值
	private static String escapeSql(String value) {
		// Doubles backslashes first and then single quotes, so for example O'Neil becomes O''Neil
		// inside the quoted literal. Escaping the backslashes first keeps the added characters
		// from being doubled again.
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	private boolean checkInputOk() {
		boolean bOK = false;
		if (curUser.Corp_ID.equals("")) {
			Utility.messageBox(this, "请输入企业名称。");
		} else if (curUser.User_ID.equals("")) {
			Utility.messageBox(this, "请输入用户名。");
		} else if (curUser.PassMd5.equals("")) {
			Utility.messageBox(this, "请输入密码。");
		} else {
			bOK = true;
		}

		return bOK;
	}

	//如果勾选记住密码则保存密码
	private void rememberPass() {
		Utility.WritePreference(this, "Corp_ID", curUser.Corp_ID);
		Utility.WritePreference(this, "User_ID", curUser.User_ID);
		// The field text is stored as entered (trimmed), not the hash, so it can refill the
		// password box on the next start.
		if (ckb_rememberpass.isChecked()) {
			Utility.WritePreference(this, "rememberPass", "true");
			Utility.WritePreference(this, "PassWord", tb_pass.getText()
					.toString().trim());
		} else {
			Utility.WritePreference(this, "rememberPass", "false");
			Utility.WritePreference(this, "PassWord", "");
		}
	}
	
	//将用户信息保存
	private void saveUserMSG(String msg) {
		Utility.WritePreference(this, "UserMSG", msg);
	}
	
	private String getIMSI() {
		SIMCardInfo siminfo = new SIMCardInfo(LoginActivity.this);
		return siminfo.getIMSI();
	}
	

	/*
	 * 消息处理
	 */
	@SuppressLint("HandlerLeak")
	final Handler myHandler = new Handler() {
		// No dispatch is done here; each callee checks msg.what itself, so the call order only
		// matters for the side effects each one has.
		public void handleMessage(Message msg) {
			onMessage_CheckUser(msg);
			onMessage_LoadUserPermission(msg);
			saveIMSI(msg);
			exist(msg);
			bindPhone(msg);
		}
	};
	
	
	/*
	 * 登录查询的响应消息
	 */
	private void onMessage_CheckUser(Message msg) {
		// This runs before the what check, so any message of any kind re-enables the login button.
		btn_login.setClickable(true);
		if (msg.what == i_msg_CheckUser) {
			String str_msg = msg.obj.toString();
			Log.i("登录查询", str_msg);
			if (str_msg.equals("timeout")) {
				dismissPD();
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else {
				if (Utility.getQueryResultCount(str_msg) > 0) {
					saveUserMSG(str_msg);
					lu = Globle.gson.fromJson(Utility.getQueryResultRowsStr(str_msg),
									new TypeToken<List<user>>() {
									}.getType());
					
					// Without a readable SIM IMSI, device binding is skipped and the login
					// proceeds straight away.
					if(getIMSI() == null || getIMSI().trim().equals("")){
						correctLogin();
					}else{
						IMSI = lu.get(0).IMSI;
						String userID = lu.get(0).User_ID;
						checkIMSI(userID,IMSI);
					}
				} else {
					dismissPD();
					Utility.messageBox(this, "登录用户名密码错误");
				}
			}
		}
	}
	
	
	//进入主页面
	private void correctLogin(){
		Globle.curUser = lu.get(0);
		rememberPass();
		if (ckb_autologin.isChecked()) {
			Utility.WritePreference(this, "autoLogin", "true");
		} else {
			Utility.WritePreference(this, "autoLogin", "false");
		}
		Utility.querryForData("a_role",
				"RoleId='" + Globle.curUser.RoleID + "' and Corp_ID = '"
						+ Globle.curUser.Corp_ID + "'", myHandler,
				i_msg_LoadUserPermission);	
	}
	
	
	//检查IMSI
	private void checkIMSI(String userName, String IMSI){
		// An empty server-side list means no device is bound yet. The dialog's answer comes back
		// as i_msg_WhetherBind.
		if(IMSI == null || IMSI.equals("")){
			dismissPD();
			Utility.confirmMessageBox(this, "用户" + userName +" 还没有绑定本终端，是否绑定？",myHandler, i_msg_WhetherBind);
		}else{
			matchIMSI(userName,IMSI);
		}
	}
	//匹配IMSI
	private void matchIMSI(String userName, String IMSI){
		// For example, a stored "A,B" and a device IMSI of C gives no match and 2 entries, which
		// is fewer than 3, so binding is offered. With "A,B,C" and device D, the three-device
		// refusal is shown.
		String[] sIMSI = IMSI.split(",");
		boolean can = false;
		for(int i=0;i<sIMSI.length;i++){
			if(sIMSI[i].equals(getIMSI())){
				can = true;
			}
		}
		if(can){
			correctLogin();
		}else if(sIMSI.length<3){
			dismissPD();
			Utility.confirmMessageBox(this, "用户" + userName +" 还没有绑定本终端，是否绑定？",myHandler, i_msg_WhetherBind);
		}else {
			dismissPD();
			Utility.confirmMessageBox2(this, "用户" + userName +"您已经绑定了3个移动终端，请使用管理员账号解除其他绑定后再登录。",myHandler, i_msg_Alreadybound);
		}
	}
	//绑定IMSI
	private void bindPhone(Message msg){
		if(msg.what == i_msg_WhetherBind){
			// Any reply other than the text Ok closes the login screen.
			if(msg.obj.toString().equals("Ok")){
				saveIMSI();
			}else{
				this.finish();
			}
		}
	}
	//保存IMSI
	private void saveIMSI(){
		pd = ProgressDialog.show(LoginActivity.this, "", "正在绑定...");
		user u = lu.get(0);
		// Appends this device's IMSI to the existing list, so the count checked in matchIMSI grows
		// by one for each binding.
		if(IMSI == null || IMSI.equals(""))
			u.IMSI = getIMSI();
		else {
			u.IMSI = IMSI +","+ getIMSI();
		}
		u.UpdateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		String strData = Globle.gson.toJson(u);
		Utility.updateForData("a_user", strData, myHandler,i_msg_SaveIMSI);
	}
	private void saveIMSI(Message msg){
		if(msg.what == i_msg_SaveIMSI){
			dismissPD();
			String resp = msg.obj.toString();
			// A successful update continues the same login path as a device that was already
			// bound. On failure, the confirm box reports back with i_msg_Alreadybound, and exist
			// then finishes the activity.
			if(Utility.isQuerySuccess(resp)){
				correctLogin();
			}else{
				Utility.confirmMessageBox2(this,
						"绑定失败，确认后退出系统", myHandler, i_msg_Alreadybound);
			}
		}
	}
	
	private void exist(Message msg){
		// Used both for the three-device refusal and for a failed binding. Either way the screen
		// closes.
		if(msg.what == i_msg_Alreadybound){
			this.finish();
		}
	}

	/*
	 * 保存用户的操作权限
	 */
	private void onMessage_LoadUserPermission(Message msg) {
		if (msg.what == i_msg_LoadUserPermission) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				dismissPD();
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else {
				// Only the first role row is read, for its TermPermissionIdList. That value goes
				// both to Globle and to preferences.
				if (Utility.isQuerySuccess(str_msg)) {
					List<role> l_userRole = Globle.gson.fromJson(
									Utility.getQueryResultRowsStr(str_msg),
									new TypeToken<List<role>>() {
									}.getType());
					Globle.UserPermission = l_userRole.get(0).TermPermissionIdList;
					Utility.WritePreference(this, "UserPermission",
							l_userRole.get(0).TermPermissionIdList);
					// The login passes the trimmed plain text from the password field, not
					// PassMd5.
					XmppConnectionManager.getInstance().login(this, Globle.curUser.User_ID, tb_pass.getText().toString().trim());
					startActivity(new Intent(this, MainActivity.class));
					dismissPD();
					finish();
				} else {
					dismissPD();
					Utility.messageBox(this, "用户权限读取错误");
				}
			}
		}
	}

	//取消进度条
	private void dismissPD() {
		// Clearing pd makes a second call do nothing, because several reply paths can each try to
		// close the same dialog.
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
	}

}
