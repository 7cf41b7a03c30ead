/*
 * Charts one company's monthly order totals for the year picked in the spinner. Picking a year
 * starts a chain of twelve queries, one per month, each tagged with that month's message code. The
 * handler sums each reply's order amounts into amount, then sends the next month's query, so only
 * one request is outstanding at a time. After December's reply the twelve sums are scaled to chart
 * coordinates and axis labels and drawn in the reused ChartView. A timeout or failed reply ends
 * the chain and shows a message.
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

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.model.Order;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;
import com.qualezo.view.ChartView;

import java.util.List;

public class GongSiYeJiActivity extends Activity {

	private LinearLayout layout;
	private ChartView chartView;
	private ProgressDialog pd;
	private String str_Year;
	
	/**
	 * Years offered in the spinner; index 0 is the default selection.
	 */
	private  String[] years =new String[] {"2014","2013","2012","2011","2010"};
	private Spinner sp_year;
	private ArrayAdapter<String> adapter;
	private String strCondition;
	
	/**
	 * Each code equals its month number and tags a query, so the reply's what tells parserData
	 * which month it carries.
	 */
	private final int MSG_WHAT_InitJanData=1;// 1
	private final int MSG_WHAT_InitFebData=2;// 2
	private final int MSG_WHAT_InitMarData=3;// 3
	private final int MSG_WHAT_InitAprData=4;// 4
	private final int MSG_WHAT_InitMayData=5;// 5
	private final int MSG_WHAT_InitJunData=6;// 6
	private final int MSG_WHAT_InitJulData=7;// 7
	private final int MSG_WHAT_InitAugData=8;// 8
	private final int MSG_WHAT_InitSepData=9;// 9
	private final int MSG_WHAT_InitOctData=10;// 10
	private final int MSG_WHAT_InitNovData=11;// 11
	private final int MSG_WHAT_InitDecData=12;// 12
	
	/**
	 * Month totals, index 0 for January; filled in order by the reply chain and read only once
	 * December arrives.
	 */
	double[] amount=new double[12];

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_gongsiyeji);
		chartView = new ChartView(GongSiYeJiActivity.this,
				2);
		initView();
		initSpinner();
	}

	/**
	 * One label per month, aligned with the indices of amount.
	 */
	String[] XScale = new String[] { "1月", "2月", "3月", "4月", "5月", "6月", "7月", "8月","9月", "10月", "11月", "12月" };

	private void initView() {
		layout = (LinearLayout) findViewById(R.id.gsyjfx_chartArea);		
		
		findViewById(R.id.gsyjfx_back).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						finish();// 返回
					}
				});
	}
	
	private void initSpinner()
	{
		sp_year=(Spinner)findViewById(R.id.gsyjfx_Year);	
		adapter=new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, years);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_year.setAdapter(adapter);
		// Selecting index 0 normally makes Android report the initial selection to the listener
		// below, so the first year loads when the screen opens.
		sp_year.setSelection(0);
		sp_year.setVisibility(View.VISIBLE);
		sp_year.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
		
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Every selection restarts the chain from January for the chosen year.
				str_Year=adapter.getItem(arg2);
				
				initData(str_Year);//初始化一年的总金额
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
			
		});
	}
	
	/**
	 *
	 *初始化一年十二个月的总金额
	 */	
	private void initData(String str_year)
	{
		// The dialog stays up across all twelve queries and is dismissed only after December, a
		// timeout or a failed reply.
		pd = ProgressDialog.show(GongSiYeJiActivity.this, "", "正在查询数据……");
		
		// The year is joined to the two-digit month, so 2013 gives the pattern '%201301%'.
		strCondition="Corp_ID = '"+Globle.curUser.Corp_ID+"' and Order_Date like '%"+str_year+"01%'";
		Utility.querryForData("a_order", strCondition, handler, MSG_WHAT_InitJanData);
	}	
	
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			parserData(msg);			
		}
	};
	
	/**
	 *  根据查询的返回数据逐月累计金额，十二个月查完后绘制图表
	 */
	private void parserData(Message msg) {
		// The "timeout" text is checked before success so it ends the chain rather than being
		// parsed as data.
		String resp = msg.obj.toString();
		if (resp.equals("timeout")) {
			if(pd != null){
				pd.dismiss();
				pd = null;
			}
			Utility.messageBox(GongSiYeJiActivity.this, "操作超时，请检查网络后重试。");
			return;
		}

		if (Utility.isQuerySuccess(resp)) {
			String reJson=Utility.getQueryResultRowsStr(resp);
			List<Order> list = Globle.gson.fromJson(reJson,new TypeToken<List<Order>>(){}.getType());
			// An empty result list leaves d at 0 for that month.
			double d = 0;
			for (int i = 0; i < list.size(); i++) {
				d += Double.parseDouble(list.get(i).TotalAmount);
			}
			// Each case stores its month's sum and then queries the next month with the next code;
			// reordering these steps would break the January-to-December sequence.
			switch(msg.what){
			case MSG_WHAT_InitJanData://点击发送请求消息后返回该消息
				amount[0]=d;
				
				strCondition="Corp_ID = '"+Globle.curUser.Corp_ID+"' and Order_Date like '%"+str_Year+"02%'";
				Utility.querryForData("a_order", strCondition, handler, MSG_WHAT_InitFebData);
				break;
			case MSG_WHAT_InitFebData:
				amount[1]=d;
				
				strCondition="Corp_ID = '"+Globle.curUser.Corp_ID+"' and Order_Date like '%"+str_Year+"03%'";
				Utility.querryForData("a_order", strCondition, handler, MSG_WHAT_InitMarData);
				break;
			case MSG_WHAT_InitMarData:
				amount[2]=d;
				
				strCondition="Corp_ID = '"+Globle.curUser.Corp_ID+"' and Order_Date like '%"+str_Year+"04%'";
				Utility.querryForData("a_order", strCondition, handler, MSG_WHAT_InitAprData);
				break;
			case MSG_WHAT_InitAprData:
				amount[3]=d;
				
				strCondition="Corp_ID = '"+Globle.curUser.Corp_ID+"' and Order_Date like '%"+str_Year+"05%'";
				Utility.querryForData("a_order", strCondition, handler, MSG_WHAT_InitMayData);
				break;
			case MSG_WHAT_InitMayData:
				amount[4]=d;
				
				strCondition="Corp_ID = '"+Globle.curUser.Corp_ID+"' and Order_Date like '%"+str_Year+"06%'";
				Utility.querryForData("a_order", strCondition, handler, MSG_WHAT_InitJunData);
				break;
			case MSG_WHAT_InitJunData:
				amount[5]=d;
				
				strCondition="Corp_ID = '"+Globle.curUser.Corp_ID+"' and Order_Date like '%"+str_Year+"07%'";
				Utility.querryForData("a_order", strCondition, handler, MSG_WHAT_InitJulData);
				break;
			case MSG_WHAT_InitJulData:
				amount[6]=d;
				
				strCondition="Corp_ID = '"+Globle.curUser.Corp_ID+"' and Order_Date like '%"+str_Year+"08%'";
				Utility.querryForData("a_order", strCondition, handler, MSG_WHAT_InitAugData);
				break;
			case MSG_WHAT_InitAugData:
				amount[7]=d;
				
				strCondition="Corp_ID = '"+Globle.curUser.Corp_ID+"' and Order_Date like '%"+str_Year+"09%'";
				Utility.querryForData("a_order", strCondition, handler, MSG_WHAT_InitSepData);
				break;
			case MSG_WHAT_InitSepData:
				amount[8]=d;
				
				strCondition="Corp_ID = '"+Globle.curUser.Corp_ID+"' and Order_Date like '%"+str_Year+"10%'";
				Utility.querryForData("a_order", strCondition, handler, MSG_WHAT_InitOctData);
				break;
			case MSG_WHAT_InitOctData:
				amount[9]=d;
				
				strCondition="Corp_ID = '"+Globle.curUser.Corp_ID+"' and Order_Date like '%"+str_Year+"11%'";
				Utility.querryForData("a_order", strCondition, handler, MSG_WHAT_InitNovData);
				break;
			case MSG_WHAT_InitNovData:
				amount[10]=d;
				
				strCondition="Corp_ID = '"+Globle.curUser.Corp_ID+"' and Order_Date like '%"+str_Year+"12%'";
				Utility.querryForData("a_order", strCondition, handler, MSG_WHAT_InitDecData);
				break;
			case MSG_WHAT_InitDecData:
				amount[11]=d;
				// The largest month sets the scale; for example a peak of 250000 makes that
				// month's point reach the top tick.
				double AmountMax=getAmountMax(amount);
				double[] YData = new double[12];
				int[] XData = new int[12];
				for (int i = 0; i < amount.length; i++) {
					YData[i] = getYData(AmountMax, amount[i]);
					XData[i] = getXData(i);

				}
				String[] YScale = getYScale(AmountMax);
				chartView.SetInfo(XScale, YScale, XData, YData, getYUnitTitle(AmountMax));
				// Clearing first means choosing another year replaces the old chart instead of
				// stacking a second one.
				layout.removeAllViews();
				layout.addView(chartView);
				
				//取消进度条
				if(pd != null){
					pd.dismiss();
					pd = null;
				}
				break;
			}
		} else {
			if(pd != null){
				pd.dismiss();
				pd = null;
			}
			Utility.messageBox(GongSiYeJiActivity.this, "加载失败，与服务器交出现故障");
		}
	}

	/**
	 * 获得坐标点x轴的值
	 * 
	 * @param month
	 *            月份索引
	 * @return int x轴的值
	 */
	private int getXData(int month) {
		// Months are evenly spaced from the chart's x origin: month 0 sits at Xpoint, month 3 at
		// Xpoint + 3 * Xmargin.
		int margin = chartView.getXmargin();
		int temp = chartView.getXpoint();
		int x = temp + month * margin;
		return x;
	}

	private double getAmountMax(double[] Data) {
		// Starting at 0 means negative totals never become the maximum, and an all-zero year
		// returns 0.
		double Max = 0;
		for (int i = 0; i < Data.length; i++) {
			if (Max < Data[i]) {
				Max = Data[i];
			}
		}
		return Max;
	}

	/**
	 * 获得y轴的刻度
	 *
	 * @param Max
	 *            最大值
	 * @return String[] y轴的刻度
	 */
	private String[] getYScale(double Max) {
		// Ticks are fifths of the scaled maximum; 250000 scales to 2.5, giving ticks 0.5, 1, 1.5,
		// 2 and 2.5 as formatted by Utility.getDecimal.
		Max = getYScaleMax(Max);
		String[] yScale = new String[] {
				Utility.getDecimal(Max / 5),
				Utility.getDecimal(Max * 2 / 5),
				Utility.getDecimal(Max * 3 / 5),
				Utility.getDecimal(Max * 4 / 5),
				Utility.getDecimal(Max) };
		return yScale;
	}

	/**
	 * 获得坐标点y轴的值
	 *
	 * @param Max
	 *            最大值
	 * @param data
	 *            数据
	 * @return double y轴的值
	 */
	private double getYData(double Max,double data) {

		int margin = chartView.getYmargin();
		int temp = chartView.getYpoint();


		// A zero amount is placed straight on the x axis without dividing by Max.
		if (data == 0) {
			return temp;
		} else {
			// Y grows downward, so larger amounts are subtracted from the origin; with Ypoint 400,
			// Ymargin 50, Max 1000 and data 500 this gives 400 - 125 = 275, and data equal to Max
			// lands five margins up, on the top tick.
			return temp - data * 5 * margin / Max;
		}
	}

	/**
	 * Values of 10000 or less are left in yuan; above that, Max is divided by the power of ten
	 * bounding its bracket, for example 3500000 becomes 3.5.
	 */
	private double getYScaleMax(double Max) {
		// 纵坐标单位
		if (Max > 10000 && Max <= 100000) {
			Max = Max / 10000;
		} else if (Max > 100000 && Max <= 1000000) {
			Max = Max / 100000;
		} else if (Max > 1000000 && Max <= 10000000) {
			Max = Max / 1000000;
		} else if (Max > 10000000 && Max <= 100000000) {
			Max = Max / 10000000;
		} else if (Max > 100000000) {
			Max = Max / 100000000;
		}
		return Max;
	}

	/**
	 * y轴单位
	 *
	 * @param Max
	 *            最大值
	 * @return String y轴的单位
	 */
	private String getYUnitTitle(double Max) {
		// 纵坐标单位
		if (Max > 10000 && Max <= 100000) {
			// These brackets match getYScaleMax exactly, so the unit shown agrees with the scaled
			// ticks, for example 3500000 with 百万.
			return "万";
		} else if (Max > 100000 && Max <= 1000000) {
			return "十万";
		} else if (Max > 1000000 && Max <= 10000000) {
			return "百万";
		} else if (Max > 10000000 && Max <= 100000000) {
			return "千万";
		} else if (Max > 100000000) {
			return "亿";
		} else {
			return "元";
		}
	}
}
