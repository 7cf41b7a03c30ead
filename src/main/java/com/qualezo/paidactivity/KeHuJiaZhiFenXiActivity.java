/*
 * Shows a yearly chart of orders against contract amounts and lets the user tap a quadrant of it
 * to open a customer list. Picking a year in the spinner builds a query condition and requests
 * chart data. The reply comes back through handler, which hands it to getChartData and then to
 * parserData. parserData turns each row into pixel coordinates through the get*Data helpers, draws
 * chartView and attaches the quadrant touch handler. canClicked carries the outcome of the latest
 * load into that handler.
 */
package com.qualezo.paidactivity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.model.ChartData;
import com.qualezo.model.WebService_Result;
import com.qualezo.model.WebService_ResultRows;
import com.qualezo.tool.Globle;
import com.qualezo.tool.LogUtil;
import com.qualezo.tool.Utility;
import com.qualezo.view.ChartView;

import java.util.List;

public class KeHuJiaZhiFenXiActivity extends Activity {
	
	private ChartView chartView;
	
	private LinearLayout layout_chart;
	
	private ProgressDialog pd;
	private Spinner sp_Year;
	private ArrayAdapter<String> adapter;
	private String[] years={"2014","2013","2012","2011"};
	private String str_Year;
	private String strCondition;
	
	/**
	 * Passed to Utility.getChartData and checked again in getChartData, so only replies tagged
	 * with this value are handled.
	 */
	private int MSG_WHAT_GetChartData=1;
	/**
	 * Set true after a successful query and false after a timeout, a failure or an empty row list;
	 * taps on the chart do nothing while it is false.
	 */
	private boolean canClicked=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_kehujiazhifenxi);
		chartView=new ChartView(this, 4);
		// initView must run before the spinner is set up, because the first reply's parserData
		// writes into layout_chart.
		initView();
		initSpinner();
	}
	
	private void initView(){
		layout_chart=(LinearLayout)findViewById(R.id.khjzfx_chartArea);
		findViewById(R.id.khjzfx_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@SuppressLint("SimpleDateFormat")
	private void initData(String year){
		// The condition is a fragment of single-quoted key/value pairs. The year goes in as given,
		// so it comes only from the fixed years list.
		strCondition = "'Corp_ID':'"+Globle.curUser.Corp_ID+"','Year':'"+year+"'";
		Utility.getChartData("a_order",strCondition, handler, MSG_WHAT_GetChartData);
	}
	
	private void initSpinner(){
		sp_Year=(Spinner)findViewById(R.id.khjzfx_Year);
		adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,years);
		// 设置下拉列表的风格
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_Year.setAdapter(adapter);
		sp_Year.setSelection(0);
		sp_Year.setVisibility(View.VISIBLE);
		// Android reports the initial selection through this listener once the spinner is laid
		// out, so the first year's chart loads without the user touching the spinner.
		sp_Year.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				str_Year=adapter.getItem(arg2);
				initData(str_Year);
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}
	
	  @SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		  @Override
	      public void handleMessage(Message msg) {
	    	  super.handleMessage(msg);
	    	  if (pd!=null) {
				pd.dismiss();
				pd = null;
	    	}
	    	getChartData(msg);
	      }
	  };
	  
	  private void getChartData(Message msg){
			if (msg.what==MSG_WHAT_GetChartData) {
				// The reply is either the literal "timeout" or a JSON string that
				// Utility.isQuerySuccess judges.
				String s=msg.obj.toString();
				if (s.equals("timeout")) {
					Utility.messageBox(this, "操作超时，请检查网络后重试。");
					canClicked=false;
				} else if(Utility.isQuerySuccess(s)){
					canClicked=true;
					parserData(s);
				}else {
					canClicked=false;
					Utility.messageBox(this, "获取数据失败，与服务器交互出现故障。");
				}
			}
		}

		private void parserData(final String data) {
			WebService_Result rt=Globle.gson.fromJson(data, WebService_Result.class);
			// Data is itself a JSON string, so it is parsed a second time to get the axis maxima.
			WebService_ResultRows rr=Globle.gson.fromJson(rt.Data, WebService_ResultRows.class);
			int maxOrderCount=rr.MaxOrderCount;//图表X轴显示的最大订单个数
			double maxAmount=rr.MaxAmount;//图表Y轴显示的最大合同金额
			
			String[] OrderCountScale =getOrderCountScale(maxOrderCount);
			String[] AmountScale     =getAmountScale(maxAmount);
			final List<ChartData> list=Globle.gson.fromJson(Utility.getQueryResultRowsStr(data), new TypeToken<List<ChartData>>(){}.getType());
			// The chart is still drawn with empty arrays; only the quadrant taps are turned off.
			if (list.size()==0) {
				canClicked=false;
			}
			double[] d_totalAmount=new double[list.size()];
			int[] i_orderCount=new int[list.size()];
			for (int i = 0; i < list.size(); i++) {
				d_totalAmount[i]=getAmountData(maxAmount,list.get(i).TotalAmount);
				i_orderCount[i]=getOrderCountData(maxOrderCount,list.get(i).OrderCount);
			}
			
			chartView.SetInfo(OrderCountScale,AmountScale,i_orderCount,d_totalAmount,getYUnitTitle(maxAmount));
			layout_chart.removeAllViews();
			layout_chart.addView(chartView);
			// 根据点击所在的象限打开对应类别的客户列表
			chartView.setOnTouchListener(new View.OnTouchListener() {
				// One Intent is shared by every tap, so each match overwrites "show" and "Content"
				// before starting the activity.
				Intent intent=new Intent(KeHuJiaZhiFenXiActivity.this, CustomerClassedActivity.class);
				public boolean onTouch(View v, MotionEvent event) {
					int x = (int) event.getX();
					int y = (int) event.getY();
					if (canClicked){
						int xp=chartView.getXpoint();
						int xm=chartView.getXmargin();
						int yp=chartView.getYpoint();
						int ym=chartView.getYmargin();
						// Screen y grows downward, so the right half of the chart is x from xp+xm
						// to xp+2*xm and the upper half is y from yp-2*ym to yp-ym. A is upper
						// right, B lower right, C upper left and D lower left, and the strict
						// bounds keep border points from matching two quadrants.
						if (x >= xp + xm && y <=yp - ym && x <= 2 * xm + xp && y>= yp - 2 * ym){
							intent.putExtra("show", "A类客户");
							intent.putExtra("Content", data);
							startActivity(intent);
						}
						if (x >= xp + xm && x <=2 * xm + xp && y <=yp &&y >yp-ym){
							intent.putExtra("show", "B类客户");
							intent.putExtra("Content", data);
							startActivity(intent);
						}
						if (x >= xp && x < xp+xm && y>= yp - 2 * ym && y <= yp -ym){
							intent.putExtra("show", "C类客户");
							intent.putExtra("Content", data);
							startActivity(intent);
						}
						if (x >xp &&x < xp+xm &&y <yp &&y >yp-ym){
							intent.putExtra("show", "D类客户");
							intent.putExtra("Content", data);
							startActivity(intent);
						}
					}
					// Returning false leaves the touch event unconsumed.
					return false;
				}
			});
		}

		private String[] getOrderCountScale(int max){
			// For max 7 this gives "0", "3.5" and "7.0".
			String[] scale={"0",max/2.0+"",max+".0"};
			return scale;
		}
		
		private int getOrderCountData(int max,int data){
			int margin=chartView.getXmargin();
			int temp=chartView.getXpoint();
			// The whole range 0..max covers two x margins, computed with integer division. For
			// xp=50, margin=100, max=10 and data=5, x = 50 + 5*200/10 = 150, which is the middle
			// line xp+xm.
			int x=temp + data*2*margin/max;
			return x;
		}
		
		private String[] getAmountScale(double max){
			// Only the labels are scaled down; getAmountData still uses the raw max, so the top of
			// the chart always stands for the full amount.
			max=getYScaleMax(max);//取出最大值的单位
			String[] scale={Utility.getDecimal(max/2),Utility.getDecimal(max)};
			return scale;
		}
	 
		private double getAmountData(double max,double data){
			int margin=chartView.getYmargin();
			int temp=chartView.getYpoint();
			// Same idea as the x axis, but counting upward from yp. For yp=400, margin=100,
			// max=20000 and data=10000, y = 400 - 2*10000*100/20000 = 300 = yp-ym.
			double y=temp - 2.0*data*margin/max;
			LogUtil.e("Y", y+"");
			return y;
		}
		
		private double getYScaleMax(double max){
			double scale=max;
			// Each band divides by the power of ten that getYUnitTitle names, so 25000 gives 2.5
			// with unit 万. Values up to 10000 stay in 元 unchanged.
			if (max>10000.0&&max<=100000.0) {
				scale=max/10000.0;
			}else if (max>100000.0&&max<=1000000.0) {
				scale=max/100000.0;
			}else if (max>1000000.0&&max<=10000000.0) {
				scale=max/1000000.0;
			}else if (max>10000000.0&&max<=100000000.0) {
				scale=max/10000000.0;
			}else if (max>100000000.0) {
				scale=max/100000000.0;
			}
			return scale;
		}
		
		private String getYUnitTitle(double max){
			{
				String s="元";
				if (max>10000.0&&max<=100000.0) {
					s="万";
				}else if (max>100000.0&&max<=1000000.0) {
					s="十万";
				}else if (max>1000000.0&&max<=10000000.0) {
					s="百万";
				}else if (max>10000000.0&&max<=100000000.0) {
					s="千万";
				}else if (max>100000000.0) {
					s="亿";
				}
				return s;
			}
		}
}
