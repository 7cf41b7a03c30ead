/*
 * Shows one meeting room's details taken from the launching intent's extras, and offers two
 * actions. One opens BookingMeetingRoom with the room id, name and role list. The other opens
 * NewBooking, but only when the current user's ID appears in the room's role list.
 */
package com.qualezo.paidactivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.qualezo.R;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;
import com.qualezo.yidongxiaoshou.BookingMeetingRoom;

public class MeetingRoomDetail extends Activity implements View.OnClickListener {
	private TextView tv_ID;
	private TextView tv_roomName;
	private TextView tv_locate;
	private TextView tv_tel;
	private TextView tv_roleList;
	private TextView tv_status;
	private TextView tv_rem;
	private Button btn_see,btn_book;
	private String str_id,str_roomName,str_roleList;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.meetingroomdetail);
		// The text views have to be looked up before loadIntentData can fill them.
		initView();
		loadIntentData();
	}
	
	private void initView(){
		tv_ID=(TextView)findViewById(R.id.meetingroomdetail_id);
		tv_roomName=(TextView)findViewById(R.id.meetingroomdetail_roomname);
		tv_locate=(TextView)findViewById(R.id.meetingroomdetail_locate);
		tv_tel=(TextView)findViewById(R.id.meetingroomdetail_tel);
		tv_roleList=(TextView)findViewById(R.id.meetingroomdetail_rolelist);
		tv_status=(TextView)findViewById(R.id.meetingroomdetail_status);
		tv_rem=(TextView)findViewById(R.id.meetingroomdetail_rem);
		btn_see=(Button)findViewById(R.id.meetingroomdetail_see);
		btn_book=(Button)findViewById(R.id.meetingroomdetail_book);
		findViewById(R.id.meetingroomdetail_back).setOnClickListener(this);
		btn_see.setOnClickListener(this);
		btn_book.setOnClickListener(this);
	}

	private void loadIntentData(){
		// The launching intent is expected to carry extras; getExtras() is read each time, with no
		// null check.
		str_id=getIntent().getExtras().getString("id");
		str_roomName=getIntent().getExtras().getString("RoomName");
		// Kept in a field because both checkRole and the "see" action need it after loading.
		str_roleList=getIntent().getExtras().getString("RoleList");
		
		tv_ID.setText(str_id);
		tv_roomName.setText(str_roomName);
		tv_locate.setText(getIntent().getExtras().getString("Locate"));
		tv_tel.setText(getIntent().getExtras().getString("Tel"));
		tv_roleList.setText(getIntent().getExtras().getString("RoleList"));
		tv_status.setText(getIntent().getExtras().getString("Status"));
		tv_rem.setText(getIntent().getExtras().getString("Rem"));
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.meetingroomdetail_back:
			finish();
			break;
		case R.id.meetingroomdetail_see:
			Intent i=new Intent(this, BookingMeetingRoom.class);
			i.putExtra("id", str_id);
			i.putExtra("RoomName", str_roomName);
			i.putExtra("RoleList", str_roleList);
			startActivity(i);
			break;
		case R.id.meetingroomdetail_book:
			// The permission check runs on each tap, against Globle.curUser at that moment.
			if (!checkRole()) {
				Utility.messageBox(this, "对不起，您没权限预约本会议室。");
			}else {
				Intent intent=new Intent(this, NewBooking.class);
				intent.putExtra("MeetingRoomID", str_id);
				intent.putExtra("RoomName", str_roomName);
				startActivity(intent);
			}
			break;
		}
		
	}
	
	private boolean checkRole(){
		boolean result=false;
		// The list is comma separated and compared with exact equals and no trimming. So "u1, u2"
		// yields " u2", which does not match a user ID of "u2".
		String[] roomRole=str_roleList.split(",");
		for (int i = 0; i < roomRole.length; i++) {
			if (Globle.curUser.User_ID.equals(roomRole[i])) {
				result=true;
				break;
			}
		}
		
		return result;
	}
}
