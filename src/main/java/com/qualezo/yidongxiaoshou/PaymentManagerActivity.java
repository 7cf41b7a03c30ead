/*
 * Android screen that lists the current user's payment records for their corp, ten per page, with
 * text search and a long-press menu to edit, view or delete a record. Start-up runs in a set
 * order: onCreate requests the operation permissions, getOperateResult stores them and only then
 * calls initData to load the records. Every asynchronous result comes back through the single
 * handler, which hands each message to all the handling routines; each routine acts only on its
 * own msg.what code. The routines share list_payment, list_title, the page index and the selected
 * position.
 */
package com.qualezo.yidongxiaoshou;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.activity.BaseActivity;
import com.qualezo.adpter.MyListViewAdapter;
import com.qualezo.model.Payment;
import com.qualezo.paidactivity.NewPaymentActivity;
import com.qualezo.paidactivity.PaymentDetailActivity;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PaymentManagerActivity extends BaseActivity implements View.OnClickListener ,AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener
{
	private Button iv_back,btn_last,btn_next;
	private Button iv_insert;
	private ImageView iv_delete,iv_search;
	private EditText et_input;
	private ListView listView;
	TextView tv_currentPage,tv_totalPage;

	private ProgressDialog pd;
	private MyListViewAdapter madapter;
	/**
	 * Zero-based page number; row r on the screen maps to list_payment entry index*10+r.
	 */
	private int index = 0;
	/**
	 * Reassigned to the parsed Gson result on every successful load or search, so other code must
	 * not keep a reference to an older list.
	 */
	private List<Payment> list_payment = new ArrayList<Payment>();
	/**
	 * Same list object the adapter displays; it is cleared and refilled in place rather than
	 * replaced.
	 */
	private List<Map<String, String>> list_title = new ArrayList<Map<String, String>>();
	/**
	 * Absolute index into list_payment set by a long press, and read later by to_MyDialog and
	 * to_ConfirmDelete when the menu or confirmation answer arrives.
	 */
	private int position; //选中行的位置
	/**
	 * Codes that route each asynchronous reply to the matching routine in handleMessage; they must
	 * stay distinct.
	 */
	private int MSG_WHAT_Search = 1;
	private int MSG_WHAT_Delete = 2;
	private int MSG_WHAT_ConfirmDelete = 3;
	private int MSG_WHAT_InitData = 4;
	private int MSG_WHAT_MyDialog = 5;
	private int MSG_WHAT_QueryOperateList = 6;
	private int MSG_WHAT_InitFailed = 7;

	private String[] operateArray = null;
	private String[] lv_Operate; // 操作权限的动态数组

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_paymentmanager);
		initView();		
		// The handler dismisses this dialog when the permission reply arrives.
		pd = ProgressDialog.show(this, "", "加载界面操作权限...");
		queryOperateList(handler,MSG_WHAT_QueryOperateList);
		
	}

	private void initView()
	{
		iv_back = (Button) findViewById(R.id.paymentmanager_back);
		iv_insert = (Button) findViewById(R.id.paymentmanager_insert);
		iv_delete = (ImageView) findViewById(R.id.paymentmanager_delete);
		iv_search = (ImageView) findViewById(R.id.paymentmanager_search);
		et_input = (EditText) findViewById(R.id.paymentmanager_inputText);
		listView = (ListView) findViewById(R.id.paymentmanager_listView);	
		btn_last = (Button) findViewById(R.id.paymentmanager_last);
		btn_next = (Button) findViewById(R.id.paymentmanager_next);
		tv_currentPage = (TextView) findViewById(R.id.paymentmanager_currentpage);
		tv_totalPage = (TextView) findViewById(R.id.paymentmanager_totalpage);
		
		
		iv_back.setOnClickListener(this);
		iv_insert.setOnClickListener(this);
		iv_delete.setOnClickListener(this);
		iv_search.setOnClickListener(this);
		btn_last.setOnClickListener(this);
		btn_next.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		initListView();
		// With the list still empty, checkButton enables Next for index 0, then initTextView finds
		// a single page and disables both buttons; this order leaves both disabled.
		checkButton();
		initTextView();
	}

	private void initListView() {
		madapter = new MyListViewAdapter(this, list_title);
		listView.setAdapter(madapter);	
	}

	private void initData() {
		Utility.checkLoadStatus(this);
		pd = ProgressDialog.show(this, "", "正在加载数据...");
		// Loads only records whose operator is the logged-in user and whose corp is that user's
		// corp.
		Utility.querryForData("v_payment","Operator_ID = '"+ Globle.curUser.User_ID + "' and Corp_ID = '"
					+ Globle.curUser.Corp_ID + "' " ,handler,MSG_WHAT_InitData);
	}

	public void onItemClick(AdapterView<?> parent, View view, int itemPosition,long id)
	{
		if(getSeeAuthority(operateArray)){
			Bundle mBundle = new Bundle();
			// Example: second page (index 1), fourth row (itemPosition 3) gives list entry 13.
			mBundle.putSerializable("Payment", list_payment.get(index*10+itemPosition));
			openActivity(PaymentDetailActivity.class, mBundle);		
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,int itemPosition, long id)
	{
		// lv_Operate stays null until the permission query succeeds.
		if(lv_Operate!=null){
			position = index*10+itemPosition;
			Utility.selectMessageBox(this, lv_Operate,handler,MSG_WHAT_MyDialog);
		}else{
			Utility.messageBox(this, "无相应的权限操作");
		}	
		
		// Returning true consumes the long press, so onItemClick is not also fired for it.
		return true;
	}


	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.paymentmanager_back:
			finish();
			break;
		case R.id.paymentmanager_insert:
			Intent intent1 = new Intent(this, NewPaymentActivity.class);
			intent1.putExtra("requestCode", 2);
			// A result code of 2 or 3 from the child screen makes onActivityResult reload the
			// list.
			startActivityForResult(intent1, 2);
			break;
		case R.id.paymentmanager_search:
			pd = ProgressDialog.show(this, "", "正在查询...");
			Utility.checkLoadStatus(this);
			// 转义单引号，避免输入破坏查询条件
			String s = et_input.getText().toString().replace("'", "''");
			// The parentheses group the five OR matches so that the user and corp restrictions
			// apply to every match.
			String condition = "(Payment_ID like '%" + s + "%' ";
			condition += "or Cust_ID like '%" + s + "%' ";
			condition += "or Cust_Name like '%" + s + "%' ";
			condition += "or Amount like '%" + s + "%' ";
			condition += "or Payment_Date like '%" + s + "%') ";
			condition += "and Operator_ID = '" + Globle.curUser.User_ID + "' ";
			condition += "and Corp_ID = '" + Globle.curUser.Corp_ID + "'";
			Utility.querryForData("v_payment",condition,handler,MSG_WHAT_Search);
			break;
		case R.id.paymentmanager_delete:
			// Only clears the input text; the list shown is left unchanged until the next search.
			et_input.setText("");
			break;
		case R.id.paymentmanager_last:
			// index is kept within range only through the enabled state set by checkButton and
			// initTextView.
			index--;
			madapter.setIndex(index);
			madapter.notifyDataSetChanged();
			checkButton();
			initTextView();
			break;
		case R.id.paymentmanager_next:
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
		
	//指示页面名称和处理页按钮事件
	public void initTextView()
	{
		// Page count is the row count divided by 10, rounded up, with a minimum of 1. Example: 23
		// rows gives 2 + 1 = 3 pages, and 0 rows gives 1.
		int total = list_payment.size() / 10;
		if(list_payment.size() % 10 != 0){
			total = total + 1;
		}
		if(list_payment.size() == 0){
			total = 1;
		}
		tv_totalPage.setText("/"+total);
		int current = index + 1;
		tv_currentPage.setText(current + "");
		// Only the single-page case is handled here; otherwise the button states set by
		// checkButton stand.
		if((total == current) && (total == 1)){
			btn_last.setEnabled(false);
			btn_next.setEnabled(false);
		}		
	}
	
	public void checkButton() {
		if (index <= 0) {
			btn_last.setEnabled(false);
			btn_next.setEnabled(true);
		} else if ((list_payment.size()-(index*10) <= 10)) {
			btn_next.setEnabled(false);
			btn_last.setEnabled(true);
		} else {
			btn_last.setEnabled(true);
			btn_next.setEnabled(true);
		}
	}
		
	private void startParserQuoteData(String data) {		
		list_title.clear();
		list_payment.clear();
		// Rows are taken from the reply by Utility.getQueryResultRowsStr and deserialized as a
		// list of Payment.
		list_payment = Globle.gson.fromJson(Utility.getQueryResultRowsStr(data),new TypeToken<List<Payment>>() {}.getType());
		for (int i = 0; i < list_payment.size(); i++) {
			// One map per payment in the same order as list_payment, so a screen row's position
			// also indexes the matching Payment.
			Map<String, String> map = new HashMap<String, String>();			
			map.put("Title1", "客户：" + list_payment.get(i).Cust_Name);
			map.put("Title2", "付款类型：" + list_payment.get(i).Payment_Type);
			String paymenDate = list_payment.get(i).Payment_Date;			
			map.put("Title3", "付款日期：" + Utility.separateDate(paymenDate));
			list_title.add(map);
		}
	}
	
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Every reply first closes whichever progress dialog is open, then the routines below
			// are tried in turn.
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
			initListData(msg);
			to_MyDialog(msg);
			to_ConfirmDelete(msg);
			to_ShowDeleteResult(msg);
			searchResult(msg);
			getOperateResult(msg);
			initFailed(msg);
		};
	};
	//处理加载权限回调信息
	private void getOperateResult(android.os.Message msg){
		if(msg.what == MSG_WHAT_QueryOperateList){
			String str_msg = msg.obj.toString();
			// The literal reply "timeout" marks a network timeout. The confirmation box then posts
			// MSG_WHAT_InitFailed, which closes the screen.
			if(str_msg.equals("timeout")){
				Utility.confirmMessageBox2(this,"操作超时，请检查网络后重试。",handler,MSG_WHAT_InitFailed);
	    	}
	    	else if(Utility.isQuerySuccess(str_msg)){	    		
	    		// Permissions must be stored before initData so that the item click and long-press
	    		// checks have them.
	    		operateArray = parserOperateList(str_msg);
	    		setOperateForm(iv_insert,"新增",operateArray);
	    		lv_Operate = getListViewOperateAuthority(operateArray);
	    		initData();
			}
			else{
				Utility.confirmMessageBox2(this, "加载失败，与服务器交互出现故障", handler,MSG_WHAT_InitFailed);
			}
	    }
	}
	//初始加载权限失败时的处理
	private void initFailed(android.os.Message msg){
		if(msg.what == MSG_WHAT_InitFailed){					
			// The screen is closed because it cannot work without its permissions.
			finish();	
		}
	}
	private void initListData(android.os.Message msg){
		if (msg.what == MSG_WHAT_InitData) {
			String str_resp = msg.obj.toString();
			if(str_resp.equals("timeout")){
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
	    	}
	    	else if(Utility.isQuerySuccess(str_resp)){	    		
				startParserQuoteData(str_resp);
				// A new adapter is built over the refilled list_title before the page index is
				// reset.
				initListView();
				index = 0;
				checkButton();
				initTextView();
			}else{
				Utility.messageBox(this, "加载失败，与服务器交出现故障");
				checkButton();
				initTextView();
			}
			
		}		
	}
	private void searchResult(android.os.Message msg){
		if (msg.what == MSG_WHAT_Search) {
			String str_resp = msg.obj.toString();
			if(str_resp.equals("timeout")){
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
	    	}
	    	else if(Utility.isQuerySuccess(str_resp)){	    		
				startParserQuoteData(str_resp);
				// After a search the view jumps back to the first page of the new results.
				madapter.notifyDataSetChanged();
				index = 0;
				madapter.setIndex(index);
				checkButton();
				initTextView();
			}else{
				Utility.messageBox(this, "查询失败，与服务器交出现故障");
				checkButton();
				initTextView();
			}
		}
	}
	
	private void to_MyDialog(android.os.Message msg){
		if (msg.what == MSG_WHAT_MyDialog) {
			String str_msg = msg.obj.toString();
			// msg.obj carries the index of the chosen entry in lv_Operate.
			int i = Integer.parseInt(str_msg);
			if(lv_Operate[i].equals("编辑")){
				Bundle mBundle = new Bundle();
				mBundle.putSerializable("Payment", list_payment.get(position));
				// Opens the editor with request code 3; onActivityResult reloads the list when
				// that screen returns result code 3 or 2.
				openActivity(NewPaymentActivity.class,3, mBundle);
			}
			else if(lv_Operate[i].equals("查看")){
				Bundle mBundle = new Bundle();
				mBundle.putSerializable("Payment", list_payment.get(position));
				openActivity(PaymentDetailActivity.class, mBundle);	
			}
			else if (lv_Operate[i].equals("删除")){			
				Utility.confirmMessageBox(this, "你确定删除该条付款信息吗？",handler,MSG_WHAT_ConfirmDelete);
			}
			else{
				Utility.messageBox(this, "无相应的权限操作");
			}
		}
		
	}
	private void to_ConfirmDelete(android.os.Message msg){
		// Only the answer "Ok" continues with the delete; any other answer does nothing.
		if ((msg.what == MSG_WHAT_ConfirmDelete)&&
				(msg.obj.toString().equals("Ok"))) {
			// Deletes by record id, further restricted to the user's corp.
			String strCondition = "id = '" + list_payment.get(position).id+"'"
					+" and Corp_ID = '"+Globle.curUser.Corp_ID+"'";
			Utility.deletesForData("a_payment",strCondition,handler,MSG_WHAT_Delete);			
		}
	}
	private void to_ShowDeleteResult(android.os.Message msg){
		if (msg.what == MSG_WHAT_Delete) {
			String str_msg = msg.obj.toString();
			if(str_msg.equals("timeout")){
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
	    	}
			else if(Utility.isQuerySuccess(str_msg)){	
				Utility.messageBox(this, "删除成功");
				// A successful delete reloads the whole list from the server.
				initData();
			}else{
				Utility.messageBox(this, "删除付款信息失败，与服务器交互出现故障");
			}
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Result codes 2 and 3 from the child screens trigger a reload; any other result leaves
		// the current list as it is.
		if ((resultCode == 3)||(resultCode==2)){
			initData();
		}
	}
}
