/*
 * Shows one meeting-room booking application as read-only text. onCreate hides the title bar,
 * inflates the layout, binds the twelve TextViews and then copies string extras from the launching
 * Intent into them. initView must run before loadIntentData, because loadIntentData writes to the
 * fields that initView assigns. The back control only finishes the activity.
 */
package com.qualezo.paidactivity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.qualezo.R;

//预约会议室申请细节
public class BookingRoomApplyDetail extends Activity {
	/**
	 * Each view field is bound once in initView and filled once in loadIntentData. Nothing updates
	 * them afterwards.
	 */
	private TextView tv_ID;
	private TextView tv_MeetingRoom;
	private TextView tv_ApplyDate;
	private TextView tv_StartTime;
	private TextView tv_EndTime;
	private TextView tv_UserID;
	private TextView tv_UserApartment;
	private TextView tv_UserTel;
	private TextView tv_Topic;
	private TextView tv_Participants;
	private TextView tv_ApplyStatus;
	private TextView tv_Rem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bookingroomapplydetail);
		initView();
		loadIntentData();
	}

	private void initView() {
		tv_ID = (TextView) findViewById(R.id.bookingroomapplydetail_id);
		tv_MeetingRoom = (TextView) findViewById(R.id.bookingroomapplydetail_meetingRoom);
		tv_ApplyDate = (TextView) findViewById(R.id.bookingroomapplydetail_applyDate);
		tv_StartTime = (TextView) findViewById(R.id.bookingroomapplydetail_startTime);
		tv_EndTime = (TextView) findViewById(R.id.bookingroomapplydetail_endTime);
		tv_UserID = (TextView) findViewById(R.id.bookingroomapplydetail_userName);
		tv_UserApartment = (TextView) findViewById(R.id.bookingroomapplydetail_userApartment);
		tv_UserTel = (TextView) findViewById(R.id.bookingroomapplydetail_UserTel);
		tv_Topic = (TextView) findViewById(R.id.bookingroomapplydetail_topic);
		tv_Participants = (TextView) findViewById(R.id.bookingroomapplydetail_participants);
		tv_ApplyStatus = (TextView) findViewById(R.id.bookingroomapplydetail_status);
		tv_Rem = (TextView) findViewById(R.id.bookingroomapplydetail_rem);

		findViewById(R.id.bookingroomapplydetail_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

	}

	private void loadIntentData() {
		// getExtras() is called for every field, so the launcher must attach a Bundle. getString
		// returns null for any key the sender left out.
		tv_ID.setText(getIntent().getExtras().getString("id"));
		tv_MeetingRoom.setText(getIntent().getExtras().getString("RoomName"));
		tv_ApplyDate.setText(getIntent().getExtras().getString("ApplyDate"));
		tv_StartTime.setText(getIntent().getExtras().getString("StartTime"));
		tv_EndTime.setText(getIntent().getExtras().getString("EndTime"));
		tv_UserID.setText(getIntent().getExtras().getString("User_ID"));
		tv_UserApartment.setText(getIntent().getExtras().getString(
				"UserApartment"));
		tv_UserTel.setText(getIntent().getExtras().getString("UserTel"));
		tv_Topic.setText(getIntent().getExtras().getString("Topic"));
		tv_Participants
				.setText(getIntent().getExtras().getString("Participants"));
		// The status is read from the key "ApplyStarus", so the sender must use exactly that
		// spelling or this field gets null.
		tv_ApplyStatus
				.setText(getIntent().getExtras().getString("ApplyStarus"));
		tv_Rem.setText(getIntent().getExtras().getString("Rem"));

	}

}
