/*
 * Shows one customer's ID, total amount and order count from Intent extras. It then asks
 * Utility.querryForData for the a_customer row that matches that ID and the current user's
 * Corp_ID. The reply arrives through handler, which dismisses pd if it is set and passes the
 * message to getCustName to fill in the customer name. Only messages whose what equals
 * MSG_WHAT_QueryCustName are acted on.
 */
package com.qualezo.paidactivity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.model.Customer;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.util.List;

//客户细节
public class CustomerDetailActivity extends Activity {
	/**
	 * Message tag given to the query, which getCustName checks to recognise the reply.
	 */
	private int MSG_WHAT_QueryCustName = 1;
	private TextView tv_custName;
	private TextView tv_custID;
	private TextView tv_orderCount;
	private TextView tv_totalAmount;
	private ProgressDialog pd;
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}

			getCustName(msg);

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_customerdetail);
		initView();
		loadIntentData();
	}

	private void initView() {
		tv_custName = (TextView) findViewById(R.id.customerdetail_custName);
		tv_custID = (TextView) findViewById(R.id.customerdetail_custID);
		tv_totalAmount = (TextView) findViewById(R.id.customerdetail_totalamount);
		tv_orderCount = (TextView) findViewById(R.id.customerdetail_ordercount);
		findViewById(R.id.customerdetail_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}

	private void loadIntentData() {
		String custID = getIntent().getExtras().getString("Cust_ID");
		tv_custID.setText(custID);
		tv_totalAmount.setText(getIntent().getExtras().getString("TotalAmount"));
		tv_orderCount.setText(getIntent().getExtras().getString("OrderCount"));

		// 转义单引号，防止拼接进查询条件时被注入
		String safeCustID = custID == null ? null : custID.replace("'", "''");
		// Globle.curUser must already be set before this activity starts, because its Corp_ID is
		// concatenated into the condition.
		Utility.querryForData("a_customer",
				"Cust_ID = '" + safeCustID + "' and Corp_ID = '"
						+ Globle.curUser.Corp_ID + "'", handler,
				MSG_WHAT_QueryCustName);

	}

	private void getCustName(Message msg) {
		if (msg.what == MSG_WHAT_QueryCustName) {
			// msg.obj is expected to carry the response, which is turned into a string before any
			// check.
			String resp = msg.obj.toString();
			if (Utility.isQuerySuccess(resp)) {
				List<Customer> list_customer = Globle.gson.fromJson(
						Utility.getQueryResultRowsStr(resp),
						new TypeToken<List<Customer>>() {
						}.getType());
				// Only the first matching row's name is shown. An empty result leaves the name
				// view unchanged, whereas a failed query clears it.
				if (list_customer.size() != 0) {
					tv_custName.setText(list_customer.get(0).Cust_Name);
				}
			} else {
				tv_custName.setText("");
			}

		}

	}
}
