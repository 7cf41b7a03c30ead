/*
 * Lists the current company's meeting rooms ten per page and either returns the tapped room to the
 * caller or opens its detail screen. onCreate sets up the views and starts a query filtered by the
 * user's Corp_ID. The reply arrives in handler, which closes the loading dialog and passes the
 * message to initMeetingRoom. On success the rows are flattened into maps in list_mr, a
 * MyListViewAdapter is built over them and paging starts at page 0. The previous and next buttons
 * move index, which the adapter, the page labels and onItemClick all use to place the visible ten
 * entries.
 */
package com.qualezo.yidongbangong;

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
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.adpter.MyListViewAdapter;
import com.qualezo.model.MeetingRoom;
import com.qualezo.paidactivity.MeetingRoomDetail;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeetingRoomActivity extends Activity implements AdapterView.OnItemClickListener,View.OnClickListener{

	private ProgressDialog pd;
	
	/**
	 * Message code that ties the query request to the reply check in initMeetingRoom; messages
	 * with other codes are ignored there.
	 */
	private int MSG_WHAT_InitMeetingRoom = 4;
	private ListView listView;
	
	private int requestCode;
	private MyListViewAdapter madapter;
	/**
	 * Holds every room across all pages; paging works by offsetting into this one list by
	 * index*10.
	 */
	private List<Map<String, String>> list_mr = new ArrayList<Map<String,String>>();
	
	private TextView tv_currentPage,tv_totalPage;
	private Button btn_last,btn_next;
	/**
	 * Zero-based page number.
	 */
	private int index = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.meetingroom);
		initView();
		initData();
		// A value of 4 means the screen was opened to pick a room; any other value, including the
		// default 0, opens details on tap.
		requestCode = getIntent().getIntExtra("requestCode", 0);
	}
	
	private void initView(){
		listView = (ListView)findViewById(R.id.meetingroom_listView);
		btn_last = (Button)findViewById(R.id.meetingroom_last);
		btn_next = (Button)findViewById(R.id.meetingroom_next);
		tv_currentPage = (TextView)findViewById(R.id.meetingroom_currentpage);
		tv_totalPage = (TextView)findViewById(R.id.meetingroom_totalpage);
		
		findViewById(R.id.meetingroom_back).setOnClickListener(this);
		btn_last.setOnClickListener(this);
		btn_next.setOnClickListener(this);
	}
	
	private void initData(){
		pd = ProgressDialog.show(this, "", "正在加载...");
		Utility.checkLoadStatus(this);
		
		// Only rooms of the logged-in user's company are fetched.
		String strCondition = "Corp_ID = '"+Globle.curUser.Corp_ID+"'";
		Utility.querryForData("a_meetingRoom", strCondition, handler, MSG_WHAT_InitMeetingRoom);
	}
	
	/**
	 * 初始化会议室列表
	 */
	private void initMeetingRoom(Message msg){

		if(msg.what == MSG_WHAT_InitMeetingRoom){
			String resp = msg.obj.toString();
			if (resp.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(resp)) {
				parserData(resp);
				madapter = new MyListViewAdapter(this,list_mr,18);
				listView.setAdapter(madapter);
				listView.setOnItemClickListener(this);
				
				// Starts on the first page and sets the button states before the labels, so
				// initTextView can then disable both buttons when there is one page.
				index=0; 
				madapter.setIndex(index);                          
				checkButton();
				initTextView();
			} else {
				Utility.messageBox(this, "加载失败，与服务器交互故障");
			}
		}
	}

	private void parserData(String data){
		List<MeetingRoom> list = Globle.gson.fromJson(Utility.getQueryResultRowsStr(data),
				new TypeToken<List<MeetingRoom>>(){}.getType());
		
		// Each row becomes a map of the seven fields that onItemClick forwards, keyed by the
		// model's field names.
		for (int i = 0; i < list.size(); i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("id", list.get(i).id);
			map.put("RoomName", list.get(i).RoomName);
			map.put("Locate", list.get(i).Locate);
			map.put("Tel", list.get(i).Tel);
			map.put("RoleList", list.get(i).RoleList);
			map.put("Status", list.get(i).Status);
			map.put("Rem", list.get(i).Rem);
			list_mr.add(map);
		}
	}
	
	public void initTextView(){
		// The page count is size/10 rounded up: 23 rooms give 2, then 3 pages; an empty list still
		// shows 1 page.
		int total = list_mr.size() / 10;
		if (list_mr.size() % 10 != 0) {
			total++;
		}
		if(list_mr.size() == 0){
			total = 1;
		}
		
	    tv_totalPage.setText("/"+total);
	    
	    int currentpage = index+1;
	    tv_currentPage.setText(currentpage+"");
		
		// With a single page both buttons are disabled, overriding checkButton, which leaves next
		// enabled on page 0.
		if(total == currentpage && total == 1){
			btn_last.setEnabled(false);
			btn_next.setEnabled(false);
		}
	}
	
	/**
	 * Sets the buttons from index alone: page 0 disables previous; a later page disables next when
	 * at most 10 rooms remain from its start, e.g. 23 rooms on page 2 leave 23-20=3.
	 */
	public void checkButton() {
		if (index <= 0) {
			btn_last.setEnabled(false);
			btn_next.setEnabled(true);
		}else {
			if ((list_mr.size()-index*10)<=10) {
				btn_next.setEnabled(false);
				btn_last.setEnabled(true);
			}else {
				btn_last.setEnabled(true);
				btn_next.setEnabled(true);
			}
		}
	}
	
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// The dialog is closed for every message, whatever its code.
			if(pd!=null){
				pd.dismiss();
				pd = null;
			}
			
			initMeetingRoom(msg);
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		
		// In selection mode the chosen id and name are written onto the intent that started this
		// screen and returned with requestCode as the result code.
		if(requestCode == 4){
			// position counts within the visible page, so page 1 position 3 maps to list_mr entry
			// 13.
			getIntent().putExtra("id", list_mr.get(index*10+position).get("id"));
			getIntent().putExtra("RoomName", list_mr.get(index*10+position).get("RoomName"));
			setResult(requestCode, getIntent());
			finish();
		}else{
			Intent intent = new Intent(this, MeetingRoomDetail.class);
			intent.putExtra("RoomName", list_mr.get(index*10+position).get("RoomName"));
			intent.putExtra("id", list_mr.get(index*10+position).get("id"));
			intent.putExtra("Locate", list_mr.get(index*10+position).get("Locate"));
			intent.putExtra("Tel", list_mr.get(index*10+position).get("Tel"));
			intent.putExtra("RoleList", list_mr.get(index*10+position).get("RoleList"));
			intent.putExtra("Status", list_mr.get(index*10+position).get("Status"));
			intent.putExtra("Rem", list_mr.get(index*10+position).get("Rem"));
			startActivity(intent);
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.meetingroom_back:
			finish();
			break;
			
		case R.id.meetingroom_last:
			// Ignored until a successful load has built the adapter.
			if (madapter == null) {
				break;
			}
			// No lower bound here; paging back relies on checkButton having disabled this button
			// on page 0.
			index--;
			madapter.setIndex(index);
			madapter.notifyDataSetChanged();
			checkButton();
			initTextView();
			break;
		
		case R.id.meetingroom_next:
			if (madapter == null) {
				break;
			}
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

}
