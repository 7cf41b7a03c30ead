/*
 * Lets the user pick one of their own customers and hands the pick back to the caller. onCreate
 * loads the full list for the logged-in user and company. The search button reloads it filtered by
 * name. Both replies go to one handler keyed by msg.what: 0 for the initial load, 1 for a search.
 * Rows are paged ten at a time, with index as the page number shared by the adapter, the paging
 * buttons and the page labels. Tapping a row puts that customer's ID and name into the launching
 * Intent and finishes with the received request code as the result code.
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
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.adpter.MyListViewAdapter;
import com.qualezo.model.Customer;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomerListActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener {
	
	private Intent intent;
	private EditText et_input;
	private ImageButton ib_delete;
	private ImageView iv_search;
	private TextView tv_currentpage,tv_totalpage;
	private Button btn_down,btn_up;
	private ListView listView;
	private MyListViewAdapter madapter;
	/**
	 * Read from the requestCode extra and returned as the result code, so the caller can tell
	 * which request this pick answers.
	 */
	private int resultCode;
	
	/**
	 * Zero-based page number; row n on page index maps to list_customer entry index*10+n.
	 */
	private int index = 0;//分页
	private List<Customer> list_customer = new ArrayList<Customer>();
	private List<Map<String, String>> list_title = new ArrayList<Map<String,String>>();
	private ProgressDialog pd;
	
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			
			// Every reply first closes any open dialog.
			if (pd != null)
				pd.dismiss();
				pd = null;				
			String str_msg = msg.obj.toString();
			
			if(str_msg.equals("timeout")){
				Utility.messageBox(CustomerListActivity.this, "操作超时，请检查网络后重试。");
			}
			else{
				if(Utility.isQuerySuccess(str_msg))
				{
					switch (msg.what) 
					{
						// Initial load: the parsed titles go into a fresh adapter.
						case 0:
							startParser(str_msg);
							madapter = new MyListViewAdapter(CustomerListActivity.this,list_title);
							listView.setAdapter(madapter);
							
							break;
							
						// Search: returns to page 0 and refreshes the adapter, creating it first
						// if the initial load never succeeded; a result count of 0 also shows a
						// toast.
						case 1:
							startParser(str_msg);
							index = 0;
							if (madapter == null) {
								madapter = new MyListViewAdapter(CustomerListActivity.this,list_title);
								listView.setAdapter(madapter);
							}
							madapter.setIndex(index);
							madapter.notifyDataSetChanged();//通知数据发生变化
							if(Utility.getQueryResultCount(str_msg) == 0){
								Toast.makeText(CustomerListActivity.this, "不存在类似输入的客户！",Toast.LENGTH_LONG).show();
								
							}
							break;
							
						default:
							break;
					}
				}
				else
				{
					Utility.messageBox(CustomerListActivity.this, "与服务器交互出现故障");
				}
				
				// Runs after success or a server error, but not after a timeout.
				checkButton();//判断按钮是否可用
				initTextView();//在屏幕底部显示页码
				
			}
			
			
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_customerlist);
		
		Utility.checkLoadStatus(CustomerListActivity.this);//判断是否登陆，如果没有跳转到登陆界面
		
		pd = ProgressDialog.show(this, "", "正在加载客户列表...");
		pd.setCancelable(true);
		
		
		//根据requestCode的值进行判断，来确定这个页面回传的数据传到哪里？
		intent = getIntent();
		resultCode = intent.getExtras().getInt("requestCode");//获取请求码
		
		initView();//初始化页面
		initUserList();//初始化客户列表
		
	}
	
	private void initView(){
		et_input = (EditText)findViewById(R.id.customerlist_inputText);//输入框
		tv_currentpage = (TextView)findViewById(R.id.customerlist_currentpage);//当前页码
		tv_totalpage = (TextView)findViewById(R.id.customerlist_totalpage);//页码总数
		btn_up = (Button)findViewById(R.id.customerlist_up);
		btn_down = (Button)findViewById(R.id.customerlist_down);
		ib_delete = (ImageButton)findViewById(R.id.customerlist_delete);
		iv_search = (ImageView)findViewById(R.id.customerlist_search);
		listView = (ListView)findViewById(R.id.customerlist_listView);
		
		listView.setOnItemClickListener(this);
		ib_delete.setOnClickListener(this);
		findViewById(R.id.customerlist_back).setOnClickListener(this);
		iv_search.setOnClickListener(this);
		btn_up.setOnClickListener(this);
		btn_down.setOnClickListener(this);
	}
	
	//获得用户的客户列表
		public void initUserList() {
			
			String strCondition = "User_ID = '"+Globle.curUser.User_ID+"' and Corp_ID = '"+Globle.curUser.Corp_ID+"'";
			Utility.querryForData("a_customer", strCondition, handler, 0);
			
		}

	public void initTextView(){
		
		// Total pages is the row count divided by ten and rounded up, at least 1: 23 rows gives 2
		// + 1 = 3, 20 rows gives 2, and 0 rows gives 1.
		int total = list_customer.size()/10;
		if(list_customer.size()%10 != 0)
			total++; //最后一页不足10条，也加1	
		if(list_customer.size() == 0)
			total = 1;
		tv_totalpage.setText("/"+total);//设置页码总数
		
		int current = index+1;
		tv_currentpage.setText(""+current);//设置当前页码
		
		// With one page both buttons are disabled here, which overrides checkButton enabling
		// "down" on page 0.
		if(total == current && total ==1){//如果总共一页，按钮都不可用
			btn_up.setEnabled(false);
			btn_down.setEnabled(false);
		}
		
	}
	
	public void checkButton(){
		// The rows left from this page on decide "down": with 23 rows, index 2 leaves 3 (the last
		// page), while index 1 leaves 13, so both buttons stay on.
		if(index <= 0){//第一页，上一页不可点击
			btn_up.setEnabled(false);
			btn_down.setEnabled(true);
		}
		else if(list_customer.size()-index*10 <= 10){//最后一页，但还是大于1页，上一页可以点击
			btn_down.setEnabled(false);
			btn_up.setEnabled(true);
		}
		else{
			btn_up.setEnabled(true);
			btn_down.setEnabled(true);
		}
	}
	
	
	public void startParser(String str) {
		
		
		list_title.clear();
		list_customer.clear();
		
		// Gson returns a new list that replaces the cleared one; titles are rebuilt in the same
		// order.
		list_customer = Globle.gson.fromJson(Utility.getQueryResultRowsStr(str), 
				new TypeToken<List<Customer>>() {}.getType());
		
		for(int i = 0; i < list_customer.size(); i++){
    		Map<String, String> map = new HashMap<String, String>();
    		map.put("Title1", "客户："+list_customer.get(i).Cust_Name);
    		map.put("Title2", "电话："+list_customer.get(i).Tel);
    		map.put("Title3", "地址："+list_customer.get(i).Address);
    		list_title.add(map);
    	}
		
	}

	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) 
		{
		
		case R.id.customerlist_back://后退
			finish();
			break;
			
		case R.id.customerlist_search://查询客户
			
			pd = ProgressDialog.show(this, "", "正在查询...");
			pd.setCancelable(true);
			//转义单引号，防止拼接查询条件时被注入
			String str = et_input.getText().toString().replace("'", "''");
			// The search matches any name containing the input, limited to the current user and
			// company.
			String strCondition = "Cust_Name like '%"+str+"%' and User_ID = '"+Globle.curUser.User_ID+"' and Corp_ID = '"+Globle.curUser.Corp_ID+"'";
			Utility.querryForData("a_customer", strCondition, handler, 1);
			
			break;
			
		case R.id.customerlist_delete:
			et_input.setText("");//清除输入框内容
			break;
			
		case R.id.customerlist_up://上一页按钮
			
			// Paging does nothing until an adapter exists.
			if (madapter == null)
				break;
			index--;	
			madapter.setIndex(index);
			madapter.notifyDataSetChanged();//通知数据发生变化
			
			checkButton();//判断按钮是否可用
			initTextView();//在屏幕底部显示页码
			
			break;
			
		case R.id.customerlist_down://下一页按钮
			if (madapter == null)
				break;
			index++;	
			madapter.setIndex(index);
			madapter.notifyDataSetChanged();//通知数据发生变化
			
			checkButton();//判断按钮是否可用
			initTextView();//在屏幕底部显示页码
			
			break;
		
		default:
			break;
		}
	}

	
	//为ListView添加监听器之后，返回选中的客户
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			
			// Position counts within the current page, so the offset index*10 is added: on the
			// second page (index 1), row 3 picks entry 13.
			this.intent.putExtra("Cust_ID", list_customer.get(index*10+position).Cust_ID);
			this.intent.putExtra("Cust_Name", list_customer.get(index*10+position).Cust_Name);
			
			CustomerListActivity.this.setResult(resultCode, intent);
            CustomerListActivity.this.finish();
			
		}

}
