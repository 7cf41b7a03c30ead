/*
 * Shows one visit record that arrives in the Intent under the key "Action", filling a text view
 * per field. Its contact button opens ContactDetailActivity for that record's contact. onCreate
 * calls initView before loadIntentData because the latter writes into the views the former looks
 * up. The contact ID is kept in a field so the later click can pass it on.
 */
package com.qualezo.yidongxiaoshou;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.qualezo.R;
import com.qualezo.model.Action;
import com.qualezo.tool.Utility;

/**
 * 类名称：ActionContentActivity
 * 类描述： 拜访记录详情
 */
public class ActionContentActivity extends Activity implements View.OnClickListener {
	private TextView tv_topic, tv_acttype, tv_custname, tv_description, tv_result, tv_starttime, tv_endtime, tv_rem,
			tv_contactorid, tv_site, tv_userid, tv_actionid, tv_location;
	private Button btn_detail;
	/**
	 * Set from the record in loadIntentData and read only when the contact-detail button is
	 * clicked.
	 */
	private String contactid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_actioncontent);
		initView();
		loadIntentData();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		tv_actionid = (TextView) findViewById(R.id.actioncontent_actionid);
		tv_topic = (TextView) findViewById(R.id.actioncontent_topic);
		tv_acttype = (TextView) findViewById(R.id.actioncontent_acttype);
		tv_contactorid = (TextView) findViewById(R.id.actioncontent_contactor_id);
		tv_userid = (TextView) findViewById(R.id.actioncontent_userid);
		tv_custname = (TextView) findViewById(R.id.actioncontent_custname);
		tv_description = (TextView) findViewById(R.id.actioncontent_description);
		tv_starttime = (TextView) findViewById(R.id.actioncontent_starttime);
		tv_endtime = (TextView) findViewById(R.id.actioncontent_endtime);
		tv_site = (TextView) findViewById(R.id.actioncontent_site);
		tv_location = (TextView) findViewById(R.id.actioncontent_location);
		tv_result = (TextView) findViewById(R.id.actioncontent_result);
		tv_rem = (TextView) findViewById(R.id.actioncontent_rem);
		btn_detail = (Button) findViewById(R.id.actioncontent_contactdetail);

		findViewById(R.id.actioncontent_back).setOnClickListener(this);
		btn_detail.setOnClickListener(this);
	}

	/**
	 * 加载传递过来的数据显示
	 */
	private void loadIntentData() {
		// The caller must put a serializable Action under exactly this key, since the result is
		// cast and used at once.
		Action action = (Action) getIntent().getSerializableExtra("Action");
		contactid = action.Contactor_ID;
		// The contact view shows the contact's name, while the ID is kept separately for the
		// detail screen.
		tv_contactorid.setText(action.Name);
		tv_actionid.setText(action.Action_ID);
		tv_topic.setText(action.Topic);
		tv_acttype.setText(action.ActType);
		tv_userid.setText(action.User_ID);
		tv_custname.setText(action.Cust_Name);
		tv_description.setText(action.Description);
		tv_site.setText(action.Site);
		tv_location.setText(action.Location);
		tv_result.setText(action.Result);
		tv_rem.setText(action.Rem);

		String starttime = action.StarTime;
		String endtime = action.EndTime;
		// A start or end time is reformatted only when it is exactly 14 characters long. Otherwise
		// that view keeps whatever text the layout gave it.
		if (starttime != null && starttime.length() == 14) {
			tv_starttime.setText(Utility.separateDateString(starttime));
		}
		if (endtime != null && endtime.length() == 14) {
			tv_endtime.setText(Utility.separateDateString(endtime));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actioncontent_back:
			finish();
			break;
		case R.id.actioncontent_contactdetail:
			// 打开联系人详情
			Intent intent = new Intent(this, ContactDetailActivity.class);
			// The detail screen receives the contact ID under the key "Contact_ID".
			intent.putExtra("Contact_ID", contactid);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
