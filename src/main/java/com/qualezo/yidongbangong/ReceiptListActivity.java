/*
 * Shows the current user's receipt records ten per page, with search, paging, viewing, editing and
 * deleting. Queries and deletes go through Utility, which reports back to the single handler with
 * a message code. The handler closes any progress dialog, then passes each message to all five
 * result methods, and each acts only on its own code. The chain long-press → option box → confirm
 * → delete → success box → reload shares the position field between steps. Started with
 * requestCode 7, the screen acts as a picker that returns the tapped receipt.
 */
package com.qualezo.yidongbangong;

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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.adpter.MyListViewAdapter;
import com.qualezo.flow.ReceiptDetailActivity;
import com.qualezo.flow.ReceiptEditActivity;
import com.qualezo.model.Receipt;
import com.qualezo.tool.Globle;
import com.qualezo.tool.LogUtil;
import com.qualezo.tool.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReceiptListActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{
	private ListView listView;
	private MyListViewAdapter madapter;
	private ImageView iv_delete;
	private EditText et_input;
	private Button iv_back;
	private Button iv_insert;
	private ImageView iv_search;
	private Button btn_next;
	private Button btn_last;
	private TextView tv_currentPage;
	private TextView tv_totalPage;
	private TextView tv_title;
	/**
	 * Zero-based page number; the first record on the page is index*10 in list_rec.
	 */
	private int index=0;
	
	private List<Map<String, String>> list_title = new ArrayList<Map<String,String>>();
	private List<Receipt> list_rec = new ArrayList<Receipt>();
	private int requestCode;
	/**
	 * Absolute index in list_rec of the long-pressed receipt, kept so later handler steps (edit,
	 * confirm, delete) act on the same record.
	 */
	private int position;
	private String strCondition;
	private ProgressDialog pd;
	/**
	 * Codes that route handler messages to the matching result method; each value must stay
	 * distinct.
	 */
	private int MSG_WHAT_InitData = 1;
	private int MSG_WAHT_MyDialog = 2;
	private int MSG_WHAT_ConfirmDelete = 3;
	private int MSG_WHAT_DeleteReceipt = 4;
	private int MSG_WHAT_DeleteSuccess = 5;
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Every reply ends the pending operation, so any open progress dialog is closed before
			// the reply is handled.
			if(pd != null){
				pd.dismiss();
				pd = null;
			}
			initDataResult(msg);
			myDialog(msg);
			confirmDeleteResult(msg);
			deleteReceiptResult(msg);
			deleteSuccess(msg);
			return true;
		}
	});
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_listmanage);
		initView();
		loadIntentData();
		initCurUserData();
	}
	private void initView(){
		tv_title = (TextView) findViewById(R.id.listmanage_title);
		et_input = (EditText) findViewById(R.id.listmanage_inputText);
		tv_title.setText("收文管理");
		et_input.setHint("文件类型/来文单位/标题/收文日期");
		iv_insert = (Button) findViewById(R.id.listmanage_insert);
		iv_insert.setVisibility(View.VISIBLE);
		iv_back = (Button) findViewById(R.id.listmanage_back);
		iv_delete = (ImageView) findViewById(R.id.listmanage_delete);
		iv_search = (ImageView) findViewById(R.id.listmanage_search);
		btn_next = (Button) findViewById(R.id.listmanage_next);
		btn_last = (Button) findViewById(R.id.listmanage_last);
		tv_currentPage = (TextView) findViewById(R.id.listmanage_currentpage);
		tv_totalPage = (TextView) findViewById(R.id.listmanage_totalpage);
		listView = (ListView) findViewById(R.id.listmanage_listView);
		madapter = new MyListViewAdapter(this, list_title);
		listView.setAdapter(madapter);
		iv_insert.setOnClickListener(this);
		iv_back.setOnClickListener(this);
		iv_delete.setOnClickListener(this);
		iv_search.setOnClickListener(this);
		btn_last.setOnClickListener(this);
		btn_next.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
	}
	private void loadIntentData() {
		requestCode = getIntent().getIntExtra("requestCode", 0);
		// In picker mode no new receipt can be added; item taps return a result instead of opening
		// details.
		if( requestCode == 7){//收文流程中用到了本activity
			iv_insert.setVisibility(View.GONE);
			tv_title.setText("收文列表");
		}
	}
	private void initCurUserData(){
		Utility.checkLoadStatus(this);
		pd = ProgressDialog.show(this, "", "正在加载...");
		// The unfiltered list is limited to receipts whose receiptor is the current user within
		// the user's corporation; strCondition is replaced on each query.
		strCondition = "receiptor = '"+ Globle.curUser.User_ID +"' and "+ 
		"Corp_ID = '"+Globle.curUser.Corp_ID+"'";
		Utility.querryForData("a_receipt", strCondition, handler, MSG_WHAT_InitData);
	}
	/**
	 * Runs the same user and corporation filter as initCurUserData, plus a substring match of the
	 * input against any of the four columns; the reply takes the same MSG_WHAT_InitData path.
	 */
	private void initQueryCurUserData(String input){
		Utility.checkLoadStatus(this);
		pd = ProgressDialog.show(this, "", "正在加载...");
		// escape single quotes so the search text stays inside the SQL literal
		if(input != null)
			input = input.replace("'", "''");
		strCondition = "receiptor = '"+ Globle.curUser.User_ID +"'";
		strCondition += " and Corp_ID = '"+Globle.curUser.Corp_ID+"' ";
		strCondition += " and ( fileType like '%"+ input +"%'";
		strCondition += " or fromUnit like '%"+ input +"%'";    
		strCondition += " or receiptDate like '%"+ input +"%'";
		strCondition += " or topic like '%"+ input +"%')";
		Utility.querryForData("a_receipt", strCondition, handler, MSG_WHAT_InitData);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.listmanage_back:
			this.finish();
			break;
		case R.id.listmanage_insert:
			Intent i = new Intent();
			i.setClass(this, ReceiptEditActivity.class);
			i.putExtra("requestCode", 2);
			startActivityForResult(i, 2);
			break;
		case R.id.listmanage_search:
			String input = et_input.getText().toString().trim();
			// The trimmed text is normalised by Utility.combineDateString before searching, so it
			// can also match receiptDate.
			input = Utility.combineDateString(input);
			initQueryCurUserData(input);
			break;
		case R.id.listmanage_delete:
			et_input.setText("");
			break;
		case R.id.listmanage_last:
			// No bounds check here; checkButton disables the buttons at the first and last pages
			// so index stays in range.
			index--;
			initTextView();
			madapter.setIndex(index);
			madapter.notifyDataSetChanged();
			checkButton();
			break;
		case R.id.listmanage_next:
			index++;
			initTextView();
			madapter.setIndex(index);
			madapter.notifyDataSetChanged();
			checkButton();
			break;	
		}
	}
	public void initTextView(){
		// Page count is the ceiling of size/10, with an empty list still counted as one page; for
		// example, 23 records give 2 full pages plus a remainder of 3, so 3 pages.
		int total = list_rec.size()/10;
		if(list_rec.size()%10 != 0)
			total++;
		if(list_rec.size() == 0)
			total = 1;
		tv_totalPage.setText("/"+total) ;
		int current =index+1;
		tv_currentPage.setText(current+"");
		// With a single page both buttons are turned off, which overrides checkButton's state when
		// this runs after it.
		if(total == current && total ==1){
			btn_last.setEnabled(false);
			btn_next.setEnabled(false);
		}
	}
	public void checkButton(){//检查上一页下一页两个按钮的状态
		// On page 0 only "next" is enabled; with 23 records and index 2, 23-20=3 ≤ 10, so the last
		// page disables "next".
		if(index <= 0 ){
			btn_last.setEnabled(false);
			btn_next.setEnabled(true);
		}else if(list_rec.size()-index*10 <= 10){
			btn_next.setEnabled(false);
			btn_last.setEnabled(true);
		}else{
			btn_last.setEnabled(true);
			btn_next.setEnabled(true);
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int itemIndex,
			long id) {
		Bundle mBundle = new Bundle();
		// Maps the row on the visible page to the full list; for example, row 3 on the second page
		// (index 1) is list_rec element 13.
		mBundle.putSerializable("receipt", list_rec.get(index*10+itemIndex));
		if(requestCode == 7){//收文流程中用到本Activity，返回相应的对象入口
			// The receipt is added to this activity's own launch intent, and that intent goes back
			// as the result data with requestCode as the result code.
			getIntent().putExtras(mBundle);
			setResult(requestCode, getIntent());
			this.finish();
		}else{//点击收文事项，查看收文详情	
			Intent intent = new Intent();
			intent.putExtras(mBundle);
			intent.setClass(this, ReceiptDetailActivity.class);
			startActivity(intent);
		}
	}
	/**
	 * Handles the replies to both the full load and a search. The string "timeout" is checked
	 * before parsing, so no timeout reply reaches parserResp.
	 */
	private void initDataResult(Message msg){
		if(msg.what == MSG_WHAT_InitData){
			String str_msg = msg.obj.toString();
			LogUtil.i("ReceiptListActivity加载数据", str_msg);
			if(str_msg.equals("timeout")){
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			}else{
				if(Utility.isQuerySuccess(str_msg)){
					parserResp(str_msg);
					// A new result set always returns to the first page before the page label and
					// buttons are updated.
					index=0;
					madapter.setIndex(index);
					checkButton();
					initTextView();
				}else{
					//查询失败
					Utility.messageBox(this, "查询失败,与服务器交互出现故障");
				}
			}
		}
	}
	private void parserResp(String data){
		list_rec.clear();
		// list_title is cleared and refilled in place, not reassigned, because the adapter was
		// built on this same list object.
		list_title.clear();
		// list_rec is replaced by the parsed rows, so the earlier clear only matters if parsing
		// throws.
		list_rec = Globle.gson.fromJson(Utility.getQueryResultRowsStr(data), 
				new TypeToken<List<Receipt>>(){}.getType());
		for(int i=0;i<list_rec.size();i++){
			Map<String, String> map = new HashMap<String, String>();
			map.put("Title1", "收文主题："+list_rec.get(i).topic);
			map.put("Title2", "收文日期："+list_rec.get(i).receiptDate);
			map.put("Title3", "来文单位："+list_rec.get(i).fromUnit);
			list_title.add(map);
		}
		madapter.notifyDataSetChanged();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result codes 2 and 3 match the add and edit launches of ReceiptEditActivity; either one
		// reloads the list. Other codes leave it unchanged.
		if(resultCode == 2 || resultCode == 3){
			initCurUserData();
		}
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int itemIndex, long id) {
		if(requestCode != 7){
			// In picker mode long presses do nothing but are still consumed by returning true.
			position = index*10+itemIndex;
			Utility.selectMessageBox(this, new String[]{"编辑","删除"}, handler, MSG_WAHT_MyDialog);
		}
		return true;
	}
	private void myDialog(Message msg){
		if(msg.what == MSG_WAHT_MyDialog){
			String resp = msg.obj.toString();
			// "0" opens the editor for the long-pressed receipt with requestCode 3. "1" starts
			// delete confirmation. Any other reply is ignored.
			if(resp.equals("0")){
				Intent intent  = new Intent(this, ReceiptEditActivity.class);
				intent.putExtra("requestCode", 3);
				Bundle mBundle = new Bundle();
				mBundle.putSerializable("receipt", list_rec.get(position));
				intent.putExtras(mBundle);
				startActivityForResult(intent, 3);
			}else if(resp.equals("1")){
				Utility.confirmMessageBox(this, "确定要删除该发文信息吗？", handler, MSG_WHAT_ConfirmDelete);
			}
		}
	}
	private void confirmDeleteResult(Message msg){
		if(msg.what == MSG_WHAT_ConfirmDelete){
			String resp = msg.obj.toString();
			// Only an "Ok" reply deletes. The record is found by its id, taken from position at
			// confirmation time.
			if(resp.equals("Ok")){
				pd = ProgressDialog.show(this, "", "正在删除...");
				Utility.deletesForData("a_receipt", 
						"id = '"+list_rec.get(position).id+"'", handler, MSG_WHAT_DeleteReceipt);
			}
		}
	}
	private void deleteReceiptResult(Message msg){
		if(msg.what == MSG_WHAT_DeleteReceipt){
			String str_msg = msg.obj.toString();
			LogUtil.i("ReceiptListActivity删除数据结果", str_msg);
			if(str_msg.equals("timeout")){
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			}else{
				if(Utility.isQuerySuccess(str_msg)){
					// After the success box is closed, MSG_WHAT_DeleteSuccess arrives and the list
					// reloads.
					Utility.confirmMessageBox2(this, "删除成功", handler, MSG_WHAT_DeleteSuccess);
				}else{
					//查询失败
					Utility.messageBox(this, "查询失败,与服务器交互出现故障");
				}
			}
		}
	}
	private void deleteSuccess(Message msg){
		if(msg.what == MSG_WHAT_DeleteSuccess){
			// Reloads the full list for the current user, so any search filter is dropped after a
			// delete.
			initCurUserData();
		}
	}

}
