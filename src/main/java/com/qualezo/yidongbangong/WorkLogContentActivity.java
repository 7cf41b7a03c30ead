/*
 * Shows one work log handed over by the caller. onCreate lays out the screen, initView binds the
 * text fields and wires the back button to finish(), and setdata reads the serialized WorkLog from
 * the intent extra "WorkLog" and fills in every field.
 */
package com.qualezo.yidongbangong;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.qualezo.R;
import com.qualezo.model.WorkLog;
import com.qualezo.tool.Utility;

public class WorkLogContentActivity extends Activity implements OnClickListener {
	private TextView tv_logid, tv_topic, tv_logdate, tv_logcontent,
			tv_logstatus, tv_submittime, tv_6;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_worklogcontent);
		initView();
		// setdata has to run after initView because it writes into the TextViews that initView
		// looks up.
		setdata();
	}

	private void initView() {
		tv_logid = (TextView) findViewById(R.id.worklogcontent_id);
		tv_topic = (TextView) findViewById(R.id.worklogcontent_topic);
		tv_logdate = (TextView) findViewById(R.id.worklogcontent_date);
		tv_logcontent = (TextView) findViewById(R.id.worklogcontent_content);
		tv_logstatus = (TextView) findViewById(R.id.worklogcontent_logstatus);
		tv_submittime = (TextView) findViewById(R.id.worklogcontent_submittime);
		tv_6 = (TextView) findViewById(R.id.worklogcontent_tv6);
		findViewById(R.id.worklogcontent_back).setOnClickListener(this);
	}

	private void setdata() {
		// The caller must put a WorkLog under the key "WorkLog". If the extra is missing, wl is
		// null and the first setText throws.
		WorkLog wl = (WorkLog) getIntent().getSerializableExtra("WorkLog");
		tv_logid.setText(wl.LogID);
		tv_topic.setText(wl.Topic);
		tv_logdate.setText(Utility.separateDate(wl.LogDate));
		tv_logcontent.setText(wl.Content);
		String logstatus = wl.LogStatus;
		tv_logstatus.setText(logstatus);
		// When the status equals this literal, the label above the submit time is replaced with a
		// different fixed text. Logs with any other status keep the layout's label.
		if(logstatus.equals("\u65b0\u5efa")){
			tv_6.setText("\u4fdd\u5b58\u65f6\u95f4");
		}
		tv_submittime.setText(Utility.separateDateString(wl.SubmitTime));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.worklogcontent_back:
			finish();
			break;

		default:
			break;
		}
	}

}
