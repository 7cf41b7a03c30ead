/*
 * Shows the home screen as four tabs, each holding a grid of module icons that the current user
 * may open. onCreate asks Utility for the user's company permission rows, and the reply comes back
 * to msgHandler. The reply then flows through cutUserPermission, CreateMainMenu,
 * initContentAdapter, initTabView and addTab. These filter the rows, sort them, split them into
 * the four item lists, bind the grids and only then add the tabs. A grid click combines the
 * current tab index with the clicked position to pick a PermissionId and opens the activity class
 * of that name by reflection. The same handler also takes the results of the quit and auto-login
 * confirm boxes.
 */
package com.qualezo.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.adpter.MyGridViewAdapter;
import com.qualezo.model.MainPageItem;
import com.qualezo.model.TermPermission;
import com.qualezo.service.QueryNoticeService;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainActivity extends Activity implements
		AdapterView.OnItemClickListener, View.OnClickListener{

	//Tab Content
	private View view1, view2, view3, view4;
	private TextView head_title;
	private Button head_exit,head_set;
	private TabHost tabHost;
	private TabWidget tabWidget;
	/**
	 * Index of the selected tab, set by the tab change listener. onItemClick uses it to pick both
	 * the item list and the package suffix. It starts at 0, matching the first tab shown.
	 */
	private int id;
	private ProgressDialog pd;
	/**
	 * Rebuilt on each onResume and used again in onDestroy to stop the notice service.
	 */
	private Intent intent_service;
	/*定义各TAB名称*/
	private String[] tab_content = { "移动销售", "移动办公", "数据采集", "其 他" };
	/*定义每个Tab的后缀*/
	private String[] end_package = { ".yidongxiaoshou.", ".yidongbangong.",
			".shujucaiji.", ".other." };
	/*定义每个默认Tab背景图片*/
	private int[] tab_image = { R.drawable.yidongxiaoshou,
			R.drawable.yidongbangong, R.drawable.shujucaiji, R.drawable.qita };
	/*定义每个选中时Tab背景图片*/
	private int[] tab_images = { R.drawable.yidongxiaoshou_p,
			R.drawable.yidongbangong_p, R.drawable.shujucaiji_p,
			R.drawable.qita_p };

	// 定义四个TAB页对应得GridView内容
	private List<MainPageItem> l_sale = new ArrayList<MainPageItem>();// 移动销售
	private List<MainPageItem> l_office = new ArrayList<MainPageItem>();// 移动办公
	private List<MainPageItem> l_data = new ArrayList<MainPageItem>(); // 数据采集
	private List<MainPageItem> l_other = new ArrayList<MainPageItem>();// 其他

	/**
	 * These are the message "what" codes handed to Utility calls so the one shared handler can
	 * tell the replies apart. They must stay distinct.
	 */
	private int i_msg_loadUserMenu = 1;
	private int i_msg_quitConfirmOk=2;
	private int i_msg_switch_login = 3;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		// 找到对应用户所包含的模块菜单
		pd = ProgressDialog.show(this, "", "正在载入模块...");
		// Without a current user no query is sent, so the tabs are never added and only the header
		// works.
		if (Globle.curUser != null) {
			// The reply arrives later at msgHandler with what set to i_msg_loadUserMenu.
			Utility.querryForData("v_termPermission", "1=1 and Corp_ID = '"
					+ Globle.curUser.Corp_ID + "'", msgHandler,
					i_msg_loadUserMenu);
		} else {
			dismissPd();
			Utility.messageBox(this, "载入框架失败，请退出后重新登录");
		}
		// 初始化控件
		initHeadTextView();
		// This only installs the tab change listener. The tabs themselves are added in addTab once
		// the permission reply arrives.
		initTab();
	}
	/**
	 * Clearing pd makes a second call do nothing, so every path may call this freely.
	 */
	private void dismissPd() {
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
	}
	/**
	 * Every message goes to all three handlers, and each one acts only on its own what code.
	 * Returning true stops Handler from also calling its own handleMessage.
	 */
	final Handler msgHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			onMessage_loadUserMenu(msg);
			onMessage_quitConfirmOk(msg);
			onMessage_switch_login(msg);
			return true;
		}
	});

	// 处理加载用户菜单数据返回值
	private void onMessage_loadUserMenu(Message msg) {
		if (msg.what == i_msg_loadUserMenu) {
			dismissPd();
			String str_msg = msg.obj.toString();
			// The string "timeout" marks a failed request. Anything else is the raw query
			// response.
			if (str_msg.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else {
				if (Utility.isQuerySuccess(str_msg)) {
					Gson gson = new GsonBuilder().disableHtmlEscaping().create();
					// Replaces the shared Globle.permissionList, which cutUserPermission then
					// filters in place.
					Globle.permissionList = gson.fromJson(
							Utility.getQueryResultRowsStr(str_msg),
							new TypeToken<List<TermPermission>>() {
							}.getType());
					// Falls back to the saved preference when the in-memory permission string is
					// null or empty.
					if (Globle.UserPermission == null || Globle.UserPermission.equals("")) {
						Globle.UserPermission = Utility.ReadPreference(this,"UserPermission");
					}
					//有用户权限时生成菜单，否则返回登录界面
					if (Globle.UserPermission != null && !Globle.UserPermission.equals(""))
					{
						// The order matters. Filtering must come before the lists are built, the
						// lists must be filled before the adapters bind them, and the indicator
						// views must exist before addTab uses them.
						this.cutUserPermission(Globle.UserPermission);
						this.CreateMainMenu(Globle.permissionList);
						this.initContentAdapter();
						this.initTabView();
						this.addTab();						
					}else{
						// Without any permission string the user is sent back to login, and this
						// screen closes.
						this.startActivity(new Intent(this,LoginActivity.class));
						this.finish();
					}

				}
			}
		}
	}

	// 处理退到首页确认按钮信息
	private void onMessage_quitConfirmOk(Message msg) {
		if (msg.what == i_msg_quitConfirmOk) {
			// Only the reply "Ok" counts as confirmed. Other replies leave the app open.
			if (msg.obj.toString().equals("Ok")) {
				this.finish();//关闭程序
			} 
		}
	}
	// 处理切换登录方式信息
	private void onMessage_switch_login(Message msg) {
		if (msg.what == i_msg_switch_login) {
			if (msg.obj.toString().equals("Ok")) {
				//读取原本的登录方式
				String str_autoLogin = Utility.ReadPreference(this, "autoLogin");
				//改变为另外一种
				str_autoLogin = str_autoLogin.equals("true")?"false":"true";
				Utility.WritePreference(this, "autoLogin", str_autoLogin);
				Utility.messageBox(this, "登录修改成功");
			} 
		}
	}
	// 裁剪不在用户权限中的模块
	private void cutUserPermission(String str_userPermission) {
		//调用计数器毁掉的方式删除不在当前权限列表中的权限
		for (int i = Globle.permissionList.size() - 1; i >= 0; i--) {
			// The loop walks backwards so removing index i does not shift entries not yet checked.
			// A row stays when its PermissionId appears anywhere in the string. With "A01,A02",
			// the id "A02" stays and "B01" is removed.
			TermPermission tp = Globle.permissionList.get(i);
			if (str_userPermission.indexOf(tp.PermissionId) == -1) {
				Globle.permissionList.remove(i);
			}
		}
	}

	// 生成菜单模块
	private void CreateMainMenu(List<TermPermission> l_permission) {
		l_sale.clear();
		l_office.clear();
		l_data.clear();
		l_other.clear();

		// Uses TermPermission's natural ordering, which becomes the icon order within each grid.
		Collections.sort(l_permission);//将权限列表排序
		//排序后，按序添加MainPageItem到列表中
		for (int i = 0; i < l_permission.size(); i++) {
			TermPermission tp = l_permission.get(i);
			// Tab ids 0 to 3 pick the sales, office, data and other lists. Any other number is
			// skipped, and non-numeric text makes parseInt throw NumberFormatException.
			switch (Integer.parseInt(tp.PermissionTabId)) {
			case 0:
				// The drawable name is resolved to a resource id here. The PermissionId kept in
				// the item is later used as the activity class name.
				l_sale.add(new MainPageItem(tp.PermissionTitle,
						tp.PermissionId, this.getResourceId(tp
								.PermissionResName), tp.PermissionNo));
				break;
			case 1:
				l_office.add(new MainPageItem(tp.PermissionTitle,
						tp.PermissionId, this.getResourceId(tp
								.PermissionResName), tp.PermissionNo));
				break;
			case 2:
				l_data.add(new MainPageItem(tp.PermissionTitle,
						tp.PermissionId, this.getResourceId(tp
								.PermissionResName), tp.PermissionNo));
				break;
			case 3:
				l_other.add(new MainPageItem(tp.PermissionTitle,
						tp.PermissionId, this.getResourceId(tp
								.PermissionResName), tp.PermissionNo));
				break;
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		//打开消息通知服务
		intent_service = new Intent(MainActivity.this,
				QueryNoticeService.class);
		//如果系统当前设置为接收消息，则开始服务，否则不启动
		if (!Utility.ReadPreference(this, "receiveNotice").equals("false")) {
			// The service starts unless the preference is exactly "false".
			startService(intent_service);
		}
	}

	// 初始化标题栏
	private void initHeadTextView() {
		head_title = (TextView) findViewById(R.id.head_title);
		head_exit = (Button) this.findViewById(R.id.head_exit);
		head_set = (Button) this.findViewById(R.id.head_set);
		head_exit.setOnClickListener(this);
		head_set.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Neither button acts directly. Each opens a confirm box whose result comes back to
		// msgHandler under its own code.
		switch (v.getId()) {
		case R.id.head_exit:
			Utility.confirmMessageBox(this, "确定要退出吗？",
					msgHandler, i_msg_quitConfirmOk);
			break;
		case R.id.head_set:
			//读取原本的登录方式
			String str_autoLogin = Utility.ReadPreference(this, "autoLogin");
			//跟据原登录方式进行切换和提醒
			if(str_autoLogin.equals("true")){
				Utility.confirmMessageBox(this, "当前为自动登录，是否设为手动？", msgHandler, i_msg_switch_login);
			}else{
				Utility.confirmMessageBox(this, "当前为手动登录，是否设为自动？", msgHandler, i_msg_switch_login);
			}
			break;
		}
	}

	// 初始化TAB页
	private void initTab() {
		// 初始化 TabHost
		tabHost = (TabHost) findViewById(R.id.tabhost);
		tabHost.setup();
		tabWidget = tabHost.getTabWidget();
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			// 每次TAB切换时在头标题和底部进行相应图标切换处理
			@Override
			public void onTabChanged(String tabId) {
				if (tabId.equals(tab_content[0])) {
					head_title.setText(tab_content[0]);
					id = 0;
				}
				if (tabId.equals(tab_content[1])) {
					head_title.setText(tab_content[1]);
					id = 1;
				}
				if (tabId.equals(tab_content[2])) {
					head_title.setText(tab_content[2]);
					id = 2;
				}
				if (tabId.equals(tab_content[3])) {
					head_title.setText(tab_content[3]);
					id = 3;
				}

				// 如果设置了自定义tabWidget背景图片，那么相应设置：
				for (int i = 0; i < tabWidget.getChildCount()
						&& i < tab_images.length; i++) {
					View view = tabHost.getTabWidget().getChildAt(i);
					// 设置按钮背景
					if (tabHost.getCurrentTab() == i) {
						view.setBackgroundDrawable(getResources().getDrawable(
								tab_images[i]));
					} else {
						view.setBackgroundDrawable(getResources().getDrawable(
								tab_image[i]));
					}
				}
			}
		});

	}

	// 初始化TAB对应GridView的Adapter内容
	private void initContentAdapter() {
		// The adapters hold the same list instances that CreateMainMenu clears and refills.
		MyGridViewAdapter myAdapter1 = new MyGridViewAdapter(this, l_sale);
		MyGridViewAdapter myAdapter2 = new MyGridViewAdapter(this, l_office);
		MyGridViewAdapter myAdapter3 = new MyGridViewAdapter(this, l_data);
		MyGridViewAdapter myAdapter4 = new MyGridViewAdapter(this, l_other);

		// The grids pair up as sales with gridView_daily_work, office with
		// gridView_customer_visit, data with gridView_data_report, and other with gridView_other.
		GridView gridView_sale = (GridView) findViewById(R.id.gridView_daily_work);
		GridView gridView_office = (GridView) findViewById(R.id.gridView_customer_visit);
		GridView gridView_data = (GridView) findViewById(R.id.gridView_data_report);
		GridView gridView_other = (GridView) findViewById(R.id.gridView_other);

		gridView_sale.setAdapter(myAdapter1);
		gridView_office.setAdapter(myAdapter2);
		gridView_data.setAdapter(myAdapter3);
		gridView_other.setAdapter(myAdapter4);

		// All four grids share one listener. It cannot tell which grid was clicked, so it relies
		// on id, the current tab.
		gridView_sale.setOnItemClickListener(this);
		gridView_office.setOnItemClickListener(this);
		gridView_data.setOnItemClickListener(this);
		gridView_other.setOnItemClickListener(this);
	}

	// 设置TabView的内容
	private void initTabView() {

		// Each tab gets its own inflated indicator view, labelled with that tab's name.
		view1 = LayoutInflater.from(this).inflate(R.layout.tab_content, null);
		TextView tv1 = (TextView) view1.findViewById(R.id.tab_tv);
		tv1.setText(tab_content[0]);

		view2 = LayoutInflater.from(this).inflate(R.layout.tab_content, null);
		TextView tv2 = (TextView) view2.findViewById(R.id.tab_tv);
		tv2.setText(tab_content[1]);

		view3 = LayoutInflater.from(this).inflate(R.layout.tab_content, null);
		TextView tv3 = (TextView) view3.findViewById(R.id.tab_tv);
		tv3.setText(tab_content[2]);

		view4 = LayoutInflater.from(this).inflate(R.layout.tab_content, null);
		TextView tv4 = (TextView) view4.findViewById(R.id.tab_tv);
		tv4.setText(tab_content[3]);
	}

	// 最终显示TAB内容
	private void addTab() {
		// The spec tags are the tab_content strings the change listener compares against. Each tab
		// shows the layout container holding its grid.
		tabHost.addTab(tabHost.newTabSpec(tab_content[0]).setIndicator(view1)
				.setContent(R.id.tab_daily_work));
		tabHost.addTab(tabHost.newTabSpec(tab_content[1]).setIndicator(view2)
				.setContent(R.id.tab_customer_visit));
		tabHost.addTab(tabHost.newTabSpec(tab_content[2]).setIndicator(view3)
				.setContent(R.id.tab_data_report));
		tabHost.addTab(tabHost.newTabSpec(tab_content[3]).setIndicator(view4)
				.setContent(R.id.tab_other));

		// 获取屏幕的宽度
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The screen width is split evenly, so a 720 px wide screen gives each of the four tabs
		// 180 px.
		int width = wm.getDefaultDisplay().getWidth();
		// 设置tabWidget中每个子标签的宽度
		for (int i = 0; i < tabWidget.getChildCount(); i++) {

			final View view = tabWidget.getChildAt(i);
			final LayoutParams params = view.getLayoutParams();
			params.width = width / tab_content.length;
		}

		// The same background loop as in the listener runs right after this, so the first tab's
		// images are set without relying on a change event.
		tabHost.setCurrentTab(0);
		// 根据选中状态设置tabWidget背景图片：
		for (int i = 0; i < tabWidget.getChildCount()
				&& i < tab_images.length; i++) {
			View view = tabHost.getTabWidget().getChildAt(i);
			// 设置按钮背景
			if (tabHost.getCurrentTab() == i) {
				view.setBackgroundDrawable(getResources().getDrawable(
						tab_images[i]));
			} else {
				view.setBackgroundDrawable(getResources().getDrawable(
						tab_image[i]));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Builds the class name from the app package, the suffix for the tab and the module name. For
	 * example, package "com.qualezo", tab 1 and name "Foo" give "com.qualezo.yidongbangong.Foo".
	 * If no such class exists the exception is only printed and nothing opens.
	 */
	private void openAvtivityByName(int pos, String str_ActivityName) {
		String packageName = this.getPackageName();
		Class<?> screenClass;
		try {
			screenClass = Class.forName(packageName + end_package[pos]
					+ str_ActivityName);
			Intent itt = new Intent(this, screenClass);
			this.startActivity(itt);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 跟据点击选项，获取相应组件名称
	 */
	private String getSelectedModelName(int tabId, int iconId) {
		// Returns "" when the tab index or the position is out of range.
		if (tabId == 0 && iconId >= 0 && iconId < l_sale.size()) {
			return l_sale.get(iconId).getPermissionId();
		} else if (tabId == 1 && iconId >= 0 && iconId < l_office.size()) {
			return l_office.get(iconId).getPermissionId();
		} else if (tabId == 2 && iconId >= 0 && iconId < l_data.size()) {
			return l_data.get(iconId).getPermissionId();
		} else if (tabId == 3 && iconId >= 0 && iconId < l_other.size()) {
			return l_other.get(iconId).getPermissionId();
		}
		return "";
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// arg2 is the clicked position in the current tab's grid.
		String str_ModelName = this.getSelectedModelName(id, arg2);
		openAvtivityByName(id, str_ModelName);
	}

	/**
	 * 根据指定的名字查找资源ID
	 */
	private int getResourceId(String resourceName) {
		// getIdentifier takes the full "package:drawable/name" form, so its type and package
		// arguments are null. It returns 0 when no such drawable exists.
		Resources resources = this.getResources(); // 获得Resources对象
		// 获得资源ID的方法，ResourceName必须小写，否则不能识别，也可用Drawable读取
		int indentify = resources.getIdentifier(this.getPackageName()
				+ ":drawable/" + resourceName, null, null);
		return indentify;

	}

	@Override
	protected void onDestroy() {
		// Stops the service started in onResume before the activity is torn down.
		stopService(intent_service);
		super.onDestroy();
	}

	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event)   
    {   
        // The back key opens the same quit confirmation as the exit button. Returning true keeps
        // the default back handling from closing the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK)   
        {   
            Utility.confirmMessageBox(this, "确定要退出吗？",
    				msgHandler, i_msg_quitConfirmOk);
            // 由确认框决定是否退出，不交给默认的返回处理
            return true;
        }   
    
        return super.onKeyDown(keyCode, event);   
    }  
}
