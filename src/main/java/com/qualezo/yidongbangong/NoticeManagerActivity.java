/*
 * Lists the current user's notices that are active right now for one notice type, split into an
 * unreleased tab ("新建") and a released tab ("发布"), ten rows to a page, with search, create, edit,
 * view and delete. Startup loads the notice types from a system parameter into a spinner added to
 * the header, and each selection queries that type's unreleased notices. Every server call goes
 * through Utility and replies to the one handler, which passes each message to all the on-message
 * methods; each acts only on its own what code. Deleting is a chain of replies: query attachment
 * rows, delete their files, delete the attachment rows, delete the notice, then reload the
 * unreleased list.
 */
package com.qualezo.yidongbangong;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.activity.BaseActivity;
import com.qualezo.adpter.MyListViewAdapter;
import com.qualezo.model.Notice;
import com.qualezo.model.NoticeAttach;
import com.qualezo.model.SysParameter;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoticeManagerActivity extends BaseActivity implements OnClickListener,
										OnItemClickListener,OnItemLongClickListener{
	
	private Spinner sp_type;
	private Button btn_next,btn_last;
	private EditText et_condition;
	private ListView listView;
	private LinearLayout tab_layout;
	private MyListViewAdapter madapter;
	private ImageView ib_delete,iv_search;
	private TextView tv_unrelease,tv_release;
	private TextView totalpage,currentpage;
	/**
	 * Zero-based page number; row r on the screen maps to list_notice entry index*10+r.
	 */
	private	int index=0;
	private ArrayAdapter<String> adapter;
	/**
	 * Display rows built by parserResp in the same order as list_notice, so the two lists share
	 * indexes.
	 */
	private List<Map<String,String>> list_title = new ArrayList<Map<String,String>>(); 
	private List<Notice> list_notice = new ArrayList<Notice>();
	/**
	 * Permission strings passed in by the launching screen; lv_Operate is derived from them, and a
	 * null lv_Operate means a long press on an unreleased notice offers no menu.
	 */
	private String [] operateArray = null;
	private String [] lv_Operate;
	private ProgressDialog pd;
	private String condition;
	private Button iv_back,iv_insert;
	private RelativeLayout headLayout;
	private String str_type;
	/**
	 * Absolute index into list_notice of the last long-pressed row; the edit/view dialogs and
	 * every step of the delete chain read it.
	 */
	private int position;
	
	/**
	 * Each what code below must stay distinct, because the handler offers every message to every
	 * on-message method and each one filters on its own code.
	 */
	private int MSG_WHAT_QueryNotice = 1;
	private int MSG_WHAT_MyDialog1 = 2;
	private int MSG_WHAT_MyDialog2 = 3;
	private int MSG_WHAT_ConfirmDelete = 4;
	private int MSG_WHAT_DeleteNotice = 5;
	private int i_msg_loadNoticeType = 6;
	private int MSG_WHAT_loadFailed = 7;
	private int MSG_WHAT_QueryNoticeAttach = 8;
	private int MSG_WHAT_DeleteNoticeAttach = 9;
	private int MSG_WHAT_DeleteNoticeAttachInfo = 10;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_listmanage);
		initView();
		// Leaves the progress dialog open; it is closed once the first notice query answers, or by
		// a failure branch in onMessage_loadNoticeType.
		loadNoticeType();
	}
	private void initView(){
		operateArray = getIntent().getStringArrayExtra("OperateArray");
		lv_Operate = getListViewOperateAuthority(operateArray);
		iv_back = (Button)findViewById(R.id.listmanage_back);
		listView = (ListView)findViewById(R.id.listmanage_listView);
		btn_last = (Button)findViewById(R.id.listmanage_last);
		btn_next = (Button)findViewById(R.id.listmanage_next);
		et_condition = (EditText)findViewById(R.id.listmanage_inputText);
		ib_delete=(ImageView)findViewById(R.id.listmanage_delete);
		iv_search = (ImageView)findViewById(R.id.listmanage_search);
		tab_layout = (LinearLayout)findViewById(R.id.listmanage_tab);
		tv_release = (TextView)findViewById(R.id.listmanage_do);
		tv_unrelease = (TextView)findViewById(R.id.listmanage_undo);
		
		tv_release.setBackgroundResource(R.color.lightblue);;
		tv_unrelease.setBackgroundResource(R.color.darkkhaki);
		
		currentpage = (TextView)findViewById(R.id.listmanage_currentpage);
		totalpage = (TextView)findViewById(R.id.listmanage_totalpage);
		iv_insert = (Button)findViewById(R.id.listmanage_insert);
		iv_insert.setVisibility(View.VISIBLE);
		
		tv_unrelease.setText("未发布");
		tv_release.setText("已发布");
		et_condition.setHint("代码/主题/内容/时间");
		tab_layout.setVisibility(View.VISIBLE);
		//绑定监听器
		iv_back.setOnClickListener(this);
		btn_next.setOnClickListener(this);
		btn_last.setOnClickListener(this);
		ib_delete.setOnClickListener(this);
		iv_search.setOnClickListener(this);
		tv_release.setOnClickListener(this);
		tv_unrelease.setOnClickListener(this);
		iv_insert.setOnClickListener(this);
		setOperateForm(iv_insert,"新增",operateArray);
	}
	
	private void loadNoticeType(){
		pd = ProgressDialog.show(NoticeManagerActivity.this, "", "正在加载...");
		// Selects the row for the NoticeType parameter of the current user's company; its Data
		// field holds the type names.
		String condition = "ParaID = 'NoticeType' and Corp_ID = '"+Globle.curUser.Corp_ID+"'";
		Utility.querryForData("a_sysParameter", condition, handler,i_msg_loadNoticeType);
	}
	
	private void onMessage_loadNoticeType(Message msg){
		if(msg.what == i_msg_loadNoticeType){
			String str_resp = msg.obj.toString();
			if(str_resp.equals("timeout")){
				dismissPD();
				Utility.messageBox(NoticeManagerActivity.this, "操作超时，请检查网络后重试。");
			}else{
				if(Utility.isQuerySuccess(str_resp)){
					String jsonData_result = Utility.getQueryResultRowsStr(str_resp);
					Type type = new TypeToken<List<SysParameter>>(){  
			        }.getType(); 
			        List<SysParameter> list_sysParaData = Globle.gson.fromJson(jsonData_result, type);
			        // An empty or missing row list cannot fill the spinner, so the user is told
			        // and the activity ends when the confirm box replies with MSG_WHAT_loadFailed.
			        if(list_sysParaData == null || list_sysParaData.isEmpty()){
			        	dismissPD();
			        	Utility.confirmMessageBox2(NoticeManagerActivity.this, "加载失败，与服务器交互失败", handler, MSG_WHAT_loadFailed);
			        	return;
			        }
			        // Data is comma separated, e.g. "A,B,C" gives three spinner entries; the
			        // progress dialog stays up because the spinner's selection starts the first
			        // notice query.
			        String [] TypeData = list_sysParaData.get(0).Data.split(",");
					addLayoutContent(TypeData);
				}else{
					dismissPD();
					Utility.confirmMessageBox2(NoticeManagerActivity.this, "加载失败，与服务器交互失败", handler, MSG_WHAT_loadFailed);
				}
			}
		}
	}
	
	private void onMessage_loadFailed(Message msg){
		if(msg.what == MSG_WHAT_loadFailed){
			 finish();
		 }
	}
	
	private void addLayoutContent(String [] TypeData){
		headLayout = (RelativeLayout)findViewById(R.id.listmanage_head);
		// The spinner is built in code and centred in the header, since it is added only after the
		// types arrive from the server.
		sp_type = new Spinner(NoticeManagerActivity.this);
		sp_type.setBackgroundResource(R.drawable.head_spinner_pressed);
		sp_type.setMinimumHeight(40);
		//设置布局
		RelativeLayout.LayoutParams sp_params = new RelativeLayout.LayoutParams
				(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		sp_params.addRule(RelativeLayout.CENTER_IN_PARENT);
		sp_params.topMargin = 5;
		sp_params.bottomMargin = 5;
		headLayout.addView(sp_type, sp_params);
		adapter = new ArrayAdapter<String>(NoticeManagerActivity.this, R.layout.myspinner, TypeData);
		//设置下拉列表的风格  
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		//将adapter 添加到 spinner中
		sp_type.setAdapter(adapter);
		sp_type.setSelection(0);
		sp_type.setVisibility(View.VISIBLE);
		// Each selection resets to the unreleased tab colours and reloads; this includes the first
		// selection Android reports after the adapter is set.
		sp_type.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				str_type = adapter.getItem(position);
				tv_release.setBackgroundResource(R.color.lightblue);;
				tv_unrelease.setBackgroundResource(R.color.darkkhaki);
				initData("新建");
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	
	private void initData(String status){
		String now = Utility.getSysTime();
		// Limits to notices where ReleaseTime <= now <= ExpireTime, in the user's company,
		// released by this user, with the given status and the spinner's current type. Stored in
		// the field, so the delete chain may overwrite it before the next call.
		condition = "ReleaseTime  <='"+now+"'"+
		"and ExpireTime >='"+now+"' "
				+" and Corp_ID = '"+Globle.curUser.Corp_ID+"' "
				+" and ReleaseUserID = '"+Globle.curUser.User_ID+"'"
				+" and NoticeStatus = '"+status+"'"
				+" and NoticeType ='"+str_type+"'";
		Utility.querryForData("a_notice", condition, handler, MSG_WHAT_QueryNotice);
	}
	private void initListView(){
		madapter = new MyListViewAdapter(NoticeManagerActivity.this, list_title);
		listView.setAdapter(madapter);
		listView.setOnItemClickListener(NoticeManagerActivity.this);
		listView.setOnItemLongClickListener(NoticeManagerActivity.this);
	}
	public void initTextView(){
		// Page count is the ceiling of size/10, with a minimum of 1: 23 notices give 2 full pages
		// plus a remainder, so 3; 0 notices give 1.
		int total=list_notice.size()/10;
		if(list_notice.size()%10 != 0){
			total++;
		}
		if(list_notice.size() == 0){
			total=1;
		}
		totalpage.setText("/"+total);
		int current = index+1;
		currentpage.setText(current+"");
		// Only disables buttons when there is a single page; enabling in the other cases is left
		// to checkButton.
		if(total == current && total == 1){
			btn_last.setEnabled(false);
			btn_next.setEnabled(false);
		}
	}
	public void checkButton(){
		// On page 0, "previous" is off and "next" is on, even with one page; queryNoticeResult
		// calls initTextView after this so that case ends with both off.
		if(index <= 0){
			btn_last.setEnabled(false);
			btn_next.setEnabled(true);
		}else{
			// Counts the rows from this page onward: with 23 notices, index 2 leaves 3 (<=10) so
			// "next" is off, while index 1 leaves 13 so both stay on.
			if((list_notice.size()-index*10)<=10){
				btn_next.setEnabled(false);
				btn_last.setEnabled(true);
			}else{
				btn_last.setEnabled(true);
				btn_next.setEnabled(true);
			}
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//返回上一级，或在搜索后恢复标签栏
		case R.id.listmanage_back:
			// A hidden tab bar means the list is showing search results, so back restores the
			// unreleased list instead of closing.
			if(tab_layout.getVisibility() == View.GONE){
				tab_layout.setVisibility(View.VISIBLE);
				tv_release.setBackgroundResource(R.color.lightblue);;
				tv_unrelease.setBackgroundResource(R.color.darkkhaki);
				initData("新建");
			}else{
				finish();
			}
			break;
		case R.id.listmanage_insert:
			
			Intent intent = new Intent(NoticeManagerActivity.this,ReleaseNoticeActivity.class);
			intent.putExtra("NoticeType", str_type);
			intent.putExtra("requestCode", 2);
			// Any return from this screen lands in onActivityResult, which reloads the unreleased
			// list.
			startActivityForResult(intent, 2);

			break;
		case R.id.listmanage_search:
			tab_layout.setVisibility(View.GONE);
			// 转义单引号，防止拼接到查询条件中出错
			String s = et_condition.getText().toString().trim().replace("'", "''");
			pd = ProgressDialog.show(NoticeManagerActivity.this, "", "正在查询...");
			String now = Utility.getSysTime();
			// Unlike initData, search ignores the status tab and the selected type; it matches the
			// text in topic, content, times or code among this user's currently active notices.
			condition ="ReleaseTime  <='"+now+"'"+
			"and ExpireTime >='"+now+"'"
					+" and Corp_ID = '"+Globle.curUser.Corp_ID+"'"
					+" and ReleaseUserID = '"+Globle.curUser.User_ID+"'"
					+" and (Topic like '%"+s+"%'"
					+" or Content like '%"+s+"%'"
					+" or ReleaseTime like '%"+s+"%'"
					+" or ExpireTime like '%"+s+"%'"
					+" or NoticeID like '%"+s+"%')";
			Utility.querryForData("a_notice", condition, handler, MSG_WHAT_QueryNotice);
			break;
		case R.id.listmanage_delete:
			et_condition.setText("");
			break;
		case R.id.listmanage_undo:
			tv_unrelease.setBackgroundResource(R.color.darkkhaki);;
			tv_release.setBackgroundResource(R.color.lightblue);
			pd = ProgressDialog.show(NoticeManagerActivity.this, "", "正在加载...");
			initData("新建");
			break;
		case R.id.listmanage_do:
			tv_unrelease.setBackgroundResource(R.color.lightblue);;
			tv_release.setBackgroundResource(R.color.darkkhaki);
			pd = ProgressDialog.show(NoticeManagerActivity.this, "", "正在加载...");
			initData("发布");
			break;
		//左右按钮
		case R.id.listmanage_last:
			// madapter stays null until the first successful query, so paging before then does
			// nothing.
			if(madapter == null) break;
			index--;
			initTextView();
			madapter.setIndex(index);
			madapter.notifyDataSetChanged();
			checkButton();
			break;
		case R.id.listmanage_next:
			if(madapter == null) break;
			index++;
			initTextView();
			madapter.setIndex(index);
			madapter.notifyDataSetChanged();
			checkButton();
			break;	
		default:
			break;
		}
	
		
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(getSeeAuthority(operateArray)){
			Bundle pBundle = new Bundle();
			// Converts the on-screen row to the list_notice index, e.g. page index 1, row 3 gives
			// 13.
			pBundle.putSerializable("Notice", list_notice.get(index*10+position));
			openActivity(NoticeContentActivity.class, 4, pBundle);
		}
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int itemPosition, long id) {
		//存放点击第几项的值
		position = index*10+itemPosition;
		// Only "新建" and "发布" statuses open a menu; a released notice offers viewing alone, and
		// only with see permission.
		String status = list_notice.get(index*10+itemPosition).NoticeStatus;
		if(status.equals("新建")){
            if(lv_Operate != null){
                Utility.selectMessageBox(NoticeManagerActivity.this, lv_Operate, handler, MSG_WHAT_MyDialog1);
            }else{
            	Utility.messageBox(NoticeManagerActivity.this, "无相应的权限操作");
            }
		}else if(status.equals("发布")){
			if(getSeeAuthority(operateArray)){
				Utility.selectMessageBox(NoticeManagerActivity.this, new String[]{"查看"}, handler, MSG_WHAT_MyDialog2);
			}
		}
		// Returning true consumes the long press, so onItemClick does not also open the notice.
		return true;
	}
	private void dialog1(Message msg){
		if(msg.what == MSG_WHAT_MyDialog1){
			String str_resp = msg.obj.toString();
			// The reply is the chosen index into lv_Operate, which is why the strings below are
			// compared against that array.
			int i = Integer.parseInt(str_resp);
			if(lv_Operate[i].equals("编辑")){
				Bundle mBundle = new Bundle();
				mBundle.putSerializable("Notice", list_notice.get(position));
				// Request codes 3 and 4 are not told apart on return; onActivityResult reloads
				// whatever the code or result.
				openActivity(ReleaseNoticeActivity.class, 3, mBundle);
			}else if(lv_Operate[i].equals("删除")){
				Utility.confirmMessageBox(NoticeManagerActivity.this, "你确定要删除该通知吗？", handler,
						MSG_WHAT_ConfirmDelete);
			}else if(lv_Operate[i].equals("查看")){
				Bundle pBundle = new Bundle();
				pBundle.putSerializable("Notice", list_notice.get(position));
				openActivity(NoticeContentActivity.class, 4, pBundle);
			}else{
				Utility.messageBox(NoticeManagerActivity.this, "无相应的权限操作");
			}
		}
	}
	private void dialog2(Message msg){
		if(msg.what == MSG_WHAT_MyDialog2){
			Bundle mBundle = new Bundle();
			mBundle.putSerializable("Notice", list_notice.get(position));
			openActivity(NoticeContentActivity.class, 4, mBundle);
		}
	}
	
	private void queryNoticeResult(Message msg){
		if(msg.what == MSG_WHAT_QueryNotice){
			// Dismisses first so the dialog closes on timeout, success and failure alike.
			dismissPD();
			String str_msg = msg.obj.toString();
			if(str_msg.equals("timeout")){
				Utility.messageBox(NoticeManagerActivity.this, "操作超时，请检查网络后重试。");
			}else{
				if (Utility.isQuerySuccess(str_msg)) {
					parserResp(str_msg);
					// The list view is wired up only on the first successful reply; later replies
					// refresh the same adapter.
					if(madapter == null){
						initListView();
					}else{
						madapter.notifyDataSetChanged();
					}
				}else {
					Utility.messageBox(NoticeManagerActivity.this, "查询失败");
				}
				// Any reply other than a timeout returns to page 0, even a failed one, which keeps
				// the old rows.
				index = 0;
				if(madapter != null){
					madapter.setIndex(index);
				}
				checkButton();
				initTextView();
			}
		}
	}
	
	private void confirmDelete(Message msg){
		if(msg.what == MSG_WHAT_ConfirmDelete){
			String str_resp= msg.obj.toString();
			// Any reply other than "Cancel" counts as confirmation.
			if (!str_resp.equals("Cancel")) {
				pd = ProgressDialog.show(NoticeManagerActivity.this, "", "正在删除...");
				//首先要删除通知时附带的附件文件，以及数据表数据删除。
				String strCondition = "NoticeID = '"+list_notice.get(position).NoticeID+"'"
										+" and Corp_ID = '"+Globle.curUser.Corp_ID+"'";
				// Attachment rows are read first because their DownloadLink values are needed to
				// delete the stored files before the rows and the notice go.
				Utility.querryForData("a_noticeAttach", strCondition, handler,MSG_WHAT_QueryNoticeAttach);
			}
		}
	}
	
	private void getNoticeAttachData(Message msg){
		if(msg.what == MSG_WHAT_QueryNoticeAttach){
			String str_msg = msg.obj.toString();
			if(str_msg.equals("timeout")){
				dismissPD();
				Utility.messageBox(NoticeManagerActivity.this, "操作超时，请检查网络后重试。");
			}else{
				if(Utility.isQuerySuccess(str_msg)){
					String jsonData_result = Utility.getQueryResultRowsStr(str_msg);
					Type type = new TypeToken<List<NoticeAttach>>(){  
			        }.getType(); 
			        List<NoticeAttach> list_attach = Globle.gson.fromJson(jsonData_result, type);
			        StringBuffer sfn = new StringBuffer();
			        // Joins the links with commas and no trailing comma, e.g. three attachments
			        // give "l1,l2,l3".
			        for(int i=0; i< list_attach.size(); i++){
			        	if(i < list_attach.size()-1){
			        		sfn.append(list_attach.get(i).DownloadLink);
			        		sfn.append(",");
			        	}else{
			        		sfn.append(list_attach.get(i).DownloadLink);
			        	}
			        }
			        Utility.deleteFiles(sfn.toString(), Globle.curUser.Corp_ID, handler, MSG_WHAT_DeleteNoticeAttach);
				}else{
					dismissPD();
					Utility.messageBox(NoticeManagerActivity.this, "删除失败，与服务器交互出现故障");
				}
			}
		}
		
	}
	
	private void deleteAttachResult(Message msg){
		if(msg.what == MSG_WHAT_DeleteNoticeAttach){
			String str_msg = msg.obj.toString();
			if(str_msg.equals("timeout")){
				dismissPD();
				Utility.messageBox(NoticeManagerActivity.this, "操作超时，请检查网络后重试。");
			}else{
				if(Utility.isQuerySuccess(str_msg)){
					// Overwrites the list condition field; the reload at the end of the chain
					// rebuilds it through initData.
					condition = "NoticeID='"+list_notice.get(position).NoticeID+"'"
					+" and Corp_ID = '"+Globle.curUser.Corp_ID+"'";
					Utility.deletesForData("a_noticeAttach", condition, handler,MSG_WHAT_DeleteNoticeAttachInfo);
				}else{
					dismissPD();
					String data = Utility.getQueryResultData(str_msg);
					Utility.messageBox(NoticeManagerActivity.this, "删除文件失败，"+data);
				}
				
			}
		}
	}
	
	private void deleteAttachInfoReuslt(Message msg){
		if(msg.what == MSG_WHAT_DeleteNoticeAttachInfo){
			String str_msg = msg.obj.toString();
			if(str_msg.equals("timeout")){
				dismissPD();
				Utility.messageBox(NoticeManagerActivity.this, "操作超时，请检查网络后重试。");
			}else{
				if(Utility.isQuerySuccess(str_msg)){
					// The notice row is deleted by its id column, while its attachments were
					// matched by NoticeID.
					String condition = "id='"+list_notice.get(position).id+"'"
										+" and Corp_ID = '"+Globle.curUser.Corp_ID+"'";
					Utility.deletesForData("a_notice", condition, handler,MSG_WHAT_DeleteNotice);
				}else{
					dismissPD();
					String data = Utility.getQueryResultData(str_msg);
					Utility.messageBox(NoticeManagerActivity.this, "删除文件失败，"+data);
				}
				
			}
		}
	}
	
	private void deleteResult(Message msg){
		if(msg.what == MSG_WHAT_DeleteNotice){
			String str_msg = msg.obj.toString();
			if(str_msg.equals("timeout")){
				dismissPD();
				Utility.messageBox(NoticeManagerActivity.this, "操作超时，请检查网络后重试。");
			}else{
				if(Utility.isQuerySuccess(str_msg)){
					// Keeps the dialog open with new text; queryNoticeResult closes it after the
					// reload.
					pd.setMessage("删除成功，正在加载列表...");
					// Reloads the unreleased tab because only "新建" notices offer delete.
					initData("新建");
				}else{
					dismissPD();
					Utility.messageBox(NoticeManagerActivity.this, "删除失败，与服务器交互出现故障");
				}
			}			
		}
	}
	
	/**
	 * Runs on the main thread; each message reaches all ten methods and the one whose what code
	 * matches handles it. Always reports the message as handled.
	 */
	public Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			queryNoticeResult(msg);
			confirmDelete(msg);
			deleteResult(msg);
			dialog1(msg);
			dialog2(msg);
			onMessage_loadNoticeType(msg);
			onMessage_loadFailed(msg);
			getNoticeAttachData(msg);
			deleteAttachResult(msg);
			deleteAttachInfoReuslt(msg);
			return true;
		}
	});
	
	private void parserResp(String data){
		// Both lists are cleared together so their indexes stay paired; list_title is refilled in
		// place, as the adapter was built with this same list object.
		list_title.clear(); list_notice.clear();
		String jsonData_result = Utility.getQueryResultRowsStr(data);
        Type type = new TypeToken<List<Notice>>(){  
        }.getType(); 
        // list_notice is replaced by the parsed list, so references to the old list no longer see
        // the rows shown.
        list_notice  = Globle.gson.fromJson(jsonData_result, type);
        for(int i=0; i<list_notice.size(); i++){
        	Map<String, String> map = new HashMap<String, String>();
        	map.put("Title1","主题："+list_notice.get(i).Topic);
			map.put("Title2","通知类型："+list_notice.get(i).NoticeType);
			String rTime = list_notice.get(i).ReleaseTime;
			// Only a 14-character ReleaseTime is passed through Utility.separateDateString; any
			// other value, null included, is shown as it is.
			if(null != rTime && rTime.length() == 14){
				map.put("Title3","发布时间："+Utility.separateDateString(rTime));
			}else{
				map.put("Title3","发布时间："+rTime);
			}
       	 	list_title.add(map);
        }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Resets to the unreleased tab and reloads after any child screen returns, whatever the
		// request or result code.
		tv_unrelease.setBackgroundResource(R.color.darkkhaki);
		tv_release.setBackgroundResource(R.color.lightblue);
		pd = ProgressDialog.show(NoticeManagerActivity.this, "", "正在加载...");
		initData("新建");
	}
	
	private void dismissPD(){
		if (pd != null){
		    pd.dismiss();
		    // Nulling the field lets later calls skip a second dismiss, since several reply paths
		    // call this.
		    pd=null;
		}
	}
}
