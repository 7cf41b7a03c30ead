/*
 * Shows one location as text, with longitude, latitude and an optional description, and closes on
 * back.
 */
package com.qualezo.yidongxiaoshou;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.qualezo.R;

/**
 * 显示一个位置：经纬度和说明（不绘制地图）
 */
public class UserContentLocationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_location);
		Bundle extras = getIntent().getExtras();
		String show = extras.getString("show");
		((TextView) findViewById(R.id.bmapView)).setText("经度：" + extras.getDouble("lon") + "\n纬度："
				+ extras.getDouble("LAT") + (show == null ? "" : "\n" + show));
		findViewById(R.id.usercontent_location_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
