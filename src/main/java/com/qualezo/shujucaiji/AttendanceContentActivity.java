/*
 * Shows a single attendance record read only, taken from the Serializable "Attendance" extra of
 * the starting intent. Date and times go through Utility.separateDate and separateTime for
 * display, and the other fields are shown as stored. The back button closes the screen.
 */
package com.qualezo.shujucaiji;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.qualezo.R;
import com.qualezo.model.Attendance;
import com.qualezo.tool.Utility;

public class AttendanceContentActivity extends Activity implements View.OnClickListener {

	private TextView tv_userid, tv_date, tv_arrivetime,
			tv_arrivelocation, tv_arrivecord, tv_leavetime, tv_leavelocation,
			tv_leavecord, tv_attendstatus, tv_reviewstatus,tv_rem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_attendancecontent);
		initView();
		setData();
	}

	private void initView() {
		tv_userid = (TextView) findViewById(R.id.attendancecontent_userid);
		tv_date = (TextView) findViewById(R.id.attendancecontent_date);
		
		tv_arrivetime = (TextView) findViewById(R.id.attendancecontent_arrivetime);
		tv_arrivelocation = (TextView) findViewById(R.id.attendancecontent_arrivelocation);
		tv_arrivecord = (TextView) findViewById(R.id.attendancecontent_arrivecord);
		
		tv_leavetime = (TextView) findViewById(R.id.attendancecontent_leavetime);
		tv_leavelocation = (TextView) findViewById(R.id.attendancecontent_leavelocation);
		tv_leavecord = (TextView) findViewById(R.id.attendancecontent_leavecord);
		
		tv_attendstatus = (TextView) findViewById(R.id.attendancecontent_attendstatus);
		tv_reviewstatus = (TextView) findViewById(R.id.attendancecontent_reviewstatus);
		tv_rem=(TextView)findViewById(R.id.attendancecontent_rem);
		
		findViewById(R.id.attendancecontent_back).setOnClickListener(this);
	}

	/**
	 * The starting intent must carry an Attendance under the key "Attendance"; without it the
	 * first setText dereferences null and throws. Date and the two time fields are formatted for
	 * display, and the remaining fields are shown unchanged.
	 */
	private void setData() {
		Attendance a = (Attendance) getIntent().getSerializableExtra(
				"Attendance");

		tv_userid.setText(a.UserID);
		tv_date.setText(Utility.separateDate(a.Date));
		tv_arrivetime.setText(Utility.separateTime(a.ArriveTime));
		tv_arrivelocation.setText(a.ArriveLocation);
		tv_arrivecord.setText(a.ArriveCord);
		tv_leavetime.setText(Utility.separateTime(a.LeaveTime));
		tv_leavelocation.setText(a.LeaveLocation);
		tv_leavecord.setText(a.LeaveCord);
		tv_attendstatus.setText(a.AttendStatus);
		tv_reviewstatus.setText(a.ReviewStatus);
		tv_rem.setText(a.Rem);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Back simply finishes, returning to whichever screen started this one.
		case R.id.attendancecontent_back:
			finish();
			break;
		default:
			break;
		}
	}
}
