/*
 * Sorts the customers in a JSON query result passed by Intent into one of four classes, A to D.
 * Each customer's order count and total amount are compared with half of the maxima carried in the
 * same result, and the matches are shown ten rows per page. loadIntentData drives setup in a fixed
 * order: parse, build the adapter, set the button states, then set the page labels. That whole
 * chain is skipped when Content is null or empty. The shared zero-based page number index is
 * changed by Prev/Next, pushed to the adapter, and followed by a refresh of buttons and labels.
 * Tapping a row opens CustomerDetailActivity with that row's ID, amount and count.
 */
package com.qualezo.paidactivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.adpter.MyListViewAdapter;
import com.qualezo.model.ChartData;
import com.qualezo.model.WebService_Result;
import com.qualezo.model.WebService_ResultRows;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//客户分类活动
public class CustomerClassedActivity extends Activity implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	private ListView listView;
	private MyListViewAdapter madapter;
	private TextView tv_currentPage;
	private TextView tv_totalPage;
	private TextView tv_title;
	/**
	 * Zero-based page number. It is passed to the adapter through setIndex and used by checkButton
	 * and initTextView.
	 */
	private int index = 0;
	/**
	 * Matching customers as string maps with the keys TotalAmount, OrderCount and Cust_ID.
	 * onItemClick reads from this list by the clicked position.
	 */
	private List<Map<String, String>> list_class = new ArrayList<Map<String, String>>();
	private Button btn_last;
	private Button btn_next;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_customerclassed);
		initView();
		loadIntentData();
	}

	private void initView() {
		listView = (ListView) findViewById(R.id.customerclassed_listView);
		btn_next = (Button) findViewById(R.id.customerclassed_next);
		btn_last = (Button) findViewById(R.id.customerclassed_last);
		tv_currentPage = (TextView) findViewById(R.id.customerclassed_currentpage);
		tv_totalPage = (TextView) findViewById(R.id.customerclassed_totalpage);
		tv_title = (TextView) findViewById(R.id.customerclassed_title);
		findViewById(R.id.customerclassed_back).setOnClickListener(this);
		btn_next.setOnClickListener(this);
		btn_last.setOnClickListener(this);
	}

	private void loadIntentData() {
		String title = getIntent().getExtras().getString("show");
		tv_title.setText(title);
		String data = getIntent().getExtras().getString("Content");
		// With no Content, no adapter is created and the buttons and page labels keep their layout
		// defaults.
		if (data != null && !data.equals("")) {
			parserData(title, data);
			initListView();
			checkButton();
			initTextView();
		}

	}

	private void initListView() {
		madapter = new MyListViewAdapter(this, list_class, 17);
		listView.setAdapter(madapter);
		listView.setOnItemClickListener(this);

	}

	private void parserData(String type, String data) {
		// rt.Data is itself a JSON string, parsed a second time to read the two maxima. The
		// customer rows are taken separately from the raw data through
		// Utility.getQueryResultRowsStr.
		WebService_Result rt = Globle.gson
				.fromJson(data, WebService_Result.class);
		WebService_ResultRows rr = Globle.gson.fromJson(rt.Data,
				WebService_ResultRows.class);
		int maxOrderCount = rr.MaxOrderCount;
		double maxAmount = rr.MaxAmount;

		List<ChartData> list = Globle.gson.fromJson(Utility
				.getQueryResultRowsStr(data),
				new TypeToken<List<ChartData>>() {
				}.getType());

		// The class is picked by the first of the letters A, B, C, D found in the title, tested in
		// that order. A title containing none of them adds no rows.
		for (int i = 0; i < list.size(); i++) {
			double totalAmount = list.get(i).TotalAmount;
			int orderCount = list.get(i).OrderCount;
			String custID = list.get(i).Cust_ID;
			/*
			 * A类：合同次数和合同金额都不小于最大值的一半
			 * B类：合同次数不小于最大次数的一半，合同金额小于最大金额的一半
			 * C类：合同次数小于最大次数的一半，合同金额不小于最大金额的一半
			 * D类：合同次数和合同金额都小于最大值的一半
			 */
			if (type.contains("A")) {
				// Dividing by 2.0 keeps the fractional half. For example, with maxOrderCount 5 and
				// maxAmount 1000 the thresholds are 2.5 and 500.0, so 3 orders and 500.0 qualify
				// for A, while 2 orders do not.
				if (orderCount >= maxOrderCount / 2.0
						&& totalAmount >= maxAmount / 2.0) {
					Map<String, String> map = new HashMap<String, String>();
					// Numbers are stored as text by string concatenation, so an amount of 1200
					// becomes "1200.0".
					map.put("TotalAmount", totalAmount + "");
					map.put("OrderCount", orderCount + "");
					map.put("Cust_ID", custID);
					list_class.add(map);
				}
			} else if (type.contains("B")) {
				if (orderCount >= maxOrderCount / 2.0
						&& totalAmount < maxAmount / 2.0) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("TotalAmount", totalAmount + "");
					map.put("OrderCount", orderCount + "");
					map.put("Cust_ID", custID);
					list_class.add(map);
				}
			} else if (type.contains("C")) {
				if (orderCount < maxOrderCount / 2.0
						&& totalAmount >= maxAmount / 2.0) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("TotalAmount", totalAmount + "");
					map.put("OrderCount", orderCount + "");
					map.put("Cust_ID", custID);
					list_class.add(map);
				}
			} else if (type.contains("D")) {
				if (orderCount < maxOrderCount / 2.0
						&& totalAmount < maxAmount / 2.0) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("TotalAmount", totalAmount + "");
					map.put("OrderCount", orderCount + "");
					map.put("Cust_ID", custID);
					list_class.add(map);
				}

			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, CustomerDetailActivity.class);
		intent.putExtra("Cust_ID", list_class.get(position).get("Cust_ID"));
		intent.putExtra("TotalAmount", list_class.get(position).get("TotalAmount"));
		intent.putExtra("OrderCount", list_class.get(position).get("OrderCount"));
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.customerclassed_back:
			finish();
			break;

		case R.id.customerclassed_last:
			// index is not bounds-checked here; this relies on checkButton having disabled Prev on
			// the first page.
			index--;
			madapter.setIndex(index);
			madapter.notifyDataSetChanged();
			checkButton();
			initTextView();
			break;
		case R.id.customerclassed_next:
			// Likewise, this relies on checkButton having disabled Next on the last page.
			index++;
			madapter.setIndex(index);
			madapter.notifyDataSetChanged();
			checkButton();
			initTextView();
			break;
		default:
			break;
		}

	}

	public void initTextView() {
		// Page count is rounded up. For example, 23 rows give 23/10 = 2 with remainder 3, so 3
		// pages; 0 rows are still shown as 1 page.
		int total = list_class.size() / 10;
		if (list_class.size() % 10 != 0) {
			total++;
		}
		if (list_class.size() == 0) {
			total = 1;
		}
		tv_totalPage.setText("/" + total);
		int current = index + 1;
		tv_currentPage.setText(current + "");
		// On a single page both buttons are disabled, overriding checkButton, which enables Next
		// at index 0. For that reason checkButton must run before this method.
		if (total == current && total == 1) {
			btn_last.setEnabled(false);
			btn_next.setEnabled(false);
		}

	}

	public void checkButton() {
		// At index 0, Next is enabled whatever the row count. initTextView disables it when there
		// is only one page.
		if (index <= 0) {
			btn_last.setEnabled(false);
			btn_next.setEnabled(true);
		} else if (list_class.size() - index * 10 <= 10) {
			btn_next.setEnabled(false);
			btn_last.setEnabled(true);
		} else {
			btn_last.setEnabled(true);
			btn_next.setEnabled(true);
		}

	}
}
