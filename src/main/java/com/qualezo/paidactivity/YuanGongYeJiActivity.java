/*
 * Builds a pie chart of each employee's share of the current corporation's order totals for a year
 * picked from a spinner. Choosing a year runs initData, which clears the lists and queries that
 * year's orders. The reply reaches parserData, which stores operator and amount pairs and then
 * queries the corporation's users. That reply reaches initUser, which collects user IDs and calls
 * computeData to sum, compute percentages and draw the chart. The queries must run in this order,
 * because computeData reads the orders parserData stored. A shared progress dialog is closed on
 * completion, timeout or failure.
 */
package com.qualezo.paidactivity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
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
import com.qualezo.model.user;
import com.qualezo.tool.Globle;
import com.qualezo.tool.LogUtil;
import com.qualezo.tool.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

/*
 * 员工业绩饼状分析
 */
public class YuanGongYeJiActivity extends Activity 
{
	/**
	 * The only years offered; the order query matches Order_Date values whose text begins with the
	 * chosen string.
	 */
	private String[] years={"2014","2013","2012","2011"};
	private Spinner sp_year;           //年下拉列表
	private ArrayAdapter<String> adapter;
	private String strCondition;
	private String str_Year;
	private int MSG_WHAT_InitData=1;           //获取所有订单信息
	private int MSG_WHAT_InitUser=2;           //获取所有用户信息
    private LinearLayout layout;
    private ProgressDialog pd;
    /**
     * list_order, list_user, list_amount and list_percent are filled across two replies and
     * cleared together in initData before each new query.
     */
    private List<Map<String, String>> list_order=new ArrayList<Map<String,String>>();        //所有订单信息
    private List<String> list_user=new ArrayList<String>();  //所有用户
    private List<Map<String, String>> list_amount=new ArrayList<Map<String,String>>();        //处理后的数据
    private List<Map<String, String>> list_percent=new ArrayList<Map<String,String>>();      //百分比
    /**
     * Sum of all per-user amounts, reset in initData because computeData adds to it.
     */
    private double total;  //总金额
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_yuangongyeji);
		initView();
		initSpinner();
	}
	
	
	/**
	 * Every message is given to both initUser and parserData; each acts only on its own what
	 * value, so one reply triggers only one of them.
	 */
	@SuppressLint("HandlerLeak")
	public Handler handler=new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
	     {
			 super.handleMessage(msg);	
			 initUser(msg);        //初始化用户
			 parserData(msg);   //所有订单数据
	     }
	};
	
	
	/*  控件初始化  */
	private void initView()
	{
		layout=(LinearLayout) findViewById(R.id.ygyjfx_chartArea);
		findViewById(R.id.ygyjfx_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	
	
	/*   初始化下拉选框  */
	private void initSpinner()
	{
		sp_year=(Spinner) findViewById(R.id.ygyjfx_Year);
		adapter=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,years);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_year.setAdapter(adapter);
		sp_year.setSelection(0);
		sp_year.setVisibility(View.VISIBLE);
		// The listener also runs for the initial selection, so the first year's chart loads
		// without user action; no other code calls initData.
		sp_year.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				str_Year=adapter.getItem(arg2);    //选中的年份
				initData(str_Year);    //刷新数据
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}
	
	
	/*  给订单设置条件  */
	private void initData(String year)
	{
		pd=ProgressDialog.show(this, "", "正在查询数据...");
		list_amount.clear();            //清空所有数据
		list_order.clear();
		list_percent.clear();
		list_user.clear();
		total=0;
		
		// "like 'year%'" matches each date whose text starts with the year, for example a date
		// beginning "2013" when 2013 is chosen.
		strCondition="Corp_ID = '"+Globle.curUser.Corp_ID+"' and Order_Date like '"+year+"%'";
	    Utility.querryForData("a_order", strCondition, handler, MSG_WHAT_InitData);
	}
	
	
	/*   初始化用户  */
	private void initUser(Message msg)
	{
		if(msg.what==MSG_WHAT_InitUser)
		{
			String resp=msg.obj.toString();
			LogUtil.e("用户数据",resp);
			if(resp.equals("timeout"))
			{
				if(pd!=null)
				{
					pd.dismiss();
					pd=null;
				}
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			}
			else 
			{
				List<user> list=null;
				if(Utility.isQuerySuccess(resp))
				{
					// Only User_ID is kept from each user, since computeData matches these IDs
					// against each order's Operator_ID.
					list=Globle.gson.fromJson(Utility.getQueryResultRowsStr(resp),new TypeToken<List<user>>(){}.getType());
					for(int i=0;i<list.size();i++)
					{
						list_user.add(list.get(i).User_ID);
					}
					computeData();
				}
				else 
				{
					if(pd!=null)
					{
						pd.dismiss();
						pd=null;
					}
					Utility.messageBox(this, "用户加载失败，与服务器交出现故障");
				}
			}
		}
	}
	
	
	/*      解析订单数据  */
	private void parserData(Message msg)
	{
		if(msg.what==MSG_WHAT_InitData)
		{
			String resp=msg.obj.toString();          //订单返回数据
			LogUtil.e("订单数据",resp);
			// A timeout closes the dialog and stops the chain, so no user query is sent and no
			// chart is drawn.
			if(resp.equals("timeout"))
			{
				if(pd!=null)
				{
					pd.dismiss();
					pd=null;
				}
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			}
			else 
			{
				List<Order> list=null;
				if(Utility.isQuerySuccess(resp))
				{
					list=Globle.gson.fromJson(Utility.getQueryResultRowsStr(resp),new TypeToken<List<Order>>(){}.getType());
					for(int i=0;i<list.size();i++)
					{
						Map<String, String> map=new HashMap<String, String>();
						map.put("Operator_ID",list.get(i).Operator_ID);
						map.put("TotalAmount", list.get(i).TotalAmount);
						list_order.add(map);
					}
					// The user query is sent only after the orders are stored, so computeData
					// never runs before list_order is filled.
					Utility.querryForData("a_user", "Corp_ID = '"+Globle.curUser.Corp_ID+"'", handler, MSG_WHAT_InitUser);  //得到所有用户后再进行比较
				}
				else 
				{
					if(pd!=null)
					{
						pd.dismiss();
						pd=null;
					}
					Utility.messageBox(this, "订单信息加载失败，与服务器交出现故障");
				}
			}
		}
	}
	
	 
	/*     进行数据的比较,得到最后的业绩数    */
	private void computeData()
	{
		Map<String, String> map;
		// Set when any order belongs to the current user and reset after each user, so users with
		// no orders get no entry in list_amount and no pie slice.
		boolean b=false;        //记录了相同数据

		// Example: users A, B and C with orders A 100, A 50 and B 50 give list_amount entries A
		// 150.0 and B 50.0, and C is left out. Orders whose Operator_ID matches no listed user are
		// not counted.
		for(int i=0;i<list_user.size();i++)
		{
			map=new HashMap<String, String>();
			String user="";
			double sum=0;
			for(int j=0;j<list_order.size();j++)
			{
				if(list_order.get(j).get("Operator_ID").equals(list_user.get(i)))          //相同操作人时
				{
					user=list_order.get(j).get("Operator_ID");
					sum+=Double.parseDouble(list_order.get(j).get("TotalAmount"));
					LogUtil.e(user,sum+"");
					b=true;
				}
			}
			if(b)                //找到了对应的订单信息
			{
				map.put("User_ID", user);
				map.put("Amount", sum+"");
				list_amount.add(map);
			}
			b=false;
		}
		for(int i=0;i<list_amount.size();i++)
		{
			total+=Double.parseDouble(list_amount.get(i).get("Amount"));	
		}
		// Continuing the example, total is 200, so A gets 150*100/200 = 75 percent and B gets 25.
		for(int i=0;i<list_amount.size();i++)
		{
			map=new HashMap<String, String>();
			double percent = 0;
			// An amount stored as "0.0" gets 0 without dividing, which avoids 0/0 when every
			// listed amount is zero and total is 0.
			if(list_amount.get(i).get("Amount").equals("0.0"))
			{
				percent=0;
			}
			else {
				percent=(Double.parseDouble(list_amount.get(i).get("Amount"))*100)/total;
			}
			map.put("Percent",percent+"");
			map.put("User_ID", list_amount.get(i).get("User_ID"));
			list_percent.add(map);
		}
		initPieChart();     //显示图形化
	}
	
	 
   /*       图形化     */
   private void initPieChart()
	{
		int[] colors=new int[list_percent.size()];
		Random rd=new Random();
		for(int i=0;i<colors.length;i++)
		{
			// The OR makes the color fully opaque while the random value fills the color bits;
			// colors change on every redraw, and two slices may look alike.
			colors[i]=0xFF000000|rd.nextInt(16777215);     //随机生成颜色
		}
		
		DefaultRenderer renderer=buildCategoryRenderer(colors);   //饼状图背景区   
	 	
		CategorySeries dataset=buildCategoryDataset("",list_percent);            //每块区域
		GraphicalView graphicalView=ChartFactory.getPieChartView(getBaseContext(), dataset, renderer);
		// Removing the old view first means choosing another year replaces the chart instead of
		// adding a second one.
		layout.removeAllViews();
		layout.addView(graphicalView);
		
		if(pd!=null)
		{
			pd.dismiss();
			pd=null;
		}
	}

	
	/*      每块区域  */
	protected CategorySeries buildCategoryDataset(String title,List<Map<String, String>> list)
	{
		CategorySeries series=new CategorySeries(title);
		for(int i=0;i<list.size();i++)
		{
			double value=0;
			try {
				// A percent that fails to parse is charted as 0 instead of throwing.
				value=Double.parseDouble(list.get(i).get("Percent"));
			} catch (NumberFormatException e) {
			}
			// The slice label is the user ID, then the value as formatted by Utility.getDecimal,
			// then a percent sign.
			String Category=list.get(i).get("User_ID")+" "+Utility.getDecimal(value)+"%";
			series.add(Category,value);
		}
		return series;
	}
	
	    
	/*    饼状图背景区 */
	protected DefaultRenderer buildCategoryRenderer(int[] colors) 
	{
		DefaultRenderer renderer = new DefaultRenderer();     
		renderer.setLegendTextSize(15);     //图例字体大小 
		renderer.setZoomEnabled(false);     //禁止缩放
		renderer.setLabelsTextSize(15);
		renderer.setLabelsColor(Color.BLACK);
		renderer.setPanEnabled(false);            //禁止平移
		renderer.setClickEnabled(true);
		
		renderer.setMargins(new int[]{0,20,15,20});            //四边边界空格
		// One series renderer per color, in the same order as the slices from
		// buildCategoryDataset, so colors are matched to list_percent entries by index.
		for (int color : colors) 
		{
			SimpleSeriesRenderer r = new SimpleSeriesRenderer();
			r.setColor(color);
			renderer.addSeriesRenderer(r);
		}
		return renderer;
	}
}
