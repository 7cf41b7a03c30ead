/*
 * Lets the user create a contact or edit an existing one, picking the mode from the "requestCode"
 * intent extra: 3 edits a passed-in Contact, 1 fixes the customer from the caller. onCreate binds
 * the views, fills them from the intent, then queries system parameters for the position and
 * department lists. Every asynchronous reply, including the confirm dialogs, comes back as a
 * Message to the one Handler, which dispatches by msg.what. Saving checks the name, asks for
 * confirmation, builds a Contact from the fields and the shared selection state, sends it as Gson
 * JSON, and on success a second dialog makes the activity return its result and finish.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.adpter.MaxLengthWatcher;
import com.qualezo.model.Contact;
import com.qualezo.model.SysParameter;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.util.List;

public class NewContactActivity extends Activity implements OnClickListener {

	private EditText et_contactName, et_tel, et_cellPhone, et_email, et_Im,
			et_rem, et_custID;
	private RadioButton rb_man, rb_woman;
	private RadioGroup m_RadioGroup;
	private Spinner sp_contactPosition, sp_contactDepartment;
	private ProgressDialog pd;
	private String strData;
	private ArrayAdapter<String> adapter, adapter1;
	/**
	 * position and position1 start at 0, so each spinner shows its prompt entry unless edit mode
	 * finds a match; requestCode is copied from the starting intent and later reused as this
	 * activity's result code.
	 */
	private int position, position1, requestCode;
	/**
	 * str_sex starts as the value the man button stands for, so a new contact keeps it unless the
	 * radio group changes.
	 */
	private String str_sex = "男", str_contactPositon, str_contactDepartment,
			str_custID, str_contactID, str_createTime, id;
	private TextView tv_title;
	/**
	 * Each routing method below compares msg.what against one of these codes, so they must stay
	 * distinct or one reply would trigger two actions.
	 */
	private int MSG_WHAT_SubmitData = 1, MSG_WHAT_UpdateData = 2,
			MSG_WHAT_LoadPosition = 3, MSG_WHAT_LoadDepartment = 4,MSG_WHAT_ConfirmSubmit=5,MSG_WHAT_ConfirmUpdate=6,MSG_WHAT_setResult=7;
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Dismissing before dispatch closes the upload progress dialog on any reply, whether
			// success, failure or timeout.
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
			// Each helper ignores messages whose what does not match its own code, so calling them
			// all in turn lets only the matching one act.
			loadPosition(msg);
			loadDepartment(msg);
			confirmSubmit(msg);
			confirmUpdate(msg);
			submitResult(msg);
			updateResult(msg);
			setResult(msg);
		}

	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_newcontact);
		initView();
		loadIntentData();
		loadSysParamData();
	}

	private void initView() {
		tv_title = (TextView) findViewById(R.id.newcontact_title);
		et_contactName = (EditText) findViewById(R.id.newcontact_contactName);
		et_custID = (EditText) findViewById(R.id.newcontact_custID);
		rb_man = (RadioButton) findViewById(R.id.newcontact_sex_man);
		rb_woman = (RadioButton) findViewById(R.id.newcontact_sex_woman);
		m_RadioGroup = (RadioGroup) findViewById(R.id.RadioGroup01);
		sp_contactPosition = (Spinner) findViewById(R.id.newcontact_zhiwu);
		sp_contactDepartment = (Spinner) findViewById(R.id.newcontact_bumen);
		et_tel = (EditText) findViewById(R.id.newcontact_phone);
		et_cellPhone = (EditText) findViewById(R.id.newcontact_cellphone);
		et_email = (EditText) findViewById(R.id.newcontact_email);
		et_Im = (EditText) findViewById(R.id.newcontact_IM);
		et_rem = (EditText) findViewById(R.id.newcontact_rem);
		et_contactName.addTextChangedListener(new MaxLengthWatcher(this, 100,
				et_contactName));
		et_tel.addTextChangedListener(new MaxLengthWatcher(this, 100, et_tel));
		et_cellPhone.addTextChangedListener(new MaxLengthWatcher(this, 100,
				et_cellPhone));
		et_email.addTextChangedListener(new MaxLengthWatcher(this, 200,
				et_email));
		et_Im.addTextChangedListener(new MaxLengthWatcher(this, 200, et_Im));
		et_rem.addTextChangedListener(new MaxLengthWatcher(this, 200, et_rem));
		et_custID.setOnClickListener(this);
		findViewById(R.id.newcontact_back).setOnClickListener(this);
		findViewById(R.id.newcontact_save).setOnClickListener(this);
		m_RadioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup arg0, int arg1) {
				// Any checked id other than rb_man, including -1 when the group is cleared, yields
				// the woman value.
				if (arg1 == rb_man.getId()) {
					str_sex = "男";
				} else
					str_sex = "女";

			}
		});
	}

	/**
	 * The two queries run independently and their replies may arrive in either order; each carries
	 * its own code so the matching loader builds its own spinner.
	 */
	private void loadSysParamData() {
		String condition = "ParaID = 'ContactPosition' and Corp_ID = '"
				+ Globle.curUser.Corp_ID + "'";
		Utility.querryForData("a_sysParameter", condition, handler,
				MSG_WHAT_LoadPosition);
		String condition2 = "ParaID = 'ContactDepartment' and Corp_ID = '"
				+ Globle.curUser.Corp_ID + "'";
		Utility.querryForData("a_sysParameter", condition2, handler,
				MSG_WHAT_LoadDepartment);
	}

	private void loadIntentData() {
		// getExtras() returns null when the intent has no extras, so every caller must put
		// "requestCode".
		requestCode = getIntent().getExtras().getInt("requestCode");
		if (requestCode == 1) {
			str_custID = getIntent().getExtras().getString("Cust_ID");
			et_custID.setText(getIntent().getExtras().getString("Cust_Name"));
			// A disabled EditText takes no clicks, so the customer picker in onClick cannot
			// replace the customer fixed by the caller.
			et_custID.setEnabled(false);
		} else if (requestCode == 3) {
			tv_title.setText(R.string.contact_edittitle);
			Contact c = (Contact) getIntent().getSerializableExtra("Contactor");
			str_contactDepartment = c.ContactDepartment;
			str_contactPositon = c.ContactPosition;
			str_contactID = c.Contact_ID;
			str_createTime = c.CreateTime;
			str_custID = c.CustID;
			str_sex = c.Sex;
			id = c.id;
			et_custID.setText(c.Cust_Name);
			et_contactName.setText(c.Name);
			et_cellPhone.setText(c.CellPhone);
			et_email.setText(c.Email);
			et_tel.setText(c.Tel);
			et_rem.setText(c.Rem);
			et_Im.setText(c.IM);
			// c.Sex must be non-null here; checking a button fires the group listener, which
			// re-derives str_sex, so any value other than the man value ends up as the woman
			// value.
			if (str_sex.equals("男")) {
				rb_man.setChecked(true);
			} else
				rb_woman.setChecked(true);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.newcontact_back:
			finish();
			break;
		case R.id.newcontact_save:
			// 保存
			submitData();
			break;
		case R.id.newcontact_custID:
			Intent intent = new Intent(this, CustomerListActivity.class);
			intent.putExtra("requestCode", 1);
			// The picked customer comes back through onActivityResult, which accepts it only for
			// result code 1.
			startActivityForResult(intent, 1);
			break;
		default:
			break;
		}
	}

	private void submitData() {
		if (et_contactName.getText().toString().equals("")) {
			Utility.messageBox(this, "请填写姓名");
		} else {
			// The dialog only posts its answer to the handler; the real insert or update starts in
			// confirmSubmit or confirmUpdate when that answer is "Ok".
			if (requestCode == 3) {
				Utility.confirmMessageBox(this, "你确定编辑该联系人吗？", handler,
						MSG_WHAT_ConfirmUpdate);
			} else {
				Utility.confirmMessageBox(this, "你确定提交该联系人吗？", handler,
						MSG_WHAT_ConfirmSubmit);
			}
		}

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result code, such as a cancelled picker, leaves the previously chosen customer
		// in place; data is assumed non-null when the code is 1.
		if (resultCode == 1) {
			str_custID = data.getExtras().getString("Cust_ID");
			String str_custName = data.getExtras().getString("Cust_Name");
			et_custID.setText(str_custName);
		}
	}

	private Contact getData() {
		Utility.checkLoadStatus(this);
		Contact c = new Contact();
		// Each text field is trimmed and passed through Utility.ReplaceString before being stored.
		c.Name = Utility.ReplaceString(et_contactName.getText().toString().trim());
		c.CustID = str_custID;
		c.Sex = str_sex;
		c.ContactPosition = str_contactPositon;
		c.ContactDepartment = str_contactDepartment;
		c.Tel = Utility.ReplaceString(et_tel.getText().toString().trim());
		c.CellPhone = Utility.ReplaceString(et_cellPhone.getText().toString().trim());
		c.Email = Utility.ReplaceString(et_email.getText().toString().trim());
		c.IM = Utility.ReplaceString(et_Im.getText().toString().trim());
		c.Rem = Utility.ReplaceString(et_rem.getText().toString().trim());
		c.Corp_ID = Globle.curUser.Corp_ID;
		// Both times hold the text of a MySQL DATE_FORMAT(NOW()) expression, formatted as digits
		// from year to second, not a timestamp computed on the device.
		c.CreateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		c.UpdateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		c.UpdaterID = Globle.curUser.User_ID;
		return c;
	}

	private void insertContact() {
		// pd must be set before the request goes out so the handler can dismiss it when the reply
		// arrives.
		pd = ProgressDialog.show(this, "", "正在上传联系人信息……");
		Contact c = getData();
		strData = Globle.gson.toJson(c);
		Utility.createIdInsertForData("a_contacts", strData, handler,
				MSG_WHAT_SubmitData);
	}

	private void updateContact() {
		pd = ProgressDialog.show(this, "", "正在上传联系人信息……");
		Contact c = getData();
		// Restores the identity fields from the edited contact; CreateTime overrides the
		// expression getData set, so only UpdateTime is refreshed.
		c.id = id;
		c.Contact_ID = str_contactID;
		c.CreateTime = str_createTime;
		strData = Globle.gson.toJson(c);
		Utility.updateForData("a_contacts", strData, handler,
				MSG_WHAT_UpdateData);
	}

	private void loadPosition(Message msg) {
		if (msg.what == MSG_WHAT_LoadPosition) {
			String resp = msg.obj.toString();
			if (resp.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(resp)) {
				List<SysParameter> list_sp = Globle.gson.fromJson(
						Utility.getQueryResultRowsStr(resp),
						new TypeToken<List<SysParameter>>() {
						}.getType());
				String str;
				// Only the first row's Data is used, read as a comma-separated list after a prompt
				// entry; Data "A,B" gives ["prompt","A","B"], and an empty result gives just
				// ["prompt"] because split drops the trailing empty string.
				if (list_sp.size() > 0) {
					str = "请选择职务,"+list_sp.get(0).Data ;
				} else {
					str = "请选择职务,";
				}

				String[] s = str.split(",");
				initPositionSpinner(s);
			}
		}
	}

	private void initPositionSpinner(String[] str) {
		// In edit mode this finds the index of the stored position; with duplicates the last match
		// wins, and no match leaves the earlier value of position, 0 on first load.
		if (requestCode == 3) {
			for (int i = 0; i < str.length; i++) {
				if (str_contactPositon != null) {
					if (str_contactPositon.equals(str[i])) {
						position = i;
					}
				}
			}
		}
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, str);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_contactPosition.setAdapter(adapter);
		sp_contactPosition.setSelection(position);
		sp_contactPosition.setVisibility(View.VISIBLE);
		sp_contactPosition.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Index 0 is the prompt, so it stores an empty string instead of the prompt text.
				if (arg2 == 0) {
					str_contactPositon = "";
				} else
					str_contactPositon = adapter.getItem(arg2);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
	}

	private void loadDepartment(Message msg) {

		if (msg.what == MSG_WHAT_LoadDepartment) {

			String resp = msg.obj.toString();

			if (resp.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(resp)) {
				List<SysParameter> list_department = Globle.gson.fromJson(
						Utility.getQueryResultRowsStr(resp),
						new TypeToken<List<SysParameter>>() {
						}.getType());
				String ss;
				// The prompt goes first so that index 0 always means no department chosen,
				// matching the check in the selection listener.
				ss = "请选择部门,";
				if (list_department.size() > 0) {
					ss = ss + list_department.get(0).Data;
				}
				String[] str = ss.split(",");
				initDepartmentSpinner(str);
			}
		}
	}

	private void initDepartmentSpinner(String[] str) {
		// Same lookup as for positions: the last matching index wins, and with no match position1
		// keeps its value.
		if (requestCode == 3) {
			for (int i = 0; i < str.length; i++) {
				if (str_contactDepartment != null) {
					if (str_contactDepartment.equals(str[i])) {
						position1 = i;
					}
				}
			}
		}

		adapter1 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, str);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_contactDepartment.setAdapter(adapter1);
		sp_contactDepartment.setSelection(position1);
		sp_contactDepartment.setVisibility(View.VISIBLE);
		sp_contactDepartment.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {

				// Choosing the prompt entry clears the department to an empty string.
				if (arg2 == 0) {
					str_contactDepartment = "";
				} else
					str_contactDepartment = adapter1.getItem(arg2);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
	}
	private void confirmSubmit(Message msg) {
		// Any answer other than "Ok" leaves the form open without sending anything.
		if (msg.what == MSG_WHAT_ConfirmSubmit && msg.obj.toString().equals("Ok")) {
			insertContact();
		}
	}
	
	private void submitResult(Message msg) {
		if (msg.what == MSG_WHAT_SubmitData) {
			String resp = msg.obj.toString();
			if (resp.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(resp)) {
				// The success dialog posts MSG_WHAT_setResult, which returns to the caller and
				// closes this screen.
				Utility.confirmMessageBox2(this, "新增联系人成功", handler, MSG_WHAT_setResult);
			} else {
				// Reached for a reply that is neither a timeout nor a successful query; the form
				// stays open so the user can retry.
				Utility.messageBox(this, "与服务器交互出现故障");
			}
		}
	}
	
	private void confirmUpdate(Message msg) {
		// Mirrors confirmSubmit for edit mode: only an "Ok" answer starts the upload.
		if (msg.what == MSG_WHAT_ConfirmUpdate && msg.obj.toString().equals("Ok")) {
			updateContact();
		}
	}
	
	private void updateResult(Message msg) {
		if (msg.what == MSG_WHAT_UpdateData) {
			String resp = msg.obj.toString();
			if (resp.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(resp)) {
				// As with insert, the result dialog routes to setResult so the caller learns of
				// the change.
				Utility.confirmMessageBox2(this, "编辑联系人信息成功", handler, MSG_WHAT_setResult);
			} else {
				Utility.messageBox(this, "与服务器交互出现故障");
			}
		}
	}
	
	private void setResult(Message msg) {
		if (msg.what == MSG_WHAT_setResult) {
			// The result code is the request code this activity was started with, so a caller can
			// tell a new contact (1) from an edit (3).
			NewContactActivity.this.setResult(requestCode);
			finish();
		}
	}
}
