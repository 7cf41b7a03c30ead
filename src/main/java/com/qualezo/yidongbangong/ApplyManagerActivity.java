/*
 * Lists the current user's applications for the user's company in three status tabs, ten rows per
 * page, with keyword search, paging, creation, and a long-press menu for records still in the "新建"
 * status. Startup runs in a fixed order: onCreate shows a progress dialog and queries the
 * operation permissions, and only when that reply succeeds does getOperateResult store them and
 * call initData, which runs the first list query. Every reply arrives on the single handler, which
 * dismisses any open progress dialog and passes the Message to six methods, each acting only on
 * its own msg.what code. The fields index, position, condition, list_apply and list_title are
 * shared across these callbacks.
 */
package com.qualezo.yidongbangong;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.activity.BaseActivity;
import com.qualezo.adpter.MyListViewAdapter;
import com.qualezo.model.Apply;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*********************************************************************************************************************************
 * 类说明：申请列表展示，可以通过"+"新建申请，长按新建状态的申请可编辑、查看、删除。分别显示待报、待批以及已批的申请，适配listView显示时间、类型、主题。支持
 *      分页显示（每页10条）。添加条件查询，点击某条信息可以查看详细情况进入ApplyContentActivity类展示信息。
 *******************************************************************************************************************************/
public class ApplyManagerActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	// 返回
	private Button iv_back;
	// 新建
	private Button iv_insert;
	// 变换数据显示tab、搜索、删除
	private ImageView iv_search, iv_delete;    //搜索按钮，删除按钮（清空输入框）
	// 上一页，下一页，当前页，全部可显示页数
	private Button btn_last, btn_next;
	private TextView currentpage, totalpage;
	// 待报、待批、已批
	private TextView tv_uncommitted, tv_committed, tv_approved;
	// 显示数据列表
	private ListView listView;
	// 条件查询输入框
	private EditText et_condition;
	// tab栏
	private LinearLayout tab_layout;    //存放待报、待批以及已批TextView的Layout
	/**
	 * Zero-based page number. The adapter receives it through setIndex, and a row position is
	 * turned into a list index as index * 10 + pos. queryDataResult resets it to 0 after every
	 * load.
	 */
	private int index = 0;
	// 查询SQL
	private String condition;
	// 列表显示的信息内容
	private List<Apply> list_apply = new ArrayList<Apply>();
	/**
	 * Holds one map per list_apply entry, in the same order, with the display lines under Title1
	 * to Title3. parserResp clears and refills this same list in place, so the adapter built once
	 * over it sees new data after notifyDataSetChanged.
	 */
	private List<Map<String, String>> list_title = new ArrayList<Map<String, String>>();
	private MyListViewAdapter madapter;
	// 通用列表选择框
	private String[] lv_Operate;
	/**
	 * The codes 1, 2, 3, 4, 6 and 7 must stay distinct, because handleMessage sends every Message
	 * to all six handler methods and each method picks out its own by what.
	 */
	private int MSG_WHAT_QueryData = 1;
	private int MSG_WHAT_MySelectDialog = 2;
	private int MSG_WHAT_ConfirmDelete = 3;
	private int MSG_WHAT_DeleteData = 4;
	private ProgressDialog pd;
	/**
	 * Absolute index into list_apply of the item last long-pressed. onItemLongClick sets it, and
	 * to_editOrdelete and confirmDelete read it later, after the dialogs have round-tripped
	 * through the handler.
	 */
	private int position;
	private int MSG_WHAT_QueryOperateList = 6;
	private int MSG_WHAT_InitFailed =7;
	/**
	 * Permission names parsed from the operation-list reply; the field stays null until that reply
	 * succeeds.
	 */
	private String[] operateArray = null;
	// 消息处理
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Any reply closes the pending progress dialog, whichever call opened it, and pd is
			// nulled so the next show starts fresh.
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
			queryDataResult(msg);
			confirmDelete(msg);
			deleteResult(msg);
			getOperateResult(msg);
			initFailed(msg);
			to_editOrdelete(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_applymanger);
		initView();
		// The list query starts only from getOperateResult after the permission reply, so
		// operateArray and lv_Operate are set before any row can be tapped.
		pd = ProgressDialog.show(this, "", "加载界面操作权限...");
		queryOperateList(handler, MSG_WHAT_QueryOperateList);
	}

	private void initView() {
		iv_back = (Button) findViewById(R.id.applymanager_back);
		iv_insert = (Button) findViewById(R.id.applymanager_insert);
		listView = (ListView) findViewById(R.id.applymanager_listView);
		btn_last = (Button) findViewById(R.id.applymanager_forward);
		btn_next = (Button) findViewById(R.id.applymanager_backward);
		tv_uncommitted = (TextView) findViewById(R.id.applymanager_uncommitted);
		tv_committed = (TextView) findViewById(R.id.applymanager_committed);
		tv_approved = (TextView) findViewById(R.id.applymanager_approved);
		tab_layout = (LinearLayout) findViewById(R.id.applymanager_tab);
		currentpage = (TextView) findViewById(R.id.applymanager_currentpage);
		totalpage = (TextView) findViewById(R.id.applymanager_totalpage);
		iv_search = (ImageView) findViewById(R.id.applymanager_search);
		iv_delete = (ImageView) findViewById(R.id.applymanager_delete);
		et_condition = (EditText) findViewById(R.id.applymanager_inputText);

		iv_back.setOnClickListener(this);
		iv_insert.setOnClickListener(this);
		tv_uncommitted.setOnClickListener(this);
		tv_committed.setOnClickListener(this);
		tv_approved.setOnClickListener(this);
		btn_next.setOnClickListener(this);
		btn_last.setOnClickListener(this);
		iv_search.setOnClickListener(this);
		iv_delete.setOnClickListener(this);

		listView.setOnItemClickListener(this);     //点击某条列表项，响应方法onItemClick
		listView.setOnItemLongClickListener(this);   //长按某条列表项，响应方法onItemLongClick
	}

	/**
	 * Resets the screen to the first tab (new-status applications of the current user and company)
	 * and reloads. It is used at startup, after leaving a search, after a delete, and whenever a
	 * child activity returns.
	 */
	private void initData() {
		Utility.checkLoadStatus(this);
		tab_layout.setVisibility(View.VISIBLE);     //设置tab栏可见
		//设置待报、待批、以及已报操作栏底色
		tv_committed.setBackgroundResource(R.color.lightblue);
		tv_approved.setBackgroundResource(R.color.lightblue);
		tv_uncommitted.setBackgroundResource(R.color.darkkhaki);   //darkkhaki暗卡其布色（较深的米黄色）
		//设置查询条件
		condition =
				"Apply_UserID = '" + Globle.curUser.User_ID  + "' "     
						+ "and ApplyStarus = '新建'" + " and Corp_ID = '" + Globle.curUser.Corp_ID + "'";
		startQuery(condition);
	}

	//发送查询消息，将查询到的结果传递到UI主线程，进行相应的操作
	private void startQuery(String condition) {
		// Cancelable, so the user can close it while waiting; handleMessage dismisses pd on the
		// reply either way.
		pd = ProgressDialog.show(this, "", "正在加载...");
		pd.setCancelable(true);
		//查询获得a_apply表下的数据，获得查询信息
		Utility.querryForData("a_apply", condition, handler,MSG_WHAT_QueryData);
	}

	/**
	 * The adapter is created only on the first successful query; later loads reuse it through
	 * notifyDataSetChanged.
	 */
	private void initListView() {
		//新构造MyListViewAdapter适配器
		madapter = new MyListViewAdapter(this, list_title);
		//将适配器对象绑定到ListView
		listView.setAdapter(madapter);
	}
	
	//处理操作权限的查询结果
	private void getOperateResult(Message msg){
		if(msg.what == MSG_WHAT_QueryOperateList){
			// The reply is read as a String: the literal "timeout" on timeout, and otherwise a
			// body judged by Utility.isQuerySuccess.
			String str_msg = msg.obj.toString();
			if(str_msg.equals("timeout")){
				//判断查询是否超时，若超时提示检查网络，确认后关闭页面
				Utility.confirmMessageBox2(this, "操作超时，请检查网络后重试。", handler, MSG_WHAT_InitFailed);
			} else if (Utility.isQuerySuccess(str_msg)){
				//查询成功后开始解析获得的数据并进行相应的处理
				operateArray = parserOperateList(str_msg);   //解析json数据
				//设置权限操作按钮和显示
				setOperateForm(iv_insert, "新增", operateArray);
				// Holds the long-press menu entries the permissions allow; onItemLongClick treats
				// null as having no permission.
				lv_Operate = getListViewOperateAuthority(operateArray);
				initData();
			} else{	
				//查询失败后，给出错误提示
				Utility.confirmMessageBox2(this, "加载失败，与服务器交互出现故障", handler, MSG_WHAT_InitFailed);
			}
		}
	}
	
	private void initFailed(Message msg){
		//初始化失败时，退出页面
		if (msg.what == MSG_WHAT_InitFailed) {
			finish();   //关闭页面，返回上一页面
		}
	}

	/* 显示页数信息 */
	public void initTextView() {
		//totalpage显示总页数，currentpage显示当前页，即index+1
		int total = list_apply.size() / 10;  //每页显示10个列表项
		if (list_apply.size() % 10 != 0) {
			total = total + 1;
		}
		if (list_apply.size() == 0) {
			total = 1;
		}

		totalpage.setText("/" + total);
		int current = index + 1;
		currentpage.setText("" + current);
		// With a single page both buttons are disabled, overriding what checkButton has just set.
		if ((total == current) && (total == 1)) {
			//当只有一页数据时，前后页跳转按钮都不可用，设置为false
			btn_last.setEnabled(false);   //上一页
			btn_next.setEnabled(false);   //下一页
		}
	}

	/* Button状态更新 */
	public void checkButton() {
		// Example with 23 records: index 0 disables previous; index 2 leaves 23 - 20 = 3 rows,
		// which is at most 10, so next is disabled; index 1 leaves 13 rows, so both stay enabled.
		if (index <= 0) {
			//第1页时，只有下一页按钮可用
			btn_last.setEnabled(false);  //上一页
			btn_next.setEnabled(true);   //下一页
		} else if ((list_apply.size() - index * 10) <= 10) {
			//最后一页时，只有上一页按钮可用
			btn_next.setEnabled(false);
			btn_last.setEnabled(true);
		} else {
			btn_last.setEnabled(true);
			btn_next.setEnabled(true);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.applymanager_back:   //搜索结果界面（tab栏不显示）时返回初始列表，否则关闭页面
			// Only a search hides the tab bar, so GONE means the list is showing search results;
			// back then restores the first tab instead of leaving.
			if (tab_layout.getVisibility() == View.GONE) {
				tab_layout.setVisibility(View.VISIBLE);
				initData();
			} else {
				finish();
			}
			break;
		case R.id.applymanager_insert:    //添加新的数据
			Intent intent = new Intent(this, NewApplyActivity.class); 
			// The code is only passed along, since onActivityResult reloads in every case.
			intent.putExtra("requestCode", 2); 
			//在onActivityResult（int requestCode, int resultCode, Intent data）可以通过requestCode区分请求
			startActivityForResult(intent, 2);
			break;

		case R.id.applymanager_search:  //搜索（取消tab栏显示、获得输入的字符串、启动查询方法）
			tab_layout.setVisibility(View.GONE);
			String text = et_condition.getText().toString().trim();
			//换为规则格式
			startQuery(getInputCondition(Utility.combineDateString(text)));
			break;
		case R.id.applymanager_delete:    //删除，清空et_condition，
			et_condition.setText("");
			break;

		case R.id.applymanager_uncommitted://待报（设置tab栏底色，条件查询显示改为新建状态的信息）
			Utility.checkLoadStatus(this);
			tv_approved.setBackgroundResource(R.color.lightblue);
			tv_uncommitted.setBackgroundResource(R.color.darkkhaki);
			tv_committed.setBackgroundResource(R.color.lightblue);
			// Each tab rebuilds condition from the current user and company plus its own status
			// filter, and recolors the tabs so the chosen one is darkkhaki.
			condition = "Apply_UserID = '" + Globle.curUser.User_ID + "' ";
			condition += "and ApplyStarus = '新建'";
			//加Corp_ID条件
			condition += " and Corp_ID = '" + Globle.curUser.Corp_ID + "'";
			startQuery(condition);
			break;
		case R.id.applymanager_committed:   //待批（设置待批栏底色，条件查询显示为处于提交状态的信息）
			Utility.checkLoadStatus(this);
			tv_committed.setBackgroundResource(R.color.darkkhaki);
			tv_uncommitted.setBackgroundResource(R.color.lightblue);
			tv_approved.setBackgroundResource(R.color.lightblue);
			condition = "Apply_UserID = '" + Globle.curUser.User_ID + "'";
			condition += " and ApplyStarus = '提交'";
			condition += " and Corp_ID = '" + Globle.curUser.Corp_ID + "'";
			startQuery(condition);
			break;
		case R.id.applymanager_approved:   //已批（设置已批栏底色，条件查询驳回、批准、完成状态的信息）
			Utility.checkLoadStatus(this);
			tv_approved.setBackgroundResource(R.color.darkkhaki);
			tv_uncommitted.setBackgroundResource(R.color.lightblue);
			tv_committed.setBackgroundResource(R.color.lightblue);
			condition = "Apply_UserID = '" + Globle.curUser.User_ID + "'";
			condition += " and Corp_ID = '" + Globle.curUser.Corp_ID + "'";
			condition += " and (ApplyStarus = '驳回' or ApplyStarus = '批准' or ApplyStarus = '完成')";
			startQuery(condition);
			break;
		case R.id.applymanager_forward:   //上一页
			// Paging does nothing until the first successful query has created the adapter.
			if (madapter == null) {
				break;
			}
			// Any limit on index here comes only from the button states set by checkButton and
			// initTextView.
			index--;
			//列表适配器更新，更新index的值
			madapter.setIndex(index);
			madapter.notifyDataSetChanged();
			checkButton();
			initTextView();
			break;
		case R.id.applymanager_backward:   //下一页
			if (madapter == null) {
				break;
			}
			index++;
			madapter.setIndex(index);
			madapter.notifyDataSetChanged();
			checkButton();
			initTextView();
			break;
		}

	}

	/********************************************************************************************
	 * 方法说明：模糊匹配条件查询，条件为当前用户、当前公司下，各字段包含关键字的申请
	 * 
	 * @param keyword
	 *            参数，需要模糊查询的关键字
	 *************************************************************************************************/
	// 生成模糊查询条件的方法
	private String getInputCondition(String keyword) {
		//转义单引号，防止关键字破坏查询语句
		String safeKeyword = keyword == null ? null : keyword.replace("'", "''");

		// Limits rows to the current user and company, then matches the keyword as a substring in
		// any of seven columns.
		String strCondition = "Apply_UserID = '" + Globle.curUser.User_ID
				+ "'";
		strCondition = strCondition + "and Corp_ID = '"
				+ Globle.curUser.Corp_ID + "'";
		//模糊查询条件限制
		strCondition = strCondition + "and (ApplyID like '%" + safeKeyword + "%'";
		strCondition = strCondition + "or Topic like '%" + safeKeyword + "%'";
		strCondition = strCondition + "or ApplyType like '%" + safeKeyword + "%'";
		strCondition = strCondition + "or StartTime like '%" + safeKeyword + "%'";
		strCondition = strCondition + "or EndTime like '%" + safeKeyword + "%'";
		strCondition = strCondition + "or ApplyTime like '%" + safeKeyword + "%'";
		strCondition = strCondition + "or ApplyContent like '%" + safeKeyword + "%')";

		return strCondition;
	}

	// 列表点击事件的处理
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// Without the view permission a tap does nothing. pos is the row within the page, so index
		// 1 with pos 4 selects list_apply element 14.
		if (getSeeAuthority(operateArray)) 			//有查看权限时才显示详情
			{
				Bundle pBundle = new Bundle();
				pBundle.putSerializable("Apply", list_apply.get(index * 10 + pos));   //将选择集合子项，传递给ApplyContentActivity
			    openActivity(ApplyContentActivity.class, pBundle);
			} 
	}
	// 列表长按事件处理，只有状态为新建时可用
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos,
			long id) {
		// Only records whose status is "新建" open the menu. The absolute index is saved in position
		// because the choice comes back later through the handler.
		if (list_apply.get(index * 10 + pos).ApplyStarus.equals("新建")) {
			if (lv_Operate != null) {
				position = index * 10 + pos;
				Utility.selectMessageBox(this, lv_Operate, handler, MSG_WHAT_MySelectDialog);
			} else {
				Utility.messageBox(this, "无相应的权限操作");
			}
		}
		// Returning true consumes the long press, so onItemClick does not also fire for it.
		return true;
	}
	/********************************************************************************************
	 * 方法说明：处理长按菜单的选择结果。
	 * 编辑：带requestCode启动NewApplyActivity，返回后在onActivityResult中刷新列表
	 * 查看：进入ApplyContentActivity显示详情
	 * 删除：弹出删除确认框
	 * @param msg      选择菜单返回的消息
	 *************************************************************************************************/
	private void to_editOrdelete(Message msg) {
		if (msg.what == MSG_WHAT_MySelectDialog) {    //监测选择菜单的选择
			String str_msg = msg.obj.toString();
			// msg.obj carries the chosen menu index as a string, which selects the entry in
			// lv_Operate.
			int selected = Integer.parseInt(str_msg);   //通过监测到的消息得到选择的编号
			//根据按钮含义执行操作
			if (lv_Operate[selected].equals("编辑")) {
				// 创建Bundle对象，将数据传递到新的Activity中
				Bundle mBundle = new Bundle();
				//参数为实体类
				mBundle.putSerializable("Apply", list_apply.get(position));
				// Request code 3 is used here and 2 for a new application; both come back into
				// onActivityResult, which reloads.
				openActivity(NewApplyActivity.class, 3, mBundle);
				
			} else if (lv_Operate[selected].equals("删除")) {
				Utility.confirmMessageBox(this, "你确定删除该申请吗？", handler, MSG_WHAT_ConfirmDelete);
			} else if (lv_Operate[selected].equals("查看")) {
			    Bundle pBundle = new Bundle();
				pBundle.putSerializable("Apply", list_apply.get(position));   //将选择集合子项，传递给ApplyContentActivity
			    openActivity(ApplyContentActivity.class, pBundle);
			}
		}
	}

	// 基本信息的查询结果
	private void queryDataResult(Message msg) {
		if (msg.what == MSG_WHAT_QueryData) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(str_msg)) {
				parserResp(str_msg);    //列表集合存储绑定
				if (madapter == null) {
					initListView();
				} else {
					madapter.notifyDataSetChanged();
				}
				// Back to the first page after every load, since the new result may have fewer
				// pages.
				index = 0;
				madapter.setIndex(index);   //确保index等于0
				checkButton();
				initTextView();
			} else {
				Utility.messageBox(this, "与服务器交互出现故障");
			}
		}
	}

	private void confirmDelete(Message msg) {
		if (msg.what == MSG_WHAT_ConfirmDelete) {
			String strOK = msg.obj.toString();
			// Only the "Ok" reply from the confirm dialog goes ahead; any other reply leaves the
			// list as it is.
			if (strOK.equals("Ok")) {
				pd = ProgressDialog.show(this, "", "正在删除...");
				// The row is picked by its id and the company, using the position saved at the
				// long press.
				String strCondition =
				//根据id删除
				"id = '" + list_apply.get(position).id + "'" + " and Corp_ID = '"
							+ Globle.curUser.Corp_ID + "'";
				//删除a_apply表中相应数据
				Utility.deletesForData("a_apply", strCondition, handler, MSG_WHAT_DeleteData);
			}
		}
	}

	// 删除后的查询结果
	private void deleteResult(Message msg) {
		if (msg.what == this.MSG_WHAT_DeleteData) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(str_msg)) {
				//删除后，刷新列表
				initData();
				Utility.messageBox(this, "删除成功");
			} else {
				Utility.messageBox(this, "与服务器交互出现故障");
			}
		}
	}
	/*********************************************************************************************
	 * 方法说明：解析a_apply表的查询结果，生成申请列表及列表显示内容 
	 * 
	 * @param data 通过Message传递的Json数据
	 *********************************************************************************************/
	private void parserResp(String data) {
		// list_title is cleared in place because the adapter holds that same list. list_apply is
		// replaced by the Gson result, so other code must read it through the field rather than
		// keep a reference to it.
		list_title.clear();
		list_apply.clear();
		String rows = Utility.getQueryResultRowsStr(data);
		list_apply = Globle.gson.fromJson(rows, new TypeToken<List<Apply>>() {}.getType());
     
		for (int i = 0; i < list_apply.size(); i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("Title3", "主题：" + list_apply.get(i).Topic);   //显示主题
			map.put("Title2", "类型：" + list_apply.get(i).ApplyType);   //显示类型
			String applyTime = list_apply.get(i).ApplyTime;
			//applyTime为14位时，经Utility.separateDateString(applyTime)格式化后显示，其余原样显示
			if(applyTime != null && applyTime.length()==14){
				map.put("Title1", "时间：" + Utility.separateDateString(applyTime));
			}else{
				map.put("Title1", "时间：" + applyTime);
			}
			list_title.add(map);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads the first tab whatever the request or result code, so saved edits, new
		// applications and cancelled editors all refresh the list.
		initData();
	}
}
