/*
 * Shows a two-entry notice menu grid and opens the chosen screen by reflection, passing it the
 * permission array loaded for this screen. On creation it asks the base class to query operate
 * permissions. The reply comes back through handler, which stores the parsed array in
 * operateArray. On timeout or failure, a confirmation box sends MSG_WHAT_InitFailed back to the
 * same handler, which closes the activity.
 */
package com.qualezo.yidongbangong;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import com.qualezo.R;
import com.qualezo.activity.BaseActivity;
import com.qualezo.adpter.MyGridViewAdapter;
import com.qualezo.model.MainPageItem;
import com.qualezo.tool.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * 手机OA / 通知公告
 */
public class TongZhiGongGaoActivity extends BaseActivity implements OnItemClickListener{
	private GridView gridView;
	
	/**
	 * Both message codes arrive at the one handler, which tells them apart by msg.what.
	 */
	private int MSG_WHAT_QueryOperateList = 6;				// 查询界面操作权限
	private int MSG_WHAT_InitFailed = 7;
	private ProgressDialog pd;
	
	private String[] operateArray = null;
	private List<MainPageItem> list = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏 
		setContentView(R.layout.activity_tongzhigonggao);
		
		gridView = (GridView) findViewById(R.id.tongzhigonggao_gridView);
		// This has to run before the adapter is created, because list is null until loadMenuList
		// fills it.
		loadMenuList();
		MyGridViewAdapter myAdapter = new MyGridViewAdapter(this, list);	//设置GradViw加载布局Util
		gridView.setAdapter(myAdapter);
		gridView.setOnItemClickListener(this);
	
		queryOperate();
		
		findViewById(R.id.tongzhigonggao_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TongZhiGongGaoActivity.this.finish();
			}
		});
	}
	/**
	 * 查询界面操作权限
	 */
	private void queryOperate(){
		pd = ProgressDialog.show(this, "", "加载界面操作权限...");
		queryOperateList(handler, MSG_WHAT_QueryOperateList);				//父类查询
	}
	
	/***
	 * 1.编辑list数据
	 */
	protected void loadMenuList(){
		list = new ArrayList<MainPageItem>();
		list.add(new MainPageItem("通知发布", "NoticeManagerActivity", R.drawable.tongzhifabu, R.drawable.main_page_item_bg_orange));
		list.add(new MainPageItem("通知查询", "SearchNoticeActivity", R.drawable.tongzhichaxun, R.drawable.main_page_item_bg_green));
	}
	
	/**
	 * Item 单机监听
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		MainPageItem info = list.get(arg2);
		if(info != null){
			// If the permission query has not yet succeeded, operateArray is still null and null
			// is what gets passed on.
			openAvtivityByName(info.getPermissionId());
		}
	}
	/**
	 * 2.1打开类(Activitiy)
	 * 活动跳转
	 * @param str_ActivityName
	 */
	private void openAvtivityByName(String str_ActivityName) {
		String packageName = this.getPackageName();
		Class<?> activity;
		try {
			// The value from getPermissionId is used as a class name under ".yidongbangong.". If
			// the class is not found, only a stack trace is printed and nothing opens.
			activity = Class.forName(packageName+".yidongbangong."+str_ActivityName);
			Bundle mBundle = new Bundle();
			mBundle.putStringArray("OperateArray", operateArray);
			openActivity(activity, mBundle);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Both methods run for every message. Each acts only on its own msg.what, so at most
			// one of them does anything.
			getOperateResult(msg);
			initFailed(msg);
			return true;
		}
	});
	private void getOperateResult(Message msg) {
		if (msg.what == MSG_WHAT_QueryOperateList) {
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				// The box posts MSG_WHAT_InitFailed to this handler, and initFailed then finishes
				// the activity.
				Utility.confirmMessageBox2(TongZhiGongGaoActivity.this, "操作超时，请检查网络后重试。", handler, MSG_WHAT_InitFailed);
			} else {
				if (Utility.isQuerySuccess(str_msg)) {
					// 解析操作权限
					operateArray = parserOperateList(str_msg);
				} else {
					Utility.confirmMessageBox2(TongZhiGongGaoActivity.this, "加载失败，与服务器交互出现故障", handler, MSG_WHAT_InitFailed);
				}
			}
		}
	}
	

	private void initFailed(Message msg) {
		if (msg.what == MSG_WHAT_InitFailed) {
			TongZhiGongGaoActivity.this.finish();
		}
	}
}
