/*
 * Shows one remote data record as a form whose field captions come from a comma-separated system
 * parameter. onCreate requests that parameter. When it arrives, buildLayout creates one caption
 * and one EditText per caption and sets the content view, and only then does loadIntentData
 * request the record whose id came in the intent. The record's reply goes to showData, which fills
 * the EditTexts by their generated ids. Both replies reach myHandler, which closes any progress
 * dialog and passes each message to two handlers that act only on their own msg.what.
 */
package com.qualezo.shujucaiji;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.model.SysParameter;
import com.qualezo.model.remoteData;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.util.List;

public class RemoteDataViewActivity extends Activity implements OnClickListener {
	
	private ProgressDialog pd;
	private String[] strArray_Captions;
	/**
	 * Id bases for generated views: caption i gets 1000 + i and its EditText gets 2000 + i, which
	 * showData uses to find each field.
	 */
	private int captionId = 1000;
	private int editTextId = 2000;	
	private Button btn_search;
	
	private int i_msg_loadSysParam = 1;
	/**
	 * Must differ from i_msg_loadSysParam, since both handlers see every message.
	 */
	private int i_msg_loadIntentData = 4;
	
	final Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {

			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
			onMessage_loadSysParam(msg);
			onMessage_loadIntentData(msg);
		}

	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // No content view is set here; the screen stays empty until buildLayout runs after the
        // captions load.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// 加载表头
		Utility.querryForData("a_sysParameter", "ParaID='RemoteDataCaption' and Corp_ID = '" + Globle.curUser.Corp_ID + "'", myHandler,
				i_msg_loadSysParam);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		// 返回
		case R.id.remoteDataTitle_back:
			this.finish();
			break;
		}		
	}
	
	private void showData(remoteData rd)
	{
		// Fills one field per caption, but only the first nine map to Data1 to Data9; with more
		// captions the extra fields stay empty, and with fewer the later DataN values are not
		// shown.
		for(int i=0;i<strArray_Captions.length;i++)
		{
			EditText et = (EditText) findViewById(editTextId + i);
			if(i==0)
			{
				et.setText(rd.Data1);
			}
			if(i==1)
			{
				et.setText(rd.Data2);
			}
			if(i==2)
			{
				et.setText(rd.Data3);
			}
			if(i==3)
			{
				et.setText(rd.Data4);
			}
			if(i==4)
			{
				et.setText(rd.Data5);
			}
			if(i==5)
			{
				et.setText(rd.Data6);
			}
			if(i==6)
			{
				et.setText(rd.Data7);
			}
			if(i==7)
			{
				et.setText(rd.Data8);
			}
			if(i==8)
			{
				et.setText(rd.Data9);
			}
		}
	}
	
	private void onMessage_loadIntentData(Message msg)
	{
		if (msg.what == i_msg_loadIntentData) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
				return;
			}
			if (Utility.isQuerySuccess(str_msg)) {
				List<remoteData> lu = Globle.gson.fromJson(Utility.getQueryResultRowsStr(str_msg), new TypeToken<List<remoteData>>() {}.getType());
				// An empty result is reported like a failed query and leaves the fields blank.
				if (lu == null || lu.isEmpty()) {
					Utility.messageBox(this, "获取用户定义数据失败");
					return;
				}
				remoteData rd = lu.get(0);
				showData(rd);
			} else {
				Utility.messageBox(this, "获取用户定义数据失败");
			}
		}
	}
	
	private void onMessage_loadSysParam(Message msg) {
		if (msg.what == i_msg_loadSysParam) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
				return;
			}
			if (Utility.isQuerySuccess(str_msg)) {
				List<SysParameter> lu = Globle.gson.fromJson(Utility.getQueryResultRowsStr(str_msg), new TypeToken<List<SysParameter>>() {}.getType());
				if (lu == null || lu.isEmpty()) {
					Utility.messageBox(this, "获取用户定义数据失败");
					return;
				}
				SysParameter sp = lu.get(0);
				// Captions are split on commas, so a,b,c gives three rows; their order decides
				// which DataN each row shows.
				strArray_Captions = sp.Data.split(",");
				buildLayout(strArray_Captions);			
				// The record is requested only after the layout exists, since showData looks up
				// the EditTexts built there.
				loadIntentData();
			} else {
				Utility.messageBox(this, "获取用户定义数据失败");
			}
		}
	}
	
	private void loadIntentData()
	{
		// 获取intent中的ID	
		Bundle extras = getIntent().getExtras();
		// Without extras no record query is made and the form stays empty.
		if (extras != null) {
			
			String str_SelectedId = extras.getString("id");

			Utility.querryForData("a_remoteData", " id = " + quoteValue(str_SelectedId) + " and Corp_ID = '" + Globle.curUser.Corp_ID + "'", myHandler,
					i_msg_loadIntentData);
		}		
	}

	private static String quoteValue(String value)
	{
		// A null id yields an unquoted null, giving the condition text id = null.
		if (value == null) {
			return "null";
		}
		// Doubles inner quotes and wraps the value: a'b becomes 'a''b'.
		return "'" + value.replace("'", "''") + "'";
	}
	
	private void buildLayout(String[] strArray_Captions)
	{
		// With no captions no layout is built and setContentView is never called.
		if (strArray_Captions == null || strArray_Captions.length == 0) {
			return;
		}		
		View Activitylayout = LayoutInflater.from(this).inflate(R.layout.activity_remotedata, null);

		TableLayout tbl = (TableLayout) Activitylayout.findViewById(R.id.tableLayout1);

		TableRow.LayoutParams et_params = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		TableRow.LayoutParams row_params = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		for (int i = 0; i < strArray_Captions.length; i++) {

			TableRow row = new TableRow(this);
			TextView caption = new TextView(this);
			caption.setId(captionId + i);
			caption.setGravity(Gravity.RIGHT);
			caption.setPadding(3, 0, 0, 0);
			caption.setText(strArray_Captions[i]);
			
			EditText et = new EditText(this);
			et.setId(editTextId + i);
			
			et.setBackgroundResource(android.R.drawable.editbox_background_normal);

			// One LayoutParams object is shared by every row's EditText, so these settings apply
			// to all of them; span 2 lets each field cover two columns.
			et_params.span = 2;
			et_params.leftMargin = 15;
			row.addView(caption);
			row.addView(et, et_params);
			tbl.addView(row, row_params);
		}

		// 显示布局
		setContentView(Activitylayout);
		
		// The listener is attached only after setContentView, because the back button belongs to
		// the inflated layout.
		findViewById(R.id.remoteDataTitle_back).setOnClickListener(this);
		
		btn_search = (Button) findViewById(R.id.remoteData_search);
		// The layout's search button is hidden; this screen offers no search.
		btn_search.setVisibility(View.INVISIBLE);
	}
}
