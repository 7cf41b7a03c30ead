/*
 * Shows one day of a meeting room's bookings as 24 hour rows, each split into a half cell
 * (HH:00–HH:30) and a whole cell (HH:30 to the next hour). Booking records from the query JSON are
 * copied into maps in list_bd. setBookingDataFlag then projects each booking onto isBooking, which
 * holds, per row and cell, the occupying booking's index or -1. Tapping a free cell starts a new
 * booking for that half hour when the user holds a role for the room. Tapping a booked cell opens
 * that booking. Whenever date or data change, parsing must be followed by rebuilding the flags.
 */
package com.qualezo.adpter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.model.MeetingRoomApply;
import com.qualezo.paidactivity.BookingRoomApplyDetail;
import com.qualezo.paidactivity.NewBooking;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyDayViewAdapter extends BaseAdapter{

	private Context context;
	private LayoutInflater mInflater;
	private String roomName;
	private String roomID;
	/**
	 * Comma-separated user IDs; parserRole sets roleFlag when the current user's ID is among them.
	 */
	private String roleList;
	private List<Map<String,String>> list_bd=new ArrayList<Map<String,String>>();
	private String[] title=new String[]{"00:00","01:00","02:00","03:00","04:00",
										"05:00", "06:00", "07:00", "08:00", "09:00", "10:00",
										"11:00", "12:00", "13:00", "14:00", "15:00", "16:00",
										"17:00", "18:00", "19:00", "20:00", "21:00", "22:00",
										"23:00"};
	/**
	 * Row n's half cell runs from title[n] to halfHourLabels[n], and its whole cell from
	 * halfHourLabels[n] to title[n+1], or 24:00 on the last row.
	 */
	private String[] halfHourLabels=new String[]{"00:30","01:30","02:30","03:30","04:30",
									"05:30", "06:30", "07:30", "08:30", "09:30", "10:30",
									"11:30", "12:30", "13:30", "14:30", "15:30", "16:30",
									"17:30", "18:30", "19:30", "20:30", "21:30", "22:30",
									"23:30"};
	private String date;
	private boolean roleFlag=false;
	Resources resources;

	/**
	 * Per hour row, [0] is the first half hour and [1] the second; each holds an index into
	 * list_bd or -1 when free.
	 */
	private int[][] isBooking = new int[title.length][2];
	public MyDayViewAdapter(Context context,String date, String rmID, String rmName, String roles, String data) {
		super();
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.date = date;
		this.roomID = rmID;
		this.roomName = rmName;
		roleList = roles;
		parserRole(roleList);
		resources = context.getResources();
		
		// date is already set here because every slot match compares a booking's ApplyDate with
		// it.
		parserData(data);
		setBookingDataFlag();
	}
	
	/**
	 * Changes only the date; isBooking is rebuilt only when setBookingDataFlag runs, as
	 * setRefreshDate does.
	 */
	public void setDate(String date) {
		this.date = date;
	}

	/**
	 * Each map's position in list_bd is the index stored in isBooking and later passed to
	 * IntentClass(int).
	 */
	public void parserData(String data) {
		list_bd.clear();
		String str = Utility.getQueryResultRowsStr(data);
		List<MeetingRoomApply> list = Globle.gson.fromJson(str,
                new TypeToken<List<MeetingRoomApply>>() {}.getType());
		for(int i=0;i<list.size();i++){
			Map<String, String> map=new HashMap<String, String>();
			map.put("id", list.get(i).id);
			map.put("MeetingRoomID", list.get(i).MeetingRoomID);
			map.put("ApplyDate",  list.get(i).ApplyDate);
			map.put("StartTime",  list.get(i).StartTime);
			map.put("EndTime",    list.get(i).EndTime);
			map.put("User_ID",    list.get(i).UserID);
			map.put("UserApartment", list.get(i).UserApartment);
			map.put("UserTel",  list.get(i).UserTel);
			map.put("Topic",    list.get(i).Topic);
			map.put("Participants", list.get(i).Participants);
			map.put("ApplyStarus",  list.get(i).ApplyStatus);
			map.put("Rem", list.get(i).Rem);
			list_bd.add(map);
		}
	}

	/**
	 * Scratch state written by equalEndTime and equalStartTime and read by setBookingDataFlag
	 * right after each call. s_isHalf is true for an on-the-hour start, while e_isHalf is true for
	 * a half-hour end.
	 */
	int startPosition = -1;
	int endPosition = -1;
	boolean s_isHalf = false;
	boolean e_isHalf = false;
	/**
	 * For a booking 08:30–10:30, row 9 is inside the range, so both cells get it. Row 10 is the
	 * end row with a half-hour end, so it gets only [0]. equalEndTime skips start row 8 because
	 * the start is on the half hour, and equalStartTime then fills its [1]. Where bookings
	 * overlap, the later one in list_bd overwrites the cell.
	 */
	private void setBookingDataFlag() {
		for(int i=0;i<isBooking.length;i++){
			for(int j=0;j<isBooking[i].length;j++){
				isBooking[i][j] = -1;
			}
		}
		for(int b=0;b<list_bd.size();b++){
			for(int a=0;a<title.length;a++){
				if(equalEndTime(list_bd.get(b).get("ApplyDate"),
						list_bd.get(b).get("StartTime"), 
						list_bd.get(b).get("EndTime"), a)){
					if(a < endPosition){//给0 不分时间点(跨时间段时)
						isBooking[a][0] = b;
						isBooking[a][1] =b;
						
					}else if(a == endPosition){//结束时间点
						if(e_isHalf){//结束时间为半点，给0
							isBooking[a][0] = b;
						}else{//整点，给两个值
							isBooking[a][0] = b;
							isBooking[a][1] = b;
						}
					}
				}
				// On the start row, an on-the-hour start claims cell [0] and a half-hour start
				// claims cell [1].
				if(equalStartTime(list_bd.get(b).get("ApplyDate"),
						list_bd.get(b).get("StartTime"), a)){//列表项数据
					if(s_isHalf){
						isBooking[a][0] = b;
					}else{
						isBooking[a][1] = b;
					}
				}
			}
		}	
	}

	public void setRefreshDate(String date,String role,String data){
		this.date = date;
		parserRole(role);
		parserData(data);
		setBookingDataFlag();
	}
	private void parserRole(String role) {
		String[] roomRole = role.split(",");
		for(int i=0;i<roomRole.length;i++){
			if(Globle.curUser.User_ID.equals(roomRole[i])){
				roleFlag = true;
			}
		}
	}
	
	@Override
	public int getCount() {
		return title.length;
	}
	
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder=null;
		if(convertView==null){
			holder=new ViewHolder();
			convertView=mInflater.inflate(R.layout.dayviewitem, null);
			holder.title=(TextView)convertView.findViewById(R.id.dayviewitem_title);
			holder.half=(TextView)convertView.findViewById(R.id.dayviewitem_half);
			holder.whole=(TextView)convertView.findViewById(R.id.dayviewitem_whole);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		holder.title.setText(title[position]);
		// Listeners are set on every bind so a recycled row acts on its current position.
		holder.half.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isBooking[position][0] == -1){//off-time
					IntentClass(date,title[position],halfHourLabels[position]);
				}else{
					IntentClass(isBooking[position][0]);
				}
			}
		});
		holder.whole.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isBooking[position][1] == -1){//off-time
					IntentClass(date,halfHourLabels[position],position+1<title.length?title[position+1]:"24:00");
				}else{
					IntentClass(isBooking[position][1]);
				}
			}
		});
		checkBookingData(holder,position);
		return convertView;
	}
	
	/**
	 * Both colours are set on every bind so a recycled row drops a previous row's highlight.
	 */
	private void checkBookingData(ViewHolder holder,int position){//预约过
		for(int i=0;i<isBooking[position].length;i++){
			if(isBooking[position][0] != -1){
				holder.half.setBackgroundColor(resources.getColor(R.color.selection));
			}else{
				holder.half.setBackgroundColor(resources.getColor(R.color.white));
			}
			if(isBooking[position][1] != -1){
				holder.whole.setBackgroundColor(resources.getColor(R.color.selection));
			}else{
				holder.whole.setBackgroundColor(resources.getColor(R.color.white));
			}
		}
	}

	private boolean equalStartTime(String createTime,String time,int position){ 
		if(createTime.equals(date)){
			if(time.equals(title[position])){ // 起始时间等于整点
				s_isHalf = true;
				return true;
			}else if(time.equals(halfHourLabels[position])){ // 等于半点
				s_isHalf = false;
				return true;
			}
		}
		return false;
	}

	/**
	 * Recomputes start and end rows on each call. An end of HH:00 makes the row before it the last
	 * fully booked one (10:00 gives row 9). An end of HH:30 makes row HH the end row with only its
	 * first half booked. 24:00 is absent from title, so it is mapped to row 23 up front, and an
	 * unmatched end leaves -1, so no row qualifies. The start row counts here only for an
	 * on-the-hour start.
	 */
	private boolean equalEndTime(String createTime,String starttime,String endtime,int position){
		if(createTime.equals(date)){
			e_isHalf = false;
			endPosition = "24:00".equals(endtime) ? title.length - 1 : -1;
			startPosition = -1;
			for(int w=0;w<title.length;w++){
				if(endtime.equals(title[w])){
					e_isHalf = false;
					endPosition = w-1;
				}
				if(starttime.equals(title[w])){
					s_isHalf = true;
					startPosition = w;
				}
			}
			for(int q=0;q<halfHourLabels.length;q++){
				 if(endtime.equals(halfHourLabels[q])){//结束时间点为半点
					 e_isHalf = true;
					 endPosition = q;
				 }
				 if(starttime.equals(halfHourLabels[q])){
					 s_isHalf = false;
					 startPosition = q;
				 }
			}
			 if(position == startPosition && position <= endPosition){
				 if(s_isHalf){
					 return true;
				 }
			 }else if(position > startPosition && position <= endPosition){
				 return true;
			 }
		}
		return false;
	}

	/**
	 * Without roleFlag a tap on a free cell does nothing.
	 */
	private void IntentClass(String date, String startTime, String endTime){
		if(roleFlag){
			Intent intent = new Intent(context, NewBooking.class);
			intent.putExtra("MeetingRoomID", roomID);
			intent.putExtra("RoomName", roomName);
			intent.putExtra("ApplyDate", date);
			intent.putExtra("StartTime", startTime);
			intent.putExtra("EndTime", endTime);
			context.startActivity(intent);
		}
	}
	/**
	 * The owner, when also holding the role, gets NewBooking with requestCode 3; anyone else gets
	 * the detail screen. Each stored field is forwarded under its map key.
	 */
	private void IntentClass(int i){
		Intent intent = new Intent();
		if(Globle.curUser.User_ID.equals(list_bd.get(i).get("User_ID")) && roleFlag){
			intent.setClass(context, NewBooking.class);
			intent.putExtra("requestCode", 3);
		}else{
			intent.setClass(context, BookingRoomApplyDetail.class);
		}
		intent.putExtra("id", list_bd.get(i).get("id")); 
		intent.putExtra("MeetingRoomID", list_bd.get(i).get("MeetingRoomID"));
		intent.putExtra("RoomName", roomName);
		intent.putExtra("ApplyDate", list_bd.get(i).get("ApplyDate")); 
		intent.putExtra("StartTime", list_bd.get(i).get("StartTime")); 
		intent.putExtra("EndTime", list_bd.get(i).get("EndTime")); 
		intent.putExtra("User_ID", list_bd.get(i).get("User_ID")); 
		intent.putExtra("UserApartment",list_bd.get(i).get("UserApartment")); 
		intent.putExtra("UserTel", list_bd.get(i).get("UserTel")); 
		intent.putExtra("Topic", list_bd.get(i).get("Topic")); 
		intent.putExtra("Participants", list_bd.get(i).get("Participants")); 
		intent.putExtra("ApplyStarus", list_bd.get(i).get("ApplyStarus"));
		intent.putExtra("Rem", list_bd.get(i).get("Rem"));
		context.startActivity(intent);
	}
	
	public class ViewHolder{
		public TextView title;
		public TextView half;
		public TextView whole;
	}

}
