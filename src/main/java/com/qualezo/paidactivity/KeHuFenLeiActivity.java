/*
 * Shows, for the year picked in the spinner, how many of the company's customers fall into each of
 * six classes, as a bar chart. A year selection sends one histogram query, whose reply comes back
 * through the handler. A successful reply is decoded into six counts, which become bar heights and
 * y-axis labels for a new HistogramView placed in the chart area. A timeout or failed reply shows
 * a message instead.
 */
package com.qualezo.paidactivity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.qualezo.R;
import com.qualezo.model.HistogramData;
import com.qualezo.model.WebService_Result;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;
import com.qualezo.view.HistogramView;

public class KeHuFenLeiActivity extends Activity implements View.OnClickListener{
	
	private ArrayAdapter<String> adapter;
	private  String[] years =new String[] {"2014","2013","2012","2011","2010"};
	private Spinner sp_Year;
	private String str_Year;
	
	private LinearLayout layout_histogram;
	private HistogramView histogramView;
	
	/**
	 * The only request code; replies with any other what are ignored in getHistogramData.
	 */
	private int MSG_WHAT_GetHistogramData=1;
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_kehufenlei);
		
		initView();
		initSpinner();
	}
	
	private void initView()
	{		
		layout_histogram=(LinearLayout)findViewById(R.id.khfl_HistogramArea);		
		findViewById(R.id.khfl_back).setOnClickListener(this);
	}
	
	private void initSpinner()
	{
		sp_Year=(Spinner)findViewById(R.id.khfl_Year);
		
		adapter=new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item,years);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_Year.setAdapter(adapter);
		// Index 0 makes 2014 the year queried when the screen first reports its selection.
		sp_Year.setSelection(0);
		sp_Year.setVisibility(View.VISIBLE);
		sp_Year.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{		
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long id) {
				str_Year=adapter.getItem(position);				
				initData(str_Year);//查询该年度的客户分类数据
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
			
		});
	}
	
	private void initData(String str_year)
	{
		// Builds quoted key/value pairs without braces, for example
		// 'Corp_ID':'<company>','Year':'2014'.
		String jSonAry = "'Corp_ID':'"+Globle.curUser.Corp_ID
				+"','Year':'"+str_year+"'";
		Utility.getHistogramData("a_order", jSonAry, handler, MSG_WHAT_GetHistogramData);
	}
	
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			if(pd != null){
				pd.dismiss();
				pd = null;
			}
			getHistogramData(msg);
		}
	};
	
	private void getHistogramData(Message msg)
	{		
		if(msg.what == MSG_WHAT_GetHistogramData)
		{
			String resp = msg.obj.toString();
			if (resp.equals("timeout")) {
				Utility.messageBox(KeHuFenLeiActivity.this, "操作超时，请检查网络后重试。");
				return;
			} else if (Utility.isQuerySuccess(resp)) {
				parserData(resp);
			} else {
				Utility.messageBox(KeHuFenLeiActivity.this, "获取数据失败，与服务器交互出现故障。");
				return;
			}
		}
	}
	
	private void parserData(String str_data)
	{	
		// The reply is decoded twice: first the result wrapper, then its Data text as the
		// histogram counts.
		WebService_Result rt=Globle.gson.fromJson(str_data, WebService_Result.class);
		HistogramData hd=Globle.gson.fromJson(rt.Data, HistogramData.class);
		// The order of classes A to F here is the order of the bars.
		int[] hd_data={hd.Customer_A,hd.Customer_B,hd.Customer_C
				,hd.Customer_D,hd.Customer_E,hd.Customer_F};
		String[] ylable=getYLables(hd_data);
		float[] heigh=getHight(hd_data);	
		
		// A fresh view is built per reply; clearing the layout first makes it replace the previous
		// chart.
		histogramView=new HistogramView(KeHuFenLeiActivity.this);
		histogramView.SetInfo(ylable, heigh);
		layout_histogram.removeAllViews();
		layout_histogram.addView(histogramView);
	}
	
	private String[] getYLables(int[] Max)
	{
		// Labels split 0 to the largest count into fifths; a largest count of 50 gives 0, 10.0,
		// 20.0, 30.0, 40.0, 50.0.
		int max=0;
		for(int i=0;i<Max.length;i++){
			int temp=Max[i];
			if(max<temp){
				max=temp;
			}
		}
		String[] ylable={"0",max/5.0+"",max*2.0/5.0+"",max*3.0/5.0+"",max*4.0/5.0+"",(double)max+""};
		return ylable;
	}
	
	private float[] getHight(int[] hight)
	{	
		int max=0;
		for(int i=0;i<hight.length;i++){
			int temp=hight[i];
			if(max<temp){
				max=temp;
			}
		}
		float[] heigh=new float[hight.length];
		for(int i=0;i<hight.length;i++){
			// Heights run from 0 to 5 to match the five label steps, so a count of 20 with a
			// largest count of 50 gives 2.0; when every count is 0 the heights stay 0 rather than
			// dividing by zero.
			heigh[i]=max==0?0f:5.0f*hight[i]/max;
		}
		return heigh;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.khfl_back:
			finish();
			break;
		}
		
	}

}
