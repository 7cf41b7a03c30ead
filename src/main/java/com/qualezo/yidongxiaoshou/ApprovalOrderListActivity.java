/*
 * Shows a paged list of submitted orders for the current user's corporation and lets the user view
 * or approve one. onCreate first asks for the screen's operation permissions. The shared handler
 * receives every asynchronous reply and routes it by message code to one result method. When the
 * permission reply succeeds, initData loads the orders, which are parsed into list_order and the
 * parallel list_title that feeds the adapter. Pages are ten rows each, tracked by index. Returning
 * from the order screen reloads the list.
 */
package com.qualezo.yidongxiaoshou;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.qualezo.model.Order;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApprovalOrderListActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener {

	/**
	 * Zero-based current page number; the tapped row and the button states are computed from
	 * index*10.
	 */
	private int index = 0;
	private EditText et_input;
	private ImageView iv_delete,iv_search;
	private ListView listView;
	private MyListViewAdapter madapter;
	private Button btn_last,btn_next;// 上一页、下一页
	
	/**
	 * Absolute position in list_order of the tapped row, read later by seeDitail and reviewOrder.
	 */
	private int position;
	private TextView tv_currentPage,tv_totalPage;// 当前页、总页
	private List<Order> list_order = new ArrayList<Order>();
	/**
	 * One map per order, in the same order as list_order, holding the three display lines Title1
	 * to Title3.
	 */
	private List<Map<String, String>> list_title = new ArrayList<Map<String, String>>();
	/**
	 * Message codes; each result method checks its own code, so only one of them acts on a given
	 * message.
	 */
	private int MSG_WHAT_InitData = 1, MSG_WHAT_Search = 2,
			MSG_WHAT_MyDialog = 6,MSG_WHAT_QueryOperateList = 7, MSG_WHAT_InitFailed = 8; 
	/**
	 * Operation labels shown in the choice dialog; to_MyDialog indexes this array with the chosen
	 * position.
	 */
	private String [] lv_Operate;
	private String[] operateArray = null;
	private ProgressDialog pd;
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		// The progress dialog is closed first on any reply, then the message is offered to every
		// result method, and those whose code does not match ignore it.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
			InitData(msg);
			searchResult(msg);
			getOperateResult(msg);
			initFailed(msg);	
			to_MyDialog(msg);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.activity_approvalorderlist);
		initView();
			
		// Kept in pd so the handler can dismiss it when the permission reply arrives.
		pd = ProgressDialog.show(this, "","加载界面操作权限...");
		// Orders are not loaded here; getOperateResult starts the load only after permissions
		// arrive.
		queryOperateList(handler, MSG_WHAT_QueryOperateList);
	}
		
	private void initView() {
		iv_delete = (ImageView) findViewById(R.id.orderlist_delete);
		iv_search = (ImageView) findViewById(R.id.orderlist_search);
		listView = (ListView) findViewById(R.id.orderlist_listView);
		et_input = (EditText) findViewById(R.id.orderlist_inputText);
		
		btn_last = (Button) findViewById(R.id.orderlist_last);// 上一页
		btn_next = (Button) findViewById(R.id.orderlist_next);// 下一页
		
		tv_currentPage = (TextView) findViewById(R.id.orderlist_currentpage);// 当前页
		tv_totalPage = (TextView) findViewById(R.id.orderlist_totalpage);// 总页
		
		findViewById(R.id.orderlist_back).setOnClickListener(this);
		iv_delete.setOnClickListener(this);
		iv_search.setOnClickListener(this);
		btn_last.setOnClickListener(this);
		btn_next.setOnClickListener(this);
		
	}

	private void initListView(){
		// A new adapter is created on each successful full load, replacing any earlier one.
		madapter = new MyListViewAdapter(ApprovalOrderListActivity.this, list_title);
		listView.setAdapter(madapter);
		listView.setOnItemClickListener(this);
	}
	
	private void initData() {
		Utility.checkLoadStatus(this);
		// Limits rows to the user's corporation and to orders with status 提交.
		String strCondition = "Corp_ID = '"+Globle.curUser.Corp_ID+"' and Status ='提交'";
		Utility.querryForData("v_order", strCondition, handler, MSG_WHAT_InitData);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.orderlist_back:
			finish();
			break;
		case R.id.orderlist_search:			
			pd = ProgressDialog.show(this, "", "正在查询...");
			pd.setCancelable(true);
			Utility.checkLoadStatus(this);
			// 转义单引号，避免输入破坏查询条件
			String s = et_input.getText().toString().replace("'", "''");
			// The escaped text is matched as a substring against six columns, still limited to
			// submitted orders of the user's corporation.
			String condition = "(Order_ID like '%"+s+"%' or Cust_Name like '%"+s+"%' or " +
					"Contactor_Name like '%"+s+"%' or TotalAmount like '%"+s+"%'" +
					" or Order_Date like '%"+s+"%'or Rem like '%"+s+"%') and Status ='提交'  and Corp_ID = '"+Globle.curUser.Corp_ID+"'";			
			Utility.querryForData("v_order", condition, handler, MSG_WHAT_Search);
			break;
		case R.id.orderlist_delete:
			et_input.setText("");
			break;
		case R.id.orderlist_last:
			// Paging before any data has loaded would find no adapter, so the click is ignored.
			if (madapter == null) break;
			// No range check here; checkButton disables this button on page 0.
			index--;
			madapter.setIndex(index);
			madapter.notifyDataSetChanged();
			checkButton();
			initTextView();
			break;
		case R.id.orderlist_next:
			if (madapter == null) break;
			index++;
			madapter.setIndex(index);
			madapter.notifyDataSetChanged();
			checkButton();
			initTextView();
			break;
		}
	}

	private void getOperateResult(Message msg) {
		if (msg.what == MSG_WHAT_QueryOperateList) {
			String str_msg = msg.obj.toString();
			// "timeout" marks a network timeout; the dialog is handed MSG_WHAT_InitFailed, which
			// initFailed handles by closing the screen.
			if (str_msg.equals("timeout")) {
				Utility.confirmMessageBox2(
						this,
						"操作超时，请检查网络后重试。",
						handler, MSG_WHAT_InitFailed);
			} else if (Utility.isQuerySuccess(str_msg)) {
				
				// Permissions are parsed before the list is requested, so lv_Operate and
				// operateArray are set before any row can be tapped.
				operateArray = parserOperateList(str_msg);				
				lv_Operate = getListViewOperateAuthority(operateArray);
				initData();	
				
			} else {
				Utility.confirmMessageBox2(this, "加载失败，与服务器交互出现故障", handler,
						MSG_WHAT_InitFailed);
			}
		}
	}
	
	private void initFailed(Message msg){
		if (msg.what == MSG_WHAT_InitFailed) {
			finish();
		}
	}
	
	private void InitData(Message msg){
		if (msg.what == MSG_WHAT_InitData) {// 加载列表数据
			String str_resp = msg.obj.toString();
			if (str_resp.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(str_resp)) {
				// Both lists are rebuilt before the adapter is created, then the view returns to
				// page 0.
				startParserQuoteData(str_resp);
				initListView();
				index = 0;				
				madapter.setIndex(index);	
				checkButton();
				initTextView();
			} else {
				Utility.messageBox(this, "加载失败，与服务器交出现故障");
			}
		}
	}
	
	private void searchResult(Message msg){
		if (msg.what == MSG_WHAT_Search) {// 搜索结果
			
			String str_resp = msg.obj.toString();

			if (str_resp.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(str_resp)) {
				
				startParserQuoteData(str_resp);											
					
				// A search can finish before the first load has created an adapter.
				if (madapter == null) {
					initListView();
				}
				madapter.notifyDataSetChanged();
				
				index = 0;
				madapter.setIndex(index);
				
				checkButton();
				initTextView();
				
			} 							
		}
	}
	
	public void initTextView(){// 当前为第几页，共有几页		
		// Rounds up: 23 orders give 23/10 = 2, and the remainder 3 adds a page, for 3. An empty
		// list still shows 1 page.
		int total = (list_order.size())/10;
		if (list_order.size()%10 != 0) {
			total = total+1;
		}
		if (list_order.size() == 0) {
			total = 1;
		}
		tv_totalPage.setText("/" + total);				
		int current = index + 1;
		tv_currentPage.setText(new StringBuilder().append(current).toString());
		
		// With a single page, both buttons are disabled, overriding checkButton, which leaves next
		// enabled on page 0.
		if(total==current && total==1){
			btn_last.setEnabled(false);
			btn_next.setEnabled(false);
		}
	}
	
	public void checkButton(){// 判断上一页、下一页是否可以按状态
		// Example with 23 orders: at index 2, 23 - 20 = 3 ≤ 10, so next is disabled. At index 1,
		// 13 > 10, so both buttons stay enabled.
		if (index <= 0) {
			btn_last.setEnabled(false);
			btn_next.setEnabled(true);
		}else if((list_order.size()-index*10)<=10){
			btn_next.setEnabled(false);
			btn_last.setEnabled(true);
		}else{
			btn_last.setEnabled(true);
			btn_next.setEnabled(true);
		}
	}
	
	private void startParserQuoteData(String data){
		// The response replaces list_order entirely, and list_title is rebuilt from it so the two
		// stay aligned.
		list_title.clear();
		list_order.clear();		
		list_order = Globle.gson.fromJson(Utility.getQueryResultRowsStr(data), new TypeToken<List<Order>>() {
				}.getType());

		for (int i = 0; i < list_order.size(); i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("Title1", "客户："+list_order.get(i).Cust_Name);
			map.put("Title2", "总金额："+list_order.get(i).TotalAmount+"元");			
			String orderDate = list_order.get(i).Order_Date;
			map.put("Title3", "订单日期："+Utility.separateDate(orderDate));
			
			list_title.add(map);
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		
		// arg2 is the row within the visible page. Tapping the fourth row on page index 2 gives
		// 2*10 + 3 = 23.
		position = index * 10 + arg2;
		// With both view and 审批 rights, the user chooses from lv_Operate. With one right, that
		// action runs directly. With neither, only a message is shown.
		if(getSeeAuthority(operateArray) && getOperateAuthority("审批", operateArray)){
			if (null!=lv_Operate) {
				Utility.selectMessageBox(this, lv_Operate, handler, MSG_WHAT_MyDialog);
			} else{
				Utility.messageBox(this, "无相应的权限操作");			
			}
		}else if(getSeeAuthority(operateArray)){
			seeDitail();
		}else if(getOperateAuthority("审批", operateArray)){
			reviewOrder();
		}else{
			Utility.messageBox(this, "无权限操作");
		}
		
			
	}
	
	private void to_MyDialog(Message msg){
		if (msg.what == MSG_WHAT_MyDialog) {
			String str_msg = msg.obj.toString();
			// msg.obj carries the chosen item's index as text, used to pick the label from
			// lv_Operate.
			int i = Integer.parseInt(str_msg);
			if(lv_Operate[i].equals("审批")){
				reviewOrder();
			}else if(lv_Operate[i].equals("查看")){
				seeDitail();
			}else{
				Utility.messageBox(this, "无相应的权限操作");
			}
		}
	}
		
	private void seeDitail(){
		Bundle pBundle = new Bundle();
		pBundle.putSerializable("Order", list_order.get(position));
		// Request code 4 is used for viewing and 3 for approving; both pass the selected Order as
		// a serializable extra.
		openActivity(ApprovalOrderActivity.class, 4, pBundle);//查看
	}
	
	private void reviewOrder(){
		Bundle pBundle = new Bundle();
		pBundle.putSerializable("Order", list_order.get(position));
		openActivity(ApprovalOrderActivity.class, 3, pBundle);		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any return from the order screen reloads the list, whatever the result code, and
		// InitData resets it to page 0.
		initData();//刷新网络数据		
	}
}
