/*
 * Shows a paged list of contacts for the current user's company and returns the tapped contact's
 * details to the calling screen. initData and startSearch build a condition string and pass it to
 * Utility.querryForData with message codes 1 (initial load) and 2 (search). The handler dismisses
 * the progress dialog, parses the rows into list_contact and the matching list_title rows, and
 * refreshes the paging controls. Pages hold 10 rows, and the zero-based page number index is
 * shared by the adapter, the page buttons and the item-click lookup.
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.adpter.MyListViewAdapter;
import com.qualezo.model.Contact;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactListActivity extends Activity implements OnClickListener, OnItemClickListener{
	private ListView listView;
	private MyListViewAdapter adapter;
	private TextView currentpage, totalpage;
	private Button btn_last, btn_next;
	private EditText et_condition;
	private ImageButton ib_delete;
	private ImageView iv_search;
	private String condition;
	/**
	 * Replaced on each parse, whereas list_title is cleared and refilled in place because the
	 * adapter keeps a reference to that same list.
	 */
	private List<Contact> list_contact = new ArrayList<>();
	private List<Map<String, String>> list_title = new ArrayList<>();
	/**
	 * Zero-based page number; page index covers rows index*10 through index*10+9.
	 */
	private int index = 0;
	private ProgressDialog pd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_contactlist);
		Utility.checkLoadStatus(this);
		initView();
		initData();
	}

	private void initView() {
		et_condition = (EditText) findViewById(R.id.contactlist_inputText);
		ib_delete = (ImageButton) findViewById(R.id.contactlist_delete);
		iv_search = (ImageView) findViewById(R.id.contactlist_search);
		listView = (ListView) findViewById(R.id.contactlist_listView);
		currentpage = (TextView) findViewById(R.id.contactlist_currentpage);
		totalpage = (TextView) findViewById(R.id.contactlist_totalpage);
		btn_last = (Button) findViewById(R.id.contactlist_up);
		btn_next = (Button) findViewById(R.id.contactlist_down);
		
		adapter = new MyListViewAdapter(this, list_title);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		findViewById(R.id.contactlist_back).setOnClickListener(this);
		ib_delete.setOnClickListener(this);
		iv_search.setOnClickListener(this);
		btn_last.setOnClickListener(this);
		btn_next.setOnClickListener(this);
	}
	
	/**
	 * 初始化页码信息
	 */
	public void initTextView(){
		// Rounds up: 23 contacts gives 23/10 = 2, plus 1 for the remainder, so 3 pages. An empty
		// list still reports 1 page.
		int total = list_contact.size()/10;
		if (list_contact.size()%10 != 0) {
			total++;
		}
		if (list_contact.size() == 0) {
			total=1;
		}
		totalpage.setText("/"+total);
		int current = index+1;
		currentpage.setText(current+"");
		// Disables both buttons only when there is a single page; in every other case the button
		// states come from checkButton.
		if (total==current && total==1) {
			btn_last.setEnabled(false);
			btn_next.setEnabled(false);
		}
	}
	
	/**
	 * 改变翻页按钮状态
	 */
	public void checkButton(){
		// On page 0 only "previous" is disabled, even when there is just one page. For 23 rows on
		// page 2, 23-20 = 3 rows remain, which is at most 10, so "next" is disabled.
		if (index <= 0) {
			btn_last.setEnabled(false);
			btn_next.setEnabled(true);
		}else if (list_contact.size()-index*10 <= 10) {
			btn_next.setEnabled(false);
			btn_last.setEnabled(true);
		}else {
			btn_last.setEnabled(true);
			btn_next.setEnabled(true);
		}
	}
	
	private void initData() {
		pd = ProgressDialog.show(ContactListActivity.this, "", "正在加载...");
		pd.setCancelable(true);
		// Base filter that limits every load to the current user's Corp_ID.
		condition = "1=1 and Corp_ID = '"+Globle.curUser.Corp_ID+"'";
		// When the caller passes requestCode 9, results are further restricted to one customer.
		// Single quotes are doubled so the ID stays inside its quoted literal.
		if (getIntent().getIntExtra("requestCode", 0) == 9) {
			String custId = String.valueOf(getIntent().getExtras().getString("Cust_ID")).replace("'", "''");
			condition += " and CustID = '"+custId+"'";
		}
		Utility.querryForData("v_contacts", condition, handler, 1);
	}
	
	private void parserResp(String data) {
		list_title.clear();
		list_contact.clear();
		// Gson builds a new list from the rows section of the response.
		list_contact = Globle.gson.fromJson(Utility.getQueryResultRowsStr(data), new TypeToken<List<Contact>>(){}.getType());
		for (int i = 0; i < list_contact.size(); i++) {
			Map<String, String> map = new HashMap<>();
			map.put("Title1", "姓名："+list_contact.get(i).Name);
			map.put("Title2", "职务："+list_contact.get(i).ContactPosition);
			map.put("Title3", "电话："+list_contact.get(i).Tel);
			list_title.add(map);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.contactlist_back: 
			finish();
			break;
		case R.id.contactlist_search:
			startSearch();
			break;
		case R.id.contactlist_delete:
			et_condition.setText("");
			break;
		case R.id.contactlist_up:
			// Paging relies on checkButton having disabled the button at each end, which keeps
			// index within the loaded pages.
			index--;
			initTextView();
			adapter.setIndex(index);
			adapter.notifyDataSetChanged();
			checkButton();
			break;
		case R.id.contactlist_down:
			index++;
			initTextView();
			adapter.setIndex(index);
			adapter.notifyDataSetChanged();
			checkButton();
			break;	
		}
	}
	
	private void startSearch(){
		// 转义单引号，防止输入破坏查询条件
		String condition_custName = et_condition.getText().toString().trim().replace("'", "''");
		pd = ProgressDialog.show(ContactListActivity.this, "", "正在查询...");
		pd.setCancelable(true);
		// The keyword matches if it appears in any of eight contact columns, and results are still
		// limited to the user's company.
		condition = "(Name like '%"+condition_custName+"%' or Sex like '%"+condition_custName+"%' or Tel like '%"+condition_custName
				+"%' or Email like '%"+condition_custName+"%' or IM like '%"+condition_custName+"%' or ContactPosition like '%"
				+condition_custName+"%' or ContactDepartment like '%"+condition_custName+"%' or CellPhone like '%"
				+condition_custName+"%') and Corp_ID = '"+Globle.curUser.Corp_ID+"'";
		Utility.querryForData("v_contacts", condition, handler, 2);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// Reuses the launching intent, so the caller gets back its own extras plus the contact
		// fields. The result code echoes the requestCode extra, which must be present in the
		// extras.
		Intent intent = getIntent();
		int resultCode = intent.getExtras().getInt("requestCode");
		// position counts rows within the visible page, so the row in list_contact is
		// index*10+position; for example, page 1, position 3 is row 13.
		intent.putExtra("Contact_ID", list_contact.get(index*10+position).Contact_ID);
		intent.putExtra("Name", list_contact.get(index*10+position).Name);
		intent.putExtra("Contactor_Name", list_contact.get(index*10+position).Name);
		intent.putExtra("Cust_ID", list_contact.get(index*10+position).CustID);
		intent.putExtra("Cust_Name", list_contact.get(index*10+position).Cust_Name);
		setResult(resultCode, intent);
		finish();
	}
	
	@SuppressLint("HandlerLeak") 
	public Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Cleared here so a dialog that has already been dismissed is not dismissed again.
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.messageBox(ContactListActivity.this, "操作超时，请检查网络后重试。");
			}else{
				if(Utility.isQuerySuccess(str_msg)){
					switch (msg.what) {
					case 1:
						// An empty customer-scoped load shows a message and returns early,
						// skipping the paging refresh.
						if (getIntent().getIntExtra("requestCode", 0) == 9 && Utility.getQueryResultCount(str_msg) == 0) {
							Utility.messageBox(ContactListActivity.this, "选择的企业没有联系人");
							return;
						}
						parserResp(str_msg);
						adapter.notifyDataSetChanged();
						break;
					case 2:
						if (Utility.getQueryResultCount(str_msg) == 0) {
							Utility.messageBox(ContactListActivity.this, "查无此人");
							return;
						}
						parserResp(str_msg);
						adapter.notifyDataSetChanged();
						// A new search result always starts on the first page.
						index = 0;
						adapter.setIndex(index);
						break;
					}
				}else{
					Utility.messageBox(ContactListActivity.this, "与服务器交互出现故障");
				}
				// initTextView runs after checkButton so that, when there is only one page, it can
				// override checkButton's enabled "next" button.
				checkButton();
				initTextView();
			}
		};
	};
}
