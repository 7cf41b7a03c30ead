/*
 * Shows the details of one sales chance received in the starting Intent, and opens the
 * contact-detail screen for that chance's contactor. onCreate binds the views before
 * loadIntentData fills them, and the contactor ID is saved for the detail button.
 */
package com.qualezo.yidongxiaoshou;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.qualezo.R;
import com.qualezo.model.Chance;
import com.qualezo.tool.Utility;

public class ChanceContentActivity extends Activity implements OnClickListener {
	private TextView tv_topic, tv_operatorid, tv_contactorid, tv_custid,
			tv_chancestatus, tv_estamount, tv_estsuccess, tv_chanceid,
			tv_requirement, tv_chancedate;
	private Button btn_detail;
	private String contactorid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_chancecontent);
		initView();
		loadIntentData();
	}

	private void initView() {
		tv_topic = (TextView) this.findViewById(R.id.chancecontent_topic);
		tv_operatorid = (TextView) this
				.findViewById(R.id.chancecontent_operator_id);
		tv_contactorid = (TextView) this
				.findViewById(R.id.chancecontent_contactor_id);
		tv_custid = (TextView) this.findViewById(R.id.chancecontent_customer);
		tv_chancestatus = (TextView) this
				.findViewById(R.id.chancecontent_chancestatus);
		tv_estamount = (TextView) this
				.findViewById(R.id.chancecontent_est_amount);
		tv_estsuccess = (TextView) this
				.findViewById(R.id.chancecontent_est_success);
		tv_chanceid = (TextView) this.findViewById(R.id.chancecontent_chanceid);
		tv_requirement = (TextView) this
				.findViewById(R.id.chancecontent_requirement);
		tv_chancedate = (TextView) this
				.findViewById(R.id.chancecontent_chance_date);
		btn_detail = (Button) this.findViewById(R.id.chancecontent_contact_detail);
		this.findViewById(R.id.chancecontent_back).setOnClickListener(this);
		btn_detail.setOnClickListener(this);
	}

	// 初始化，获取lv上面页面跳转的信息
	private void loadIntentData() {
		// The "Chance" extra must be present. Without it this returns null and the first field
		// access fails.
		Chance c = (Chance) this.getIntent().getSerializableExtra("Chance");

		// The contactor ID is saved for the detail button, while the screen displays the
		// contactor's name.
		contactorid = c.Contactor_ID;
		tv_topic.setText(c.Topic);
		tv_operatorid.setText(c.Operator_ID);
		tv_custid.setText(c.Cust_Name);
		tv_contactorid.setText(c.Contactor_Name);
		tv_chancestatus.setText(c.ChanceStatus);
		tv_estamount.setText(c.Est_Amount + " 元");
		tv_estsuccess.setText(c.Est_Success);
		tv_chanceid.setText(c.Chance_ID);
		tv_requirement.setText(c.Requirement);
		// The date is formatted with Utility.separateDate, the same way the quote list formats its
		// dates.
		tv_chancedate.setText(Utility.separateDate(c.Chance_Date));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.chancecontent_back:
			finish();
			break;
		case R.id.chancecontent_contact_detail:
			// Passes the saved contactor ID under the "Contact_ID" key.
			Intent intent = new Intent(this, ContactDetailActivity.class);
			intent.putExtra("Contact_ID", contactorid);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
