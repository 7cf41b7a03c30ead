/*
 * Lets the user create or edit an outgoing dispatch record, attach local files, and then either
 * save it or pass it on to a flow step. The Intent decides which record is shown: a Dispatch extra
 * fills the form directly, a Node extra loads the record by its document id, and with neither a
 * blank form opens for the current user. Every network call reports back through one Handler,
 * whose callback offers each Message to all result methods, and each method acts only on its own
 * what code. A save therefore runs as a chain: free-space check, insert or update, one attachment
 * upload at a time, then either finishing with a result or updating the flow row and opening
 * ExecFlowActivity. The list list_dispatchAttach and the counters location and index are shared by
 * these steps and must stay in step with the attachment rows in middleLayout.
 */
package com.qualezo.flow;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.activity.BaseActivity;
import com.qualezo.adpter.MaxLengthWatcher;
import com.qualezo.model.Dispatch;
import com.qualezo.model.DispatchAttach;
import com.qualezo.model.Flow;
import com.qualezo.model.vNode;
import com.qualezo.shujucaiji.FileExplorerActivity;
import com.qualezo.tool.FileUtil;
import com.qualezo.tool.Globle;
import com.qualezo.tool.LogUtil;
import com.qualezo.tool.Utility;
import com.qualezo.yidongbangong.DispatchListActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The public d_e_ methods take a View so they can be bound as click handlers, while onClick serves
 * only the attachment rows built at run time.
 */
public class DispatchEditActivity extends BaseActivity implements View.OnClickListener{
	private EditText et_dispatchNo,et_author,et_toUnit,et_topic,et_attachCount
	,et_copy,et_signDate;
	/**
	 * The spinner arrays supply the literal text saved into the Dispatch, and getStringPosition
	 * maps stored text back to an index; the grade listener compares against the second gradeData
	 * entry.
	 */
	private String[] gradeData ={"全公司","本部门"};
	private String[] secretData ={"非密","加密"};
	private String[] urgentData ={"平件","加急"};
	private Spinner sp_grade,sp_secret,sp_urgent;
	
	private Button btn_select;
	private String dispatchId,dispatchNo,departName;
	private ProgressDialog pd;
	/**
	 * What codes for Handler messages; each result method checks exactly one of them, so they must
	 * stay distinct and must also differ from 0, which blockFileUploadResult listens for.
	 */
	private int MSG_WHAT_SelectDate = 1,MSG_WHAT_DeleteDispatchAttach = 2
			,MSG_WHAT_DownloadFile = 3,MSG_WHAT_SubmitDispatchData = 4
			,MSG_WHAT_StartSubmitAttach=5,MSG_WHAT_SubmitAttachInfo =6
			,MSG_WHAT_QueryDispatchAttach = 7, MSG_WHAT_DeleteDispatchAttachInfo = 8
			,MSG_WHAT_GetCorpFreeSpace = 9,MSG_WHAT_ConfirmSubmitData = 10
			,MSG_WHAT_SetResult = 11,MSG_WHAT_SibmitAttach = 12
			,MSG_WHAT_QueryDispatch = 13,MSG_WHAT_UpdateDispatch = 14
			,MSG_WHAT_getDispatchId = 15,MSG_WHAT_QueryFlow=16
			,MSG_WHAT_updateFlow = 17,MSG_WHAT_QueryNode = 18;
	
	private TableLayout middleLayout;
	/**
	 * UAFF is set when an attachment upload fails or times out, so the next save reruns only the
	 * upload loop; onclicFlow records whether the save came from the flow button, which decides
	 * whether success ends in a confirm dialog or a flow update.
	 */
	private boolean UAFF = false,onclicFlow = false;//uploadAttachFailFlag
	/**
	 * location is the attachment row being uploaded and is reset to 0 whenever a run ends or
	 * aborts; index is the row chosen for a server delete or a download, and it is read back when
	 * the reply arrives.
	 */
	private int requestCode,location = 0,index = -1;

	//用于删除动态生成的输入行
	private int btn_delete_id = 99999,Btn_Delete_ID = 100000
			,img_result_id=199999,Img_Result_ID = 200000
			,Btn_DorS_ID = 300000,Btn_Url_Delete_ID = 400000;
	/**
	 * Node passed in by a flow step; when it is non-null the form edits an existing document that
	 * is tied to a flow.
	 */
	private vNode vN;
	private TextView tv_title;
	
	/**
	 * One map per attachment row, with keys Url, Name, Path and Flag. Server files have an empty
	 * Path and local files an empty Url; Flag is 0 when untouched, 1 when uploaded and -1 when
	 * failed.
	 */
	private List<Map<String,String>> list_dispatchAttach = new ArrayList<Map<String,String>>();
	private Button btn_flow;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, otherwise it
		// throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); //无标题栏 
		setContentView(R.layout.activity_dispatchedit);
		initView();
		// initView must run first because loadIntentData writes into the views and spinners that
		// it binds.
		loadIntentData();
	}

	/**
	 * 初始化View,设置监听器
	 */
	private void initView(){
		middleLayout = (TableLayout)findViewById(R.id.dispatchedit_middle);
		
		tv_title = (TextView)findViewById(R.id.dispatchedit_title);
		et_dispatchNo = (EditText)findViewById(R.id.dispatchedit_dispatchNo);
		et_author = (EditText)findViewById(R.id.dispatchedit_author);
		et_topic = (EditText) findViewById(R.id.dispatchedit_topic);
		et_signDate = (EditText) findViewById(R.id.dispatchedit_signDate);
		et_toUnit = (EditText)findViewById(R.id.dispatchedit_toUnit);
		et_attachCount = (EditText)findViewById(R.id.dispatchedit_attachCount);
		et_copy = (EditText)findViewById(R.id.dispatchedit_copy);

		sp_grade = (Spinner)findViewById(R.id.dispatchedit_grade);
		sp_secret = (Spinner)findViewById(R.id.dispatchedit_secret);
		sp_urgent = (Spinner)findViewById(R.id.dispatchedit_urgent);
		btn_flow = (Button)findViewById(R.id.dispatchedit_flow);
		
		btn_select = (Button)findViewById(R.id.dispatchedit_select_dispatch);
		
		//限制et输入字符的长度
		et_topic.addTextChangedListener(new MaxLengthWatcher(DispatchEditActivity.this,200,et_topic));
		et_toUnit.addTextChangedListener(new MaxLengthWatcher(DispatchEditActivity.this,200,et_toUnit));
		et_attachCount.addTextChangedListener(new MaxLengthWatcher(DispatchEditActivity.this,20,et_attachCount));
		et_copy.addTextChangedListener(new MaxLengthWatcher(DispatchEditActivity.this,20,et_copy));
		
		Utility.initSpinner(DispatchEditActivity.this, sp_grade, null, gradeData);
		Utility.initSpinner(DispatchEditActivity.this, sp_secret, null, secretData);
		Utility.initSpinner(DispatchEditActivity.this, sp_urgent, null, urgentData);
		
		// Toggles the department row whenever the grade selection changes, so it appears only for
		// the local-department grade.
		sp_grade.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if(sp_grade.getSelectedItem().toString().equals("本部门")){
					setDepartVisibility(true);
				}else{
					setDepartVisibility(false);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}
	
	/**
	 * 装载界面数据
	 */
	private void loadIntentData(){
		// Defaults to 0, which checkRequestCodeSubmit treats as neither insert nor update.
		requestCode = getIntent().getIntExtra("requestCode", 0);	
		Dispatch d = (Dispatch) getIntent().getSerializableExtra("Dispatch");
		vN = (vNode) getIntent().getSerializableExtra("Node");
		
		if(d!=null){
			setFormData(d);
		}else if(vN!=null){
			
			btn_select.setVisibility(View.VISIBLE);
			btn_flow.setVisibility(View.VISIBLE);
			
			if(vN.termNodeUrlName!=null&&!vN.termNodeUrlName.trim().equals("")){
				tv_title.setText(vN.termNodeUrlName);
			}
			
			dispatchId = vN.documentId;
			pd = ProgressDialog.show(DispatchEditActivity.this, "", "正在加载数据...");
			// Loads the single v_dispatch row for the node's document; queryDispatchResult then
			// fills the form, or falls back to the current user as author.
			String strCondition = "id = '"+dispatchId+"'";
			Utility.querryForData("v_dispatch", strCondition, handler, MSG_WHAT_QueryDispatch);
		}else{
			// New dispatch: only the author and department name are preset, and dispatchId stays
			// null so a save with requestCode 3 inserts.
			et_author.setText(Globle.curUser.User_ID);
			departName = Globle.curUser.DepartName;
		}
	
	}
	
	/**
	 * Copies a Dispatch into the form and keeps its id and number for a later update. It also
	 * starts an a_dispatchAttach query whose reply appends that record's server files to
	 * list_dispatchAttach, so callers must clear the list and rows before switching records.
	 */
	private void setFormData(Dispatch d){
		departName = d.DepartName;
		dispatchId = d.id;
		dispatchNo = d.dispatchNo;
		et_dispatchNo.setText(d.dispatchNo);
		 et_author.setText(d.User_ID);
		 et_topic.setText(d.topic);
		 et_signDate.setText(Utility.separateDate(d.signDate));
		 et_toUnit.setText(d.toUnit);
		 et_attachCount.setText(d.attachCount);
		 et_copy.setText(d.copy);
		 
		 String strCondition = "dispatchId = '"+d.id+"'";
		 Utility.querryForData("a_dispatchAttach", strCondition, handler,
				 MSG_WHAT_QueryDispatchAttach);

		 sp_grade.setSelection(Utility.getStringPosition(d.grade, gradeData));
		 sp_secret.setSelection(Utility.getStringPosition(d.secret, secretData));
		 sp_urgent.setSelection(Utility.getStringPosition(d.urgent, urgentData));	
	}
	
	/**
	 * Looks up the department views on each call and refreshes the field from departName, so a
	 * department name loaded later appears the next time the grade changes.
	 */
	private void setDepartVisibility(boolean flag){
		ImageView line = (ImageView)findViewById(R.id.dispatchedit_depart_line);
		TextView title = (TextView)findViewById(R.id.dispatchedit_depart_title);
		EditText depart = (EditText)findViewById(R.id.dispatchedit_depart);
		
		depart.setText(departName);
		
        if(flag){
        	line.setVisibility(View.VISIBLE);
     		title.setVisibility(View.VISIBLE);
     		depart.setVisibility(View.VISIBLE);
        }else{
        	line.setVisibility(View.GONE);
     		title.setVisibility(View.GONE);
     		depart.setVisibility(View.GONE);
        }
	}
	
	public void d_e_back(View v){
		finish();
	}
	
	//签发日期
	public void d_e_signDate(View v){
		// The chosen date comes back as MSG_WHAT_SelectDate and is formatted into the field by
		// selectDate.
		Utility.selectDate("", DispatchEditActivity.this, handler, MSG_WHAT_SelectDate);
	}
	
	//添加附件
	public void d_e_addAttach(View v){
		// onActivityResult expects 4 as the result code of a picked file.
		Intent intent=new Intent();
		intent.putExtra("requestCode", 4);
		intent.setClass(DispatchEditActivity.this,FileExplorerActivity.class);
		DispatchEditActivity.this.startActivityForResult(intent, 4);
	}
	
	//对相关信息进行处理
	public void d_e_flow(View v){
		LogUtil.e("流程编辑时的文档id",vN.documentId+","+dispatchId+"，文档编码:"+dispatchNo);
		// Set before the shared checks so that getCorpFreeSpace skips the confirm dialog and the
		// later steps end in a flow update.
		onclicFlow = true;
		if(checkInput()){
			queryCorpFreeSpace();
		}
	}
	
	//保存发文
	public void d_e_save(View v){
		// Clearing the flag makes the save end in a confirm dialog and a finish instead of a flow
		// update.
		onclicFlow = false;
		if(checkInput()){
			queryCorpFreeSpace();
		}
	}
	
	//选择发文
	public void d_e_selectDispatch(View v){
		Intent intent=new Intent();
		intent.putExtra("requestCode", 7);
		intent.setClass(DispatchEditActivity.this,DispatchListActivity.class);
		DispatchEditActivity.this.startActivityForResult(intent, 7);
	}
	
	/**
	 * Compares the clicked id with each row's id families. A server delete starts a file delete
	 * whose reply removes the record, a local delete drops the entry and rebuilds every row, and
	 * the view/download button either opens the cached file or starts a block download.
	 */
	@Override
	public void onClick(View v) {
		
		for(int i=0;i<list_dispatchAttach.size();i++){
			if(v.getId() == Btn_Url_Delete_ID+i){
				LogUtil.i(i+"","删除服务器上附件");
				index = i;
				pd = ProgressDialog.show(DispatchEditActivity.this, "", "正在删除...");
				Utility.deleteFile(list_dispatchAttach.get(i).get("Url")
						, Globle.curUser.Corp_ID
						, handler, MSG_WHAT_DeleteDispatchAttach);
			}else if(v.getId() == Btn_Delete_ID+i){
				LogUtil.i(i+"","删除本地未上传附件");
				// Removes as many children as there are attachments, starting at child 21 where
				// the attachment rows sit, so the rebuild below numbers ids from 0 again; the
				// count is the list size, so list and rows must match.
				middleLayout.removeViews(21,list_dispatchAttach.size());
				list_dispatchAttach.remove(i);
				buildDispatchAttachLayout(list_dispatchAttach);
			}else if(v.getId() == Btn_DorS_ID+i){
				Button btn = (Button)findViewById(Btn_DorS_ID+i);
				//查看
				if(btn.getText().toString().equals("查看")){
					String path = FileUtil.getFilePath(DispatchEditActivity.this
							, list_dispatchAttach.get(i).get("Name")
							, list_dispatchAttach.get(i).get("Url"));
					File file = new File(path);
					FileUtil.openFile(DispatchEditActivity.this, file);
				}else if(btn.getText().toString().equals("下载")){
					btn.setText("下载中");
					index = i;
					downloadFile();
				}
			}
		}
	}


	//跳转页面并带有参数流程
	private void intentFlow(vNode vn){
		// Hands the refreshed node to ExecFlowActivity and closes this screen.
		LogUtil.e("跳转界面时的文档编码","" + vN.documentNo);
		Intent intent = new Intent(DispatchEditActivity.this,ExecFlowActivity.class);
		Bundle mBundle = new Bundle();  
		mBundle.putSerializable("Node", vn);
		intent.putExtras(mBundle);
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {
		super.onActivityResult(requestCode,resultCode,data);
		// Branches on resultCode using the numbers the launched screens return: 4 brings a file
		// Uri whose path becomes a new local row, and 7 brings a Dispatch that replaces the whole
		// form.
		if(resultCode == 4){
			String path=data.getData().getPath();
			if(path!=null){
				buildDispatchAttachLayout(path);
			}
		}else if(resultCode == 7){
			// Clears the old record's rows and list before setFormData appends the new record's
			// server files.
			middleLayout.removeViews(21,list_dispatchAttach.size());
			list_dispatchAttach.clear();
			Dispatch d = (Dispatch) data.getSerializableExtra("Dispatch");
			setFormData(d);
		}
	}
	
	/**
	 * 检查提交数据的输入
	 */
	private boolean checkInput(){
		// Checks only topic, sign date, recipient unit and copy count, stops at the first empty
		// one and shows its message; author, attach count and spinners are not checked.
		boolean flag = false;
		 if(et_topic.getText().toString().trim().equals("")){
			 Utility.messageBox(DispatchEditActivity.this, "请填写主题");
		 }else if(et_signDate.getText().toString().trim().equals("")){
			 Utility.messageBox(DispatchEditActivity.this, "请选择签发日期");
		 }else if(et_toUnit.getText().toString().trim().equals("")){
			 Utility.messageBox(DispatchEditActivity.this, "请填写发往单位");
		 }else if(et_copy.getText().toString().trim().equals("")){
			 Utility.messageBox(DispatchEditActivity.this, "请填写份数");
		 }else{
			 flag = true;
		 }
		 return flag;
	}

	/**
	 * 检查后台是否能接受信息,用于提交相关数据
	 */
	private void queryCorpFreeSpace(){
		Utility.checkLoadStatus(DispatchEditActivity.this);
		// The reply goes to getCorpFreeSpace, which compares the company's free space with the
		// files still to upload before anything is written.
		Utility.getCorpFreeSpace(Globle.curUser.Corp_ID, handler, MSG_WHAT_GetCorpFreeSpace);
	}
	
	/**
	 * 获得空余空间
	 */
	private void getCorpFreeSpace(Message msg){
		if(msg.what == MSG_WHAT_GetCorpFreeSpace){
			String resp = msg.obj.toString();
			if (resp.equals("timeout")) {
				Utility.messageBox(DispatchEditActivity.this, "操作超时，请检查网络后重试。");
			}
			else if(Utility.isQuerySuccess(resp)){
				String data = Utility.getQueryResultData(resp);
				// Both values are in megabytes. For example, 1.8 free against local files of 1.5
				// and 0.5 gives -0.2, so the size message is shown and nothing is saved.
				double freeSpaceSize = Double.parseDouble(data);
				
				// A plain save asks for confirmation first, while a flow save submits at once.
				if((freeSpaceSize-getAttachSize())>=0&&onclicFlow==false){
					Utility.confirmMessageBox(DispatchEditActivity.this, "您确定要提交发文信息吗？", handler, MSG_WHAT_ConfirmSubmitData);
				}else if((freeSpaceSize-getAttachSize())>=0&&onclicFlow){
					checkRequestCodeSubmit();
				}else{
					Utility.messageBox(DispatchEditActivity.this, "附件共占空间"+getAttachSize()+"M，企业剩余空间"+freeSpaceSize+"M");
				}	
			}else{
				Utility.messageBox(DispatchEditActivity.this, "提交失败，您的企业尚未分配空间");
			}
		}
	}
	
	
	
	/**
	 * 得到上传附件总体积(M)
	 */
	private double getAttachSize(){
		// Sums only rows with a local Path, dividing bytes by 1024*1024; server files and already
		// uploaded rows have an empty Path and add nothing.
		double totalSize = 0;
		for(int i=0;i<list_dispatchAttach.size();i++){
			//数据库不用再保存存在的附件
			if(list_dispatchAttach.get(i).get("Path").equals("")){
				totalSize += 0;
			}else{
				File file = new File(list_dispatchAttach.get(i).get("Path"));
				double fileSize = file.length()/(1024.0*1024);
				totalSize += fileSize;
			}
		}
		return totalSize;
	}
	
	/**
	 * 确认提交
	 */
	private void confirmSubmit(Message msg){
		// The confirm dialog reports the user's answer as text, and only Ok continues.
		if (msg.what == MSG_WHAT_ConfirmSubmitData
				&& msg.obj.toString().equals("Ok")) {
			checkRequestCodeSubmit();
		}
	}
	
	/**
	 * 判断action
	 */
	private void checkRequestCodeSubmit(){
		//上传失败的文件重新上传
		if(UAFF){
			// A previous run saved the record but failed an upload, so only the loop reruns from
			// location 0; rows with Flag 1 have an empty Path and are skipped.
			pd = getProgressDialog("准备提交...");
			handler.sendEmptyMessage(MSG_WHAT_StartSubmitAttach);
		}else if(requestCode==3&&dispatchId!=null&&!dispatchId.equals("-1")){
			updateDispatch();
		}else if(requestCode==3&&(dispatchId==null||dispatchId.equals("-1"))){
			submitDispatch();
		}else if(requestCode==2){
			submitDispatch();
		}
	}
	
	/**
	 * 获取界面表单数据
	 */
	private Dispatch getData(){	
		// Builds a fresh Dispatch from the form without id or dispatchNo: updateDispatch adds
		// them, and an insert leaves them to the server. Free-text fields pass through
		// ReplaceString and the date through combineDateString.
		Utility.checkLoadStatus(DispatchEditActivity.this);
		Dispatch d = new Dispatch();
		d.urgent = sp_urgent.getSelectedItem().toString();
		d.secret = sp_secret.getSelectedItem().toString();
		d.author = Globle.curUser.id;
		d.topic = Utility.ReplaceString(et_topic.getText().toString().trim());
		d.toUnit = Utility.ReplaceString(et_toUnit.getText().toString().trim());
		d.attachCount = Utility.ReplaceString(et_attachCount.getText().toString().trim());
		d.copy = Utility.ReplaceString(et_copy.getText().toString().trim());
		d.grade = sp_grade.getSelectedItem().toString();
		d.signDate = Utility.combineDateString(et_signDate.getText().toString());
		d.Corp_ID = Globle.curUser.Corp_ID;
		
		
		return d;
	}
	
	/**
	 * 提交发文信息
	 */
	public void submitDispatch(){
		pd = ProgressDialog.show(DispatchEditActivity.this, "", "正在提交...");
		Dispatch d = getData();
		String strData = Globle.gson.toJson(d);
		// The reply carries the new dispatch number, which submitDispatchDataResult uses to look
		// up the id.
		Utility.createIdInsertForData("a_dispatch", strData, handler, MSG_WHAT_SubmitDispatchData);
	}
	
	/**
	 * 修改发文信息
	 */
	public void updateDispatch(){
		pd = ProgressDialog.show(DispatchEditActivity.this, "", "正在提交...");
		Dispatch d = getData();
		// Keeps the loaded id and number so the update targets the same row.
		d.id = dispatchId;
		d.dispatchNo = dispatchNo;
		String strData = Globle.gson.toJson(d);
		Utility.updateForData("a_dispatch", strData, handler, MSG_WHAT_UpdateDispatch);
	}
	
	/**
	 * 处理服务器获取相关信息请求
	 */
	private Handler handler=new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			selectDate(msg);
			getCorpFreeSpace(msg);
			confirmSubmit(msg);
			submitDispatchDataResult(msg);
			startSubmitAttach(msg);
			uploadFileResult(msg);
			submitAttachInfoResult(msg);
			queryDispatchResult(msg);
			getDispatchIdResult(msg);
			queryDispatchAttachResult(msg);
			deleteAttachResult(msg);
			deleteFileAttachInfoResult(msg);
			updateDispatchResult(msg);
			queryNodeResult(msg);
			queryFLowResult(msg);
			updateFlowResult(msg);
			blockFileUploadResult(msg);
			receiveFile(msg);
			setResult(msg);
			return true;
		}
	});
	
	/**
	 * 提交发文信息结果
	 */
	private void submitDispatchDataResult(Message msg){
		if (msg.what == MSG_WHAT_SubmitDispatchData) {
			String resp = msg.obj.toString();
			LogUtil.e("提交发文信息结果", resp);
			if (resp.equals("timeout")) {
				dismissPD(pd);
				Utility.messageBox(DispatchEditActivity.this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(resp)) {
				// The insert returns the dispatch number rather than the id, so the row is fetched
				// by number within the current company to learn the id that the attachment rows
				// must reference.
				String dispatchNo = Utility.getQueryResultData(resp);
				Utility.querryForData("a_dispatch","dispatchNo = '"+dispatchNo+"' and Corp_ID = '"+Globle.curUser.Corp_ID+"'",
						handler, MSG_WHAT_getDispatchId);
			} else {
				dismissPD(pd);
				Utility.messageBox(DispatchEditActivity.this, "提交失败，与服务器交互出现故障");
			}
		}
	}
	
	/**
	 * 获取刚提交的发文信息id
	 */
	private void getDispatchIdResult(Message msg){
		if (msg.what == MSG_WHAT_getDispatchId) {
			dismissPD(pd);
			String resp = msg.obj.toString();
			LogUtil.e("获得刚提交的发文信息的id", resp);
			if (resp.equals("timeout")) {
				Utility.messageBox(DispatchEditActivity.this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(resp)) {
				List<Dispatch> list = Globle.gson.fromJson(Utility.getQueryResultRowsStr(resp),
						new TypeToken<List<Dispatch>>(){}.getType());
				// Exactly one match is required; zero or several rows leave the attachments unsent
				// and only show a message.
				if(list.size()==1){
					dispatchId = list.get(0).id;
					dispatchNo = list.get(0).dispatchNo;
					// With attachments the upload loop starts at location; otherwise the save is
					// done, and a plain save confirms then finishes while a flow save goes
					// straight to the flow update.
					if (list_dispatchAttach.size() > 0) {
						pd = getProgressDialog("上传附件...");
						handler.sendEmptyMessage(MSG_WHAT_StartSubmitAttach);
					} else if(onclicFlow==false){
						Utility.confirmMessageBox2(DispatchEditActivity.this, "提交发文信息成功",handler,MSG_WHAT_SetResult);
					}else if(onclicFlow){
						handler.sendEmptyMessage(MSG_WHAT_SetResult);
					}
				}else{
					Utility.messageBox(DispatchEditActivity.this, "未保存附件");
				}
			} else {
				dismissPD(pd);
				Utility.messageBox(DispatchEditActivity.this, "提交失败，与服务器交互出现故障");
			}
		}
	}
	
	/**
	 * 查询发文信息结果
	 */
	private void queryDispatchResult(Message msg) {
		if(msg.what == MSG_WHAT_QueryDispatch){
			String resp = msg.obj.toString();
			LogUtil.e("获得发文信息",resp);
			dismissPD(pd);
			if(!resp.equals("timeout")){
				if(Utility.isQuerySuccess(resp)){
					List<Dispatch> list = Globle.gson.fromJson(Utility.getQueryResultRowsStr(resp),
							new TypeToken<List<Dispatch>>() {}.getType());
					// Anything other than a single row leaves a blank form with the current user
					// as author.
					if(list!=null&&list.size()==1){
						setFormData(list.get(0));
					}else{
						et_author.setText(Globle.curUser.User_ID);
					}
				}else{
					Utility.messageBox(DispatchEditActivity.this,"提交失败，与服务器交互出现故障");
				}	
			}else{
				Utility.messageBox(DispatchEditActivity.this,"操作超时，请检查网络后重试。");
			}
		}
	}
	
	/**
	 * 修改发文结果
	 */
	private void updateDispatchResult(Message msg){
		if(msg.what==MSG_WHAT_UpdateDispatch){
			dismissPD(pd);
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.messageBox(DispatchEditActivity.this,
						"操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(str_msg)) {
				
				// Same continuation as after an insert, since the id is already known.
				if (list_dispatchAttach.size() > 0) {
					pd = getProgressDialog("上传附件...");
					handler.sendEmptyMessage(MSG_WHAT_StartSubmitAttach);
				} else if(onclicFlow==false){
					Utility.confirmMessageBox2(DispatchEditActivity.this, "提交发文信息成功",handler,MSG_WHAT_SetResult);
				}else if(onclicFlow){
					handler.sendEmptyMessage(MSG_WHAT_SetResult);
				}
			} else {
				Utility.messageBox(DispatchEditActivity.this, "与服务器交互出现故障");
			}
		}
	}
	
	/**
	 * 开始选择上传附件
	 */
	private void startSubmitAttach(Message msg){
		if(msg.what==MSG_WHAT_StartSubmitAttach){
			//没有本地路径的附件无需上传
			if(list_dispatchAttach.get(location).get("Path").equals("")){
				doCycleUploadFileAndCheckStatus();
			}else{
				LogUtil.e("","********上传附件****************");
				// pd must already be showing, since both senders of the start message create it
				// with getProgressDialog first.
				pd.setTitle("正在上传第"+ (location+1) +"个附件...");
				Utility.checkLoadStatus(DispatchEditActivity.this);
				String end = FileUtil.getPathEnd(list_dispatchAttach.get(location).get("Path"));
				// Uploads the file in chunks under a name made from dispatch plus the file's
				// extension; the reply comes back as MSG_WHAT_SibmitAttach.
				FileUtil.cutFileUpload("文档"
						, list_dispatchAttach.get(location).get("Path")
						, "dispatch"+end
						, handler, MSG_WHAT_SibmitAttach);
			}
			
		}
	}
	
	/**
	 * 分块上传结果的处理
	 */
	private void blockFileUploadResult(Message msg) {
		// Acts on what 0, which no MSG_WHAT constant uses. A success reply names the stored part,
		// from which the progress bar is set, and the next block is sent with
		// MSG_WHAT_SibmitAttach as its reply code.
		if(msg.what==0){
			LogUtil.e("文件块上传返回",msg.obj.toString()+"*******************");
			
			String resp = msg.obj.toString();
			if(resp.equals("timeout")){
				dismissPD(pd);
				UAFF = true;
				// Resetting location and setting UAFF makes the next save rerun the loop from the
				// first row.
				location = 0;
				Utility.messageBox(DispatchEditActivity.this,"操作超时，请检查网络后重试。");
			}else if(Utility.isQuerySuccess(resp)){
				//上传成功
				String fileName = Utility.getQueryResultData(resp);
				String filePath = list_dispatchAttach.get(location).get("Path");
				int progress = FileUtil.getUploadProgress(fileName,filePath);
				pd.setProgress(progress);
				FileUtil.blockFileUpload("文档", filePath
						, fileName, handler, MSG_WHAT_SibmitAttach);
			}else{
				// Failures are passed to submitAttachInfoResult as an error reply, so the row is
				// marked failed and the loop moves on instead of stopping.
				Message errMsg = new Message();
				errMsg.what = MSG_WHAT_SubmitAttachInfo;
				errMsg.obj = "{'Err':'true','Data':'文件上传失败'}";
				handler.sendMessage(errMsg);
			}
		}
	}
	
	/**
	 * 上传附件结果
	 */
	private void uploadFileResult(Message msg){
		if(msg.what==MSG_WHAT_SibmitAttach){
			LogUtil.e("上传附件结果",msg.obj.toString()+"");
			String resp = msg.obj.toString();
			if(msg.obj.toString().equals("timeout")){
				dismissPD(pd);
				UAFF = true;
				location = 0;
				Utility.messageBox(DispatchEditActivity.this,"操作超时，请检查网络后重试。");
			}else if(Utility.isQuerySuccess(resp)){
				//上传成功
				String link = Utility.getQueryResultData(resp);
				DispatchAttach da = new DispatchAttach();
				da.dispatchId = dispatchId;
				da.fileName = FileUtil.getFileName(list_dispatchAttach.get(location).get("Path")); 
				da.serverFileName = link;
				String strData = Globle.gson.toJson(da);
				Utility.insertForData("a_dispatchAttach", strData, handler, MSG_WHAT_SubmitAttachInfo);
			}else{
				Message errMsg = new Message();
				errMsg.what = MSG_WHAT_SubmitAttachInfo;
				errMsg.obj = "{'Err':'true','Data':'文件上传失败'}";
				handler.sendMessage(errMsg);
			}
		}
	}
	
	/**
	 * 提交附件信息结果
	 */
	private void submitAttachInfoResult(Message msg){
		if(msg.what == MSG_WHAT_SubmitAttachInfo){
			String resp = msg.obj.toString();
			LogUtil.e("上传附件信息返回",resp+"");
			if (resp.equals("timeout")) {
				dismissPD(pd);
				Utility.messageBox(DispatchEditActivity.this, "操作超时，请检查网络后重试。");
			}else{
				if (Utility.isQuerySuccess(resp)) {
					// Status icon ids are Img_Result_ID plus position, so location selects the
					// current row's icon.
					ImageView iv = (ImageView) findViewById(Img_Result_ID + location);
					iv.setBackgroundResource(R.drawable.success);		
					// The uploaded entry is replaced by one with an empty Path and Flag 1, so a
					// retry and getAttachSize both skip it.
					Map<String, String> map = new HashMap<String, String>();
					map.put("Url", "");
					map.put("Name", "");
					map.put("Path", "");
					map.put("Flag", "1");
					list_dispatchAttach.set(location, map);
					
					doCycleUploadFileAndCheckStatus();
				} else {
					ImageView iv = (ImageView) findViewById(Img_Result_ID + location);
					iv.setBackgroundResource(R.drawable.fail);
					
					// A failed entry keeps its Path and gets Flag -1, so a retry uploads it again
					// and getUploadAttachStatus reports failure.
					Map<String, String> map = new HashMap<String, String>();
					map.put("Url", "");
					map.put("Name", "");
					map.put("Path", list_dispatchAttach.get(location).get("Path"));
					map.put("Flag", "-1");
					list_dispatchAttach.set(location, map);
					
					doCycleUploadFileAndCheckStatus();
				}		
			}
		}
	}
	
	/**
	 * 上传循环和上传成功判断
	 */
	private void doCycleUploadFileAndCheckStatus(){
		// Moves to the next row. With three rows, location 2 becomes 3, which is past size-1, so
		// the run ends and the flags decide the outcome.
		location++;
		if (location <= list_dispatchAttach.size() - 1) {
			handler.sendEmptyMessage(MSG_WHAT_StartSubmitAttach);
		} else {
			// With no failures, UAFF is cleared and the save continues as after a record write;
			// any -1 flag stops here with UAFF set, so the next save retries only the uploads.
			if (getUploadAttachStatus()) {
				UAFF = false;
				if(onclicFlow){
					handler.sendEmptyMessage(MSG_WHAT_SetResult);
				}else{
					dismissPD(pd);
					Utility.confirmMessageBox2(DispatchEditActivity.this, "提交发文信息成功", handler,MSG_WHAT_SetResult);
				}
			} else {
				dismissPD(pd);
				UAFF = true;
				location = 0;
				Utility.messageBox(DispatchEditActivity.this,
						"有发文附件提交失败，请检查网络后再次提交！");
			}
		}
	}
	
	/**
	 * 得到发文附件上传状态
	 */
	private boolean getUploadAttachStatus(){
		// Returns false if any entry has Flag -1; an empty list gives true.
		boolean status = true;
		for(int i=0;i<list_dispatchAttach.size();i++){
			if(list_dispatchAttach.get(i).get("Flag").equals("-1")){
				status = false;
			}
		}
		
		return status; 
	}

	/**
	 * 删除服务器上附件
	 */
	private void deleteAttachResult(Message msg){
		// Any reply other than timeout, success or not, goes on to delete the a_dispatchAttach row
		// whose serverFileName matches the file at index.
		if(msg.what == MSG_WHAT_DeleteDispatchAttach){
			if (msg.obj.toString().equals("timeout")) {
				dismissPD(pd);
				Utility.messageBox(DispatchEditActivity.this, "操作超时，请检查网络后重试。");
			} else {
				String condition = "serverFileName ='"
						+ list_dispatchAttach
								.get(index).get("Url") + "'";

				Utility.deletesForData("a_dispatchAttach",
						condition, handler,
						MSG_WHAT_DeleteDispatchAttachInfo);
			}
		}
	}

	/**
	 * 删除服务器上附件后删除相关附件信息
	 */
	private void deleteFileAttachInfoResult(Message msg){
		if (msg.what == MSG_WHAT_DeleteDispatchAttachInfo) {
			String str_msg = msg.obj.toString();
			dismissPD(pd);
			if (str_msg.equals("timeout")) {
				Utility.messageBox(DispatchEditActivity.this,
						"操作超时，请检查网络后重试。");
			} else {
				if (Utility.isQuerySuccess(str_msg)) {
					// The entry is removed only once the record row is gone, and the rebuild
					// shifts the remaining ids down to match the list.
					middleLayout.removeViews(21,list_dispatchAttach.size());
					list_dispatchAttach.remove(index);
					buildDispatchAttachLayout(list_dispatchAttach);
				} else {
					Utility.messageBox(DispatchEditActivity.this, "删除失败,与服务器交互出现故障");
				}

			}
		}
	}
	
	/**
	 * 构建发文附件布局
	 */
	private void buildDispatchAttachLayout(String path){
		// Adds one local file with Flag 0 and an empty Url, then appends a single row without
		// rebuilding the others; only its delete button and status icon get ids, offset by the new
		// list size.
		Map<String,String> map = new HashMap<String,String>();
		map.put("Url", "");
		map.put("Name", "");
		map.put("Path", path);
		map.put("Flag", "0");
		list_dispatchAttach.add(map);
		
		// The count field always follows the list size and overwrites whatever the user typed
		// there.
		et_attachCount.setText(list_dispatchAttach.size()+"");

		TableRow.LayoutParams params = new TableRow.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		params.span = 3;
		TableRow row = new TableRow(DispatchEditActivity.this);
		View view = LayoutInflater.from(DispatchEditActivity.this).inflate(R.layout.layout_fileattach_add_item, null);
		
		TextView tv_filePath = (TextView)view.findViewById(R.id.uploadfile_item_tv_filepath);
		
		Button btn_delete = (Button)view.findViewById(R.id.uploadfile_item_btn_delete);
		btn_delete.setId(btn_delete_id+list_dispatchAttach.size());
		
		ImageView iv_result = (ImageView)view.findViewById(R.id.uploadfile_item_result);
		iv_result.setId(img_result_id+list_dispatchAttach.size());
		
		tv_filePath.setText(path);
		row.addView(view,params);
		middleLayout.addView(row);
		
		btn_delete.setOnClickListener(DispatchEditActivity.this);
	}

	/**
	 * 构建发文附件集合布局
	 */
	private void buildDispatchAttachLayout(List<Map<String,String>> list){
		
		// Rebuilds every row from the list and numbers ids by position. In edit mode (requestCode
		// 3) a named server file gets the view/download button, a server-delete id and its name as
		// hint, and shows 查看 when its cached copy exists; every other row gets a local-delete id
		// and shows its path.
		et_attachCount.setText(list.size()+"");
		
		TableRow.LayoutParams params = new TableRow.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		params.span = 3;
		for (int i=0;i<list.size();i++) {
			TableRow row = new TableRow(DispatchEditActivity.this);
			View view = LayoutInflater.from(DispatchEditActivity.this).inflate(R.layout.layout_fileattach_add_item, null);
			row.addView(view,params);
			middleLayout.addView(row);
			TextView tv_filePath = (TextView)view.findViewById(R.id.uploadfile_item_tv_filepath);

			Button btn_delete = (Button)view.findViewById(R.id.uploadfile_item_btn_delete);
			
			Button btn_DorS = (Button)view.findViewById(R.id.uploadfile_item_btn_downOrsee);
			btn_DorS.setId(Btn_DorS_ID+i);
			
			ImageView iv_result = (ImageView)view.findViewById(R.id.uploadfile_item_result);
			iv_result.setId(Img_Result_ID+i);
			if(requestCode ==3&&!list.get(i).get("Name").trim().equals("")){
				btn_DorS.setVisibility(View.VISIBLE);
				tv_filePath.setHint(list.get(i).get("Name"));
				btn_delete.setId(Btn_Url_Delete_ID+i);	
				File file = new File(FileUtil.getFilePath(DispatchEditActivity.this, list.get(i).get("Name"), list.get(i).get("Url")));
				if(file.exists()){
					btn_DorS.setText("查看");
				}
			}else{
				btn_delete.setId(Btn_Delete_ID+i);	
				tv_filePath.setText(list.get(i).get("Path"));
			}
			// Restoring the icon from Flag keeps showing which files failed when rows are rebuilt
			// after a failed run.
			if(list.get(i).get("Flag").equals("1")){
				iv_result.setBackgroundResource(R.drawable.success);	
			}else if(list.get(i).get("Flag").equals("-1")){
				iv_result.setBackgroundResource(R.drawable.fail);
			}
						
			btn_delete.setOnClickListener(DispatchEditActivity.this);
			btn_DorS.setOnClickListener(DispatchEditActivity.this);
		}
	}
				
	/**
	 * 选择日期
	 * @param msg
	 */
	private void selectDate(Message msg){
		if(msg.what==MSG_WHAT_SelectDate){
			String str_selectedDate =   msg.obj.toString();
			// The field holds the separated form of the date, and getData recombines it before
			// saving.
			et_signDate.setText(Utility.separateDate(str_selectedDate));
		}
	}


	
	/**
	 * 查询发文附件集合
	 */
	private void queryDispatchAttachResult(Message msg) {
		if(msg.what == MSG_WHAT_QueryDispatchAttach){
			dismissPD(pd);
			String resp = msg.obj.toString();
			if (resp.equals("timeout")) {
				// Both the timeout and the failure dialogs report to MSG_WHAT_SetResult, so
				// acknowledging them runs the same exit step as a completed save.
				Utility.confirmMessageBox2(DispatchEditActivity.this, "操作超时，请检查网络后重试。",
						handler, MSG_WHAT_SetResult);
			}else{
				if (Utility.isQuerySuccess(resp)) {
					List<DispatchAttach> list_fa = Globle.gson.fromJson(Utility.getQueryResultRowsStr(resp),
							new TypeToken<List<DispatchAttach>>() {
							}.getType());
					// Server files are appended with an empty Path and Flag 0, so uploads skip
					// them and getAttachSize ignores them.
					for (int i = 0; i < list_fa.size(); i++) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("Url", list_fa.get(i).serverFileName);
						map.put("Name", list_fa.get(i).fileName);
						map.put("Path", "");
						map.put("Flag", "0");
						list_dispatchAttach.add(map);
					}
					buildDispatchAttachLayout(list_dispatchAttach);
				} else {
					Utility.confirmMessageBox2(DispatchEditActivity.this, "加载失败，与服务器交互故障", handler, MSG_WHAT_SetResult);
				}
			}
		}
	}
	/**
	 * 下载文件
	 */
	private void downloadFile(){
		// A download needs a server Url, which local rows do not have.
		if(list_dispatchAttach.get(index).get("Url") != null&&!list_dispatchAttach.get(index).get("Url").equals("")){
			pd = getProgressDialog("正在下载...");

			// Starts at block 0 with a block size of 204800 bytes; receiveFile requests each
			// following block.
			Utility.downLoadFileByBlock(list_dispatchAttach
					.get(index).get("Url"), "文档", Globle.curUser.Corp_ID,
					0, 204800, handler, MSG_WHAT_DownloadFile);
		}else{
			Utility.messageBox(DispatchEditActivity.this, "附件下载路径为空");
		}
	}

	/**
	 * 处理接收文件
	 */
	private void receiveFile(Message msg) {
		if(msg.what == MSG_WHAT_DownloadFile){
			String resp = msg.obj.toString();
			String data = Utility.getQueryResultData(resp);
			if(resp.equals("timeout")){
				dismissPD(pd);
				((Button)findViewById(Btn_DorS_ID + index)).setText("下载");
				// A partial file left at the cache path would make the row show 查看 on the next
				// rebuild, so it is deleted.
				new File(FileUtil.getFilePath(DispatchEditActivity.this, list_dispatchAttach.get(index).get("Name"), list_dispatchAttach.get(index).get("Url"))).delete();
				Utility.messageBox(DispatchEditActivity.this,"操作超时，请检查网络后重试。");
			}else{
				Button btn = (Button)findViewById(Btn_DorS_ID + index);
				if(Utility.isQuerySuccess(resp)){
					//接收成功
					String path = FileUtil.getFilePath(DispatchEditActivity.this
							, list_dispatchAttach.get(index).get("Name")
							, list_dispatchAttach.get(index).get("Url"));
					// Each block is appended to the cache file in the order it arrives.
					FileUtil.CombFileBlock(path,data);
					
					int totalBlock = Integer.parseInt(Utility.getDownloadFileTotalBlock(resp));
					int blockNum = Integer.parseInt(Utility.getDownloadFileBlockNum(resp));
					int progress = FileUtil.getDownloadProgress(totalBlock,blockNum);
					pd.setProgress(progress);
					
					// Blocks are numbered from 0. With totalBlock 3, the replies for blocks 0 and
					// 1 request the next block, and block 2 equals totalBlock-1, which ends the
					// download and switches the button to 查看.
					if((totalBlock-1)>blockNum){
						Utility.downLoadFileByBlock(list_dispatchAttach
								.get(index).get("Url"), "文档", Globle.curUser.Corp_ID,
								blockNum+1, 204800, handler, MSG_WHAT_DownloadFile);
					}else if((totalBlock-1)==blockNum){
						dismissPD(pd);
						btn.setText("查看");
					}
				}else{dismissPD(pd);
					btn.setText("下载");
					// The partial file is removed here too, for the same reason as on timeout.
					new File(FileUtil.getFilePath(DispatchEditActivity.this, list_dispatchAttach.get(index).get("Name"), list_dispatchAttach.get(index).get("Url"))).delete();
					if(data.equals("文件内容为空.")){
						Utility.messageBox(DispatchEditActivity.this, "下载失败，文件内容为空.");
					}else if(data.equals("文件不存在.")){
						Utility.messageBox(DispatchEditActivity.this, "下载失败，文件不存在");
					}else{
						Utility.messageBox(DispatchEditActivity.this, "下载失败,与服务器交互出现故障");
					}
					
				}
			}	
		}
	}
	
	/**
	 * 获得流程数据结果
	 */
	private void queryFLowResult(Message msg) {
		if(msg.what==MSG_WHAT_QueryFlow){
			String str_msg = msg.obj.toString();
			dismissPD(pd);
			if (str_msg.equals("timeout")) {
				Utility.messageBox(DispatchEditActivity.this,"操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(str_msg)) {
				List<Flow> list = Globle.gson.fromJson(Utility.getQueryResultRowsStr(str_msg),
						new TypeToken<List<Flow>>(){}.getType());
				// Writes the saved dispatch's id and number into the first a_flow row found; an
				// empty result ends the chain without leaving the screen.
				if(list.size()>0){
					Flow f = list.get(0);
					f.documentId = dispatchId;
					f.documentNo = dispatchNo;
					String strData = Globle.gson.toJson(f);
					Utility.updateForData("a_flow", strData, handler, MSG_WHAT_updateFlow);
				}
			} else {
				Utility.messageBox(DispatchEditActivity.this, "获得流程数据失败,与服务器交互出现故障");
			}
		}
	}
	
	/**
	 * 更新流程结果
	 */
	private void updateFlowResult(Message msg){
		if(msg.what==MSG_WHAT_updateFlow){
			String str_msg = msg.obj.toString();
			dismissPD(pd);
			if(str_msg.equals("timeout")){
				Utility.messageBox(DispatchEditActivity.this,"操作超时，请检查网络后重试。");
			}else if(Utility.isQuerySuccess(str_msg)){
				// Re-reads the node so that ExecFlowActivity receives one carrying the updated
				// document fields.
				Utility.querryForData("v_node","id = '"+vN.id+"'", handler, MSG_WHAT_QueryNode);
			}else{
				Utility.messageBox(DispatchEditActivity.this, "更新流程数据失败,与服务器交互出现故障");
			}
		}
	}
	
	/**
	 * 更新后获得node数据
	 */
	private void queryNodeResult(Message msg){
		if(msg.what==MSG_WHAT_QueryNode){
			String str_msg = msg.obj.toString();
			dismissPD(pd);
			if(str_msg.equals("timeout")){
				Utility.messageBox(DispatchEditActivity.this,"操作超时，请检查网络后重试。");
			}else if(Utility.isQuerySuccess(str_msg)){
				List<vNode> list = Globle.gson.fromJson(Utility.getQueryResultRowsStr(str_msg),
						new TypeToken<List<vNode>>(){}.getType());
				if(list.size()>0){
					intentFlow(list.get(0));
				}
			}else{
				Utility.messageBox(DispatchEditActivity.this, "更新流程数据失败,与服务器交互出现故障");
			}
		}
	}


	/**
	 * 跳回列表
	 */
	private void setResult(Message msg) {
		// Final step of every save. Without a Node the screen returns requestCode as its result
		// code and closes; with a Node only a flow save goes on to load the flow row, and a plain
		// save stays on screen.
		if (msg.what==MSG_WHAT_SetResult) {
			location = 0;
			if(vN==null){
				setResult(requestCode);
				finish();
			}else if(onclicFlow){
				pd.setMessage("正在更新流程文档id...");
				// The flow row is found by the node's flowId, and its reply goes to
				// queryFLowResult.
				Utility.querryForData("a_flow", "id = '"+vN.flowId+"'", handler, MSG_WHAT_QueryFlow);
			}	
		}
	}
}
