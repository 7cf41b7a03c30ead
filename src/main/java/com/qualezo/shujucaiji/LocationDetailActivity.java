/*
 * Shows one saved RealTimeLocation passed in the intent under Globle.REALTIMELOCATION and can open
 * it on the map screen. When the map button is pressed, the coordinate text shown in the location
 * view is parsed again, so the map opens only for values that begin with longitude,latitude.
 */
package com.qualezo.shujucaiji;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.qualezo.R;
import com.qualezo.model.RealTimeLocation;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;
import com.qualezo.yidongxiaoshou.UserContentLocationActivity;

public class LocationDetailActivity extends Activity implements View.OnClickListener {
	private TextView location, loc_des, rem, time;
	private Button btn_map;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_locationdetail);
		initView();
		loadIntentData();
	}

	private void initView() {
		location = (TextView) findViewById(R.id.locationdetail_location);
		loc_des = (TextView) findViewById(R.id.locationdetail_loc_des);
		rem = (TextView) findViewById(R.id.locationdetail_rem);
		time = (TextView) findViewById(R.id.locationdetail_picktime);
		btn_map = (Button) findViewById(R.id.locationdetail_map);

		findViewById(R.id.locationdetail_back).setOnClickListener(this);
		btn_map.setOnClickListener(this);

	}

	private void loadIntentData() {
		// The extra is read and used directly, so the caller must put a RealTimeLocation under
		// this key.
		RealTimeLocation rtl = (RealTimeLocation) getIntent()
				.getSerializableExtra(Globle.REALTIMELOCATION);
		location.setText(rtl.Location);
		loc_des.setText(rtl.Description);
		rem.setText(rtl.Rem);
		String str_time = rtl.Time;
		// Only a 14-character time goes through Utility.separateDateString; null or any other
		// length is shown unchanged.
		if (str_time == null || str_time.length() != 14) {
			time.setText(str_time);
		} else {
			time.setText(Utility.separateDateString(str_time));
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.locationdetail_back:
			finish();
			break;
		case R.id.locationdetail_map:
			intent2map();
			break;
		}
	}

	/**
	 * 进入地图显示页面
	 */
	private void intent2map() {
		Intent i2map = new Intent(this, UserContentLocationActivity.class);
		String str_location = location.getText().toString().trim();
		// Accepts forms such as "116.4,39.9", ".5,40" or "116.,39.9", plus optional extra comma
		// fields. "116.4,39.9,35.2" uses parts[0] 116.4 as lon and parts[1] 39.9 as lat and
		// ignores the rest, and Double.parseDouble reads "116." as 116.0.
		if (Utility.isMatch(str_location,
				"^([0-9]+\\.?[0-9]*|\\.[0-9]+),([0-9]+\\.?[0-9]*|\\.[0-9]+)(,[0-9,\\.]*)?$")) {
			String[] parts = str_location.split(",");
			double lon = Double.parseDouble(parts[0]);
			double lat = Double.parseDouble(parts[1]);
			i2map.putExtra("lon", lon);
			// Uses the same extra keys as LiJiDingWeiActivity, with latitude under "LAT".
			i2map.putExtra("LAT", lat);
			String strShow = loc_des.getText().toString().trim();
			i2map.putExtra("show", strShow);
			startActivity(i2map);
		} else {
			Utility.messageBox(this, "没有坐标，不能显示地图");
		}
	}
}
