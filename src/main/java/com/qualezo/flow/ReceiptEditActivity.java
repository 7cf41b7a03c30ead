/*
 * Edits a received-document record and its file attachments, saves both to a remote data service,
 * and can then hand the saved record to a workflow step. Every Utility and FileUtil network call
 * reports back through one Handler, tagged with a MSG_WHAT code. Each result method reacts only to
 * its own code and starts the next call, so a save runs as a chain: free-space check, optional
 * confirmation, insert or update, one-by-one attachment uploads, then either closing or the flow
 * update chain. Shared fields carry state between the steps: list_receiptAttach mirrors the
 * attachment rows in middleLayout, location and index point into it, and UAFF and onclicFlow
 * decide where the chain resumes or ends.
 */
package com.qualezo.flow;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.activity.BaseActivity;
import com.qualezo.adpter.MaxLengthWatcher;
import com.qualezo.model.Flow;
import com.qualezo.model.Receipt;
import com.qualezo.model.ReceiptAttach;
import com.qualezo.model.vNode;
import com.qualezo.shujucaiji.FileExplorerActivity;
import com.qualezo.tool.FileUtil;
import com.qualezo.tool.Globle;
import com.qualezo.tool.LogUtil;
import com.qualezo.tool.Utility;
import com.qualezo.yidongbangong.ReceiptListActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 收文信息
 */
public class ReceiptEditActivity extends BaseActivity implements View.OnClickListener{
	
	private Button btn_back ;
	private TextView tv_title;
	/**收文编号*/
	private EditText et_receiptNo;
	/**收文日期*/
	private EditText et_receiptDate;
	/**主题*/
	private EditText et_topic;
	/**来文单位*/
	private EditText et_fromUnit;
	/**来文编号*/
	private EditText et_fromNo;
	/**收文人*/
	private EditText et_receiptor;
	/**
	 * Tapping it opens a file picker; the chosen path comes back through onActivityResult with
	 * result code 4.
	 */
	private TextView tv_attachAdd;
	/**文件类型*/
	private EditText et_fileType;
	
	private Button btn_save;
	private Button btn_cancel;
	private Button btn_flow;
	private Button btn_select;
	/**
	 * The attachment rows are appended after the first 15 children of this table, so every rebuild
	 * first calls removeViews(15, list_receiptAttach.size()).
	 */
	private TableLayout middleLayout;

	/**
	 * Codes that tag each asynchronous result. They must stay distinct and must not be 0, because
	 * blockFileUploadResult reacts to what == 0.
	 */
	private int MSG_WHAT_SelectDate = 1;
	private int MSG_WHAT_DeleteReceiptAttach = 2;
	private int MSG_WHAT_DownloadFile = 3;
	private int MSG_WHAT_SubmitReceiptData = 4;
	private int MSG_WHAT_StartSubmitAttach = 5;
	private int MSG_WHAT_SubmitAttachInfo = 6;
	private int MSG_WHAT_QueryReceiptAttach = 7;
	private int MSG_WHAT_DeleteReceiptAttachInfo = 8;
	private int MSG_WHAT_GetCorpFreeSpace = 9;
	private int MSG_WHAT_ConfirmSubmitData = 10;
	private int MSG_WHAT_SetResult = 11;
	private int MSG_WHAT_SibmitAttach = 12;
	private int MSG_WHAT_QueryReceipt = 13;
	private int MSG_WHAT_UpdateReceipt = 14;
	private int MSG_WHAT_getReceiptId=15;
	private int MSG_WHAT_QueryFlow = 16;
	private int MSG_WHAT_updateFlow = 17;
	private int MSG_WHAT_QueryNode = 18;
	

	/**
	 * A single progress dialog shared by all steps; each step replaces it and closes it through
	 * dismissPD.
	 */
	private ProgressDialog pd;
	
	/**
	 * Base IDs for the views in attachment rows. The single-row builder adds the list size after
	 * it appends the entry, so the first new row gets 99999 + 1 = 100000 for its delete button and
	 * 199999 + 1 = 200000 for its result icon. These are the same IDs the list builder gives row 0
	 * through Btn_Delete_ID and Img_Result_ID.
	 */
	private int btn_delete_id = 99999;
	private int Btn_Delete_ID = 100000;
	private int img_result_id = 199999;
	private int Img_Result_ID = 200000;
	private int Btn_DorS_ID = 300000;
	private int Btn_Url_Delete_ID = 400000;
	
	/**
	 * Read from the intent, with 0 as the default. checkRequestCodeSubmit treats 2 as add, and 3
	 * as edit or add depending on receiptId; setResult also returns this value to the caller.
	 */
	private int  requestCode; 
	/**
	 * A null value or "-1" means the record is not saved yet. After an insert, it is filled from
	 * the row that is queried back.
	 */
	private String receiptId;
	/**
	 * Assigned by the server on insert. It is sent back on update and written into the flow
	 * record.
	 */
	private String receiptNo;

	/**
	 * The workflow node passed in. When it is non-null, the screen loads the node's document and a
	 * flow click runs the flow update chain.
	 */
	private vNode vN;
	
	
	/**
	 * Each entry has the keys Url (server file name), Name (display name), Path (local file, empty
	 * if nothing to upload) and Flag ("0" pending, "1" uploaded, "-1" failed).
	 */
	private List<Map<String,String>> list_receiptAttach = new ArrayList<Map<String,String>>();
	/**
	 * Set to true after an attachment upload fails or times out, so the next save skips writing
	 * the record and goes straight to uploading attachments again.
	 */
	private boolean UAFF = false;
	/**
	 * True when the current save was started by the flow button. The chain then skips the confirm
	 * and success dialogs and ends in the flow update.
	 */
	private boolean onclicFlow = false;
	/**
	 * Index of the attachment currently being uploaded. It is reset to 0 before any new upload
	 * pass.
	 */
	private int location = 0;
	/**
	 * Index of the attachment targeted by the last delete or download tap, read later by the
	 * result handlers.
	 */
	private int index = -1;
	
	
	/**
	 * Passes each message through every result method in turn. Each one checks msg.what and
	 * ignores codes that are not its own, so only one of them acts.
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			selectDate(msg);
			getCorpFreeSpace(msg);
			confirmSubmit(msg);
			submitReceiptDataResult(msg);
			startSubmitAttach(msg);
			blockFileUploadResult(msg);
			uploadFileResult(msg);
			submitAttachInfoResult(msg);
			queryReceiptResult(msg);
			getReceiptIdResult(msg);
			queryReceiptAttachResult(msg);
			deleteAttachResult(msg);
			deleteFileAttachInfoResult(msg);
			updateReceiptResult(msg);
			queryNodeResult(msg);
			queryFLowResult(msg);
			updateFlowResult(msg);
			receiveFile(msg);
			setResult(msg);
			return true;
		}
	});
	
	/**
	 * Ends a save chain and resets location so the next upload pass starts at the first row.
	 * Without a node, it returns requestCode as the result and closes. After a flow click, it
	 * starts the flow update by loading the a_flow row with vN.flowId.
	 */
	private void setResult(Message msg) {
		if(msg.what == MSG_WHAT_SetResult){
			location = 0;
			if(vN == null){
				setResult(requestCode);
				finish();
			}
			if(onclicFlow){
				pd.setMessage("正在更新流程文档id...");
				Utility.querryForData("a_flow", "id = '"+vN.flowId+"'", handler, MSG_WHAT_QueryFlow);
			}
		}
	}

	/**
	 * initView must run before loadIntentData, because loading writes into the bound fields.
	 */
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_receipt_edit);
        initView();
        loadIntentData();
	}

	private void initView(){
		btn_back = (Button)findViewById(R.id.receipt_edit_back);
        middleLayout = (TableLayout)findViewById(R.id.receipt_edit_middle);
        tv_title = (TextView)findViewById(R.id.receipt_edit_title);
        et_receiptNo =  (EditText)findViewById(R.id.receipt_edit_receiptNo);
        et_receiptDate = (EditText)findViewById(R.id.receipt_edit_receiptDate);
        et_topic = (EditText)findViewById(R.id.receipt_edit_topic);
        et_fromUnit =  (EditText)findViewById(R.id.receipt_edit_fromUnit);
        et_fromNo = (EditText)findViewById(R.id.receipt_edit_fromNo);
        et_topic = (EditText)findViewById(R.id.receipt_edit_topic);
        et_receiptor = (EditText)findViewById(R.id.receipt_edit_receiptor);
        tv_attachAdd =  (TextView)findViewById(R.id.receipt_edit_attachAdd);
        et_fileType =  (EditText)findViewById(R.id.receipt_edit_fileType);
        btn_save = (Button)findViewById(R.id.receipt_edit_save);
        btn_cancel = (Button)findViewById(R.id.receipt_edit_cancel);
        btn_flow = (Button)findViewById(R.id.receipt_edit_flow);
        btn_select = (Button)findViewById(R.id.receipt_edit_select_receipt);

        // MaxLengthWatcher caps topic and source unit at 200 characters, and file type and source
        // number at 20.
        et_topic.addTextChangedListener(new MaxLengthWatcher(ReceiptEditActivity.this, 200, et_topic) );
        et_fileType.addTextChangedListener(new MaxLengthWatcher(ReceiptEditActivity.this, 20, et_fileType ));
        et_fromNo.addTextChangedListener(new MaxLengthWatcher(ReceiptEditActivity.this, 20, et_fromNo ));
        et_fromUnit.addTextChangedListener(new MaxLengthWatcher(ReceiptEditActivity.this, 200, et_fromUnit) );

        // All of these route to onClick, which switches on the view ID.
        btn_back.setOnClickListener(this);
        et_receiptDate.setOnClickListener(this);
        tv_attachAdd.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        btn_flow.setOnClickListener(this);
        btn_save.setOnClickListener(this);
        btn_select.setOnClickListener(this);

	}
	
	/**
	 * Chooses one of three modes. A passed Receipt fills the form directly. A passed node shows
	 * the select and flow buttons and loads the node's document. With neither, the form starts
	 * empty with the current user as receiptor.
	 */
	private void loadIntentData(){
		requestCode = getIntent().getIntExtra("requestCode", 0);
		Receipt r = (Receipt) getIntent().getSerializableExtra("receipt");
		vN = (vNode) getIntent().getSerializableExtra("Node");
		if(r != null){
			setFormData(r);
		}else if(vN != null){
			btn_select.setVisibility(View.VISIBLE);
			btn_flow.setVisibility(View.VISIBLE);
			if(vN.termNodeUrlName != null && !vN.termNodeUrlName.trim().equals("")){
				tv_title.setText(vN.termNodeUrlName);
			}
			  // The node's documentId is the receipt to load; the row arrives as
			  // MSG_WHAT_QueryReceipt.
			  receiptId = vN.documentId;
		      pd = ProgressDialog.show(this, "", "正在加载数据...");
		      String strCondition="id = '"+receiptId+"'";
		      Utility.querryForData("a_receipt",strCondition, handler, MSG_WHAT_QueryReceipt);    
		}else{
			et_receiptor.setText(Globle.curUser.User_ID);
		}

	}
	
	/**
	 * Stores id and receiptNo for a later update, then queries the attachments. Their results are
	 * appended to list_receiptAttach, so a caller replacing the form must clear the list and rows
	 * first.
	 */
	private void setFormData(Receipt r){
		 receiptId = r.id;
		 receiptNo = r.receiptNo;
		 et_receiptNo.setText(r.receiptNo);
		 et_fromNo.setText(r.fromNo);
		 et_topic.setText(r.topic);
		 et_fileType.setText(r.fileType);
		 et_receiptDate.setText(Utility.separateDate(r.receiptDate));
		 et_fromUnit.setText(r.fromUnit);
		 et_receiptor.setText(r.receiptor);
		 String strCondition = "receiptId = '"+r.id+"'";
	     Utility.querryForData("a_receiptAttach", strCondition, handler, MSG_WHAT_QueryReceiptAttach);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.receipt_edit_back:
		case R.id.receipt_edit_cancel:
			finish();
			break;
		case R.id.receipt_edit_save:
			onclicFlow = false;
			// Clears onclicFlow so the chain asks for confirmation and ends with a success dialog.
			if(checkInput())
				queryCorpFreeSpace();
			break;
		case R.id.receipt_edit_flow:
			execFlowClick();
			break;
		case R.id.receipt_edit_select_receipt:
			Intent intent1 = new Intent();
        	// The selected receipt comes back in onActivityResult with result code 7.
        	intent1.putExtra("requestCode", 7 );
		    intent1.setClass(ReceiptEditActivity.this,ReceiptListActivity.class);
		    startActivityForResult(intent1, 7);
			break;
		case R.id.receipt_edit_receiptDate:
			// The picked date is posted back as MSG_WHAT_SelectDate.
			Utility.selectDate("",this, handler, MSG_WHAT_SelectDate);
			break;
		case R.id.receipt_edit_attachAdd:
			Intent intent = new Intent();
        	intent.putExtra("requestCode", 4 );
        	intent.setClass(ReceiptEditActivity.this,FileExplorerActivity.class);
        	startActivityForResult(intent,4);
			break;
		}
		
        // Buttons in the attachment rows get generated IDs that the switch cannot list, so each
        // index is checked against the three bases. For example, the view or download button of
        // row 2 has ID 300000 + 2 = 300002.
        for(int i=0;i<list_receiptAttach.size();i++){
    		if(v.getId()==Btn_Url_Delete_ID+i){//删除服务器上的附件
    			LogUtil.i(i+"", "删除服务器上附件");
    			// The index is kept because both delete result handlers read it.
    			index = i;
    			pd = ProgressDialog.show(this, "", "正在删除...");
    			// The server file is removed first; deleteAttachResult then deletes its
    			// a_receiptAttach record.
    			Utility.deleteFile(list_receiptAttach.get(i).get("Url"), Globle.curUser.Corp_ID, handler, MSG_WHAT_DeleteReceiptAttach);
    		}else if(v.getId()==Btn_Delete_ID+i){//删除本地未上传的附件
    			LogUtil.i(i+"", "删除本地未上传附件");
    				// The rows are removed using the list size before the entry is dropped. The
    				// remaining entries are then rebuilt with IDs renumbered from 0.
    				middleLayout.removeViews(15, list_receiptAttach.size());
    				list_receiptAttach.remove(i);
    				buildReceiptAttachLayout(list_receiptAttach);
    		}else if(v.getId() == Btn_DorS_ID+i){
    			index = i;
    			Button btn = (Button) findViewById(Btn_DorS_ID+i);
    			// The button label selects the action. "查看" is set when a local copy exists or a
    			// download has finished, and opens that file. "下载" starts a block download.
    			if(btn.getText().toString().equals("查看")){		
					String path = FileUtil.getFilePath(this, list_receiptAttach.get(i).get("Name"),list_receiptAttach.get(i).get("Url"));
					File file = new File(path);
					FileUtil.openFile(this, file);
    			}else if(btn.getText().toString().equals("下载")){
    				btn.setText("下载中");
    				downloadFile();
    			}
    		}
    	}
	}
	

	/**
	 * Runs the same validation and space check as save, but with onclicFlow set to true. The
	 * free-space result then submits without confirmation, and the chain ends in the flow update.
	 */
	private void execFlowClick() {
		onclicFlow = true;
		if(checkInput())
			queryCorpFreeSpace();
	}

	/**
	 * Starts the flow screen with the refreshed node and closes this one.
	 */
	private void intentFlow(vNode vn) {
		Intent intent = new Intent(this, ExecFlowActivity.class);
		Bundle mBundle = new Bundle();
		mBundle.putSerializable("Node", vn);
		intent.putExtras(mBundle);
		startActivity(intent);
		finish();
	}

	/**
	 * Branches on resultCode, not on the request code. Code 4 carries a picked file path in the
	 * data URI; code 7 carries a Receipt chosen from the list.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == 4){
			String path = data.getData().getPath();
			if(path != null){
				buildReceiptAttachLayout(path);
			}
		}else if(resultCode == 7){//选择对应的发文信息回来
			// Rows and list are cleared before setFormData, because its attachment query appends
			// to them.
			middleLayout.removeViews(15, list_receiptAttach.size());
			list_receiptAttach.clear();
			Receipt r = (Receipt) data.getSerializableExtra("receipt");
			setFormData(r);
		}
	}
	
    /**
     * Checks topic, source unit, date and file type in that order, and shows a message for the
     * first empty one. Source number and receipt number are not required.
     */
    private boolean checkInput(){
    	boolean ok = false;
		if(et_topic.getText().toString().trim().equals("")){
			Utility.messageBox(this, "请填写主题");
	    }else if(et_fromUnit.getText().toString().trim().equals("")){
			Utility.messageBox(this, "请填写来文单位");
	    }else if(et_receiptDate.getText().toString().trim().equals("")){
			Utility.messageBox(this, "请选择收文日期");
	    }else if(et_fileType.getText().toString().trim().equals("")){
			Utility.messageBox(this, "请选择文件类型");
		}else{
			ok = true;
		}
		return ok ;
    }
	
    /**
     * The result arrives as MSG_WHAT_GetCorpFreeSpace and is handled in getCorpFreeSpace.
     */
    private void queryCorpFreeSpace(){
    	Utility.checkLoadStatus(this);
    	Utility.getCorpFreeSpace(Globle.curUser.Corp_ID, handler, MSG_WHAT_GetCorpFreeSpace);
    }
    //获得企业剩余空间
    private void getCorpFreeSpace(Message msg){
    	if(msg.what == MSG_WHAT_GetCorpFreeSpace){
    		String resp = msg.obj.toString();
			if(resp.equals("timeout")){
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
				return;
			}
    		// The reply data is the free space in M, compared with getAttachSize. With 10 free and
    		// 3 of attachments, 10 - 3 = 7 >= 0, so a save asks for confirmation and a flow click
    		// submits at once. With 2 free, both sizes are shown and nothing is saved.
    		if(Utility.isQuerySuccess(resp)){
    			String data= Utility.getQueryResultData(resp);
    			double freeSpaceSize = Double.parseDouble(data);
    			if(freeSpaceSize-getAttachSize() >= 0 && !onclicFlow){
    				Utility.confirmMessageBox(this, "您确定要保存收文信息吗？", handler, MSG_WHAT_ConfirmSubmitData);
    			}else if(freeSpaceSize-getAttachSize() >= 0 && onclicFlow){
    				checkRequestCodeSubmit();
    			}else{
    				Utility.messageBox(this, "附件共占空间"+getAttachSize()+"M，企业剩余空间"+freeSpaceSize+"M");
    			}
    		}else{
    			Utility.messageBox(this, "保存失败，您的企业尚未分配空间");
    		}
    	}
    }
    //获得附件大小
    private double getAttachSize(){
    	// Sums the size in M of entries that have a local Path. Server or already uploaded entries
    	// have an empty Path and add 0. A 3,145,728-byte file adds 3145728 / 1048576 = 3.0.
    	double totalSize = 0;
    	for(int i = 0; i < list_receiptAttach.size(); i++){
    			if(list_receiptAttach.get(i).get("Path").equals("")){
    				totalSize +=0;
    			}else{
    				File file = new File(list_receiptAttach.get(i).get("Path"));
    				double fileSize = file.length()/(1024.0*1024);
    				totalSize +=fileSize;
    			}
    	}
    	return totalSize;
    }	
    //确认提交
    private void confirmSubmit(Message msg){
    	// Continues only when the dialog reports "Ok".
    	if(msg.what == MSG_WHAT_ConfirmSubmitData){
			if(msg.obj.toString().equals("Ok")){
				checkRequestCodeSubmit();
			}
		}
    }
    //检查 requestCode
    private void checkRequestCodeSubmit(){
    	// UAFF takes priority and resumes uploading attachments for the record already saved.
    	// Otherwise requestCode 3 updates when receiptId is set and not "-1", and inserts when it
    	// is missing. Code 2 always inserts, and any other code does nothing.
    	if(UAFF){
			pd = getProgressDialog("上传附件...");
			handler.sendEmptyMessage(MSG_WHAT_StartSubmitAttach);
		}else if(requestCode == 3 && receiptId != null&&!receiptId.equals("-1")){//edit
			updateReceipt();
		}else if(requestCode == 3 && ( receiptId == null||receiptId.equals("-1"))){//add
			submitReceipt();
		}else if(requestCode == 2){//add
			submitReceipt();
		}
    }
    
	//获得收文信息
	private Receipt getData(){
		// Receiptor and Corp_ID come from the current user, not from the receiptor field. id and
		// receiptNo are left unset; updateReceipt fills them in.
		Utility.checkLoadStatus(this);
		Receipt r = new Receipt();
		r.receiptDate = Utility.combineDateString(et_receiptDate.getText().toString());
		r.fileType = Utility.ReplaceString(et_fileType.getText().toString()
				.trim());
		r.fromUnit = Utility.ReplaceString(et_fromUnit.getText().toString()
				.trim());
		r.fromNo = Utility.ReplaceString(et_fromNo.getText().toString()
				.trim());
		r.topic = Utility.ReplaceString(et_topic.getText().toString()
				.trim());
		r.receiptor = Globle.curUser.User_ID;
		r.Corp_ID = Globle.curUser.Corp_ID;
		 return r;
	}
	//提交收文信息
  	public void submitReceipt() {
  		// The insert result arrives as MSG_WHAT_SubmitReceiptData.
  		pd = ProgressDialog.show(this, "", "正在保存...");
  		Receipt r = getData();
  		String strData = Globle.gson.toJson(r);
  		Utility.createIdInsertForData("a_receipt", strData, handler, MSG_WHAT_SubmitReceiptData);
  	}
	//更新收文信息
  	public void updateReceipt(){
    	// Sends the stored id and receiptNo with the form data, so the server row is replaced
    	// rather than duplicated.
    	pd=ProgressDialog.show(this, "", "正在保存...");
    	Receipt r = getData();
    	r.id = receiptId;
    	r.receiptNo = receiptNo;
		String strData = Globle.gson.toJson(r);
		Utility.updateForData("a_receipt", strData, handler, MSG_WHAT_UpdateReceipt);
	}
  	
	private void submitReceiptDataResult(Message msg){
    	if(msg.what == MSG_WHAT_SubmitReceiptData){
    		String resp = msg.obj.toString();
    		Log.e("提交发文信息结果", resp);
			if(resp.equals("timeout")){
				dismissPD(pd);
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
				return;
			}
    		if(!Utility.isQuerySuccess(resp)){
    			dismissPD(pd);
    			Utility.messageBox(this, "保存失败，与服务器交互出现故障");
    			return ;
    		}
    	    // The insert reply carries only the new receiptNo. The id is looked up by querying
    	    // that number within the user's Corp_ID.
    	    receiptNo =  Utility.getQueryResultData(resp);
    		String strCondition = "receiptNo = '"+receiptNo+"' and " + "Corp_ID = '"+Globle.curUser.Corp_ID+"'";
    		Utility.querryForData("a_receipt", strCondition, handler, MSG_WHAT_getReceiptId);
    	}
    }
    
    private void getReceiptIdResult(Message msg){
    		if(msg.what == MSG_WHAT_getReceiptId){
    			String resp = msg.obj.toString();
        		LogUtil.e("获得刚提交的发文信息的id", resp);
        		dismissPD(pd);
    			if(resp.equals("timeout")){
    				Utility.messageBox(this, "操作超时，请检查网络后重试。");
    				return;
    			}
        		if(Utility.isQuerySuccess(resp)){
        			List<Receipt> list = Globle.gson.fromJson(Utility.getQueryResultRowsStr(resp),new TypeToken<List<Receipt>>(){}.getType());
        			// Exactly one matching row is required. Otherwise a failure dialog is shown,
        			// and closing it still ends the chain through MSG_WHAT_SetResult.
        			if(list.size()==1){
        				receiptId = list.get(0).id;
        				receiptNo = list.get(0).receiptNo;
        				// Uploads start at location, which is 0 after setResult or after an
        				// earlier failure reset.
        				if(list_receiptAttach.size() > 0 ){//重新定位第一个上传的附件
        					pd = getProgressDialog("上传附件...");
        					handler.sendEmptyMessage(MSG_WHAT_StartSubmitAttach);
        				}else{
        					// A normal save shows a success dialog whose close posts
        					// MSG_WHAT_SetResult; a flow click posts it directly.
        					if(!onclicFlow)
        						Utility.confirmMessageBox2(this, "保存发文信息成功", handler, MSG_WHAT_SetResult);
        					else if(onclicFlow)
            					handler.sendEmptyMessage(MSG_WHAT_SetResult);
        				}
        			}else
        				Utility.confirmMessageBox2(this, "保存发文信息后获得id失败", handler, MSG_WHAT_SetResult);
        		}else{
        			Utility.messageBox(this, "保存失败，与服务器交互出现故障");
        		}
    		}
    }
    
    /**
     * If the node's document does not resolve to exactly one row, the form is treated as new and
     * only the receiptor is filled.
     */
    private void queryReceiptResult(Message msg){
    	if(msg.what == MSG_WHAT_QueryReceipt){
    		String resp = msg.obj.toString();
    		LogUtil.e("获得发文信息", resp);
    		dismissPD(pd);
			if(resp.equals("timeout")){
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
				return;
			}
    		if(Utility.isQuerySuccess(resp)){
    			List<Receipt> list = Globle.gson.fromJson(Utility.getQueryResultRowsStr(resp),new TypeToken<List<Receipt>>(){}.getType());
    			if(list == null || list.size() != 1){
    				et_receiptor.setText(Globle.curUser.User_ID);
    				return;
    			}
				setFormData(list.get(0));
    		}else{
    			Utility.messageBox(this, "保存失败，与服务器交互出现故障");
    		}
    		
    	}
    }
    
    /**
     * On success, continues exactly as after an insert: upload attachments if any, otherwise end
     * the chain.
     */
    private void updateReceiptResult(Message msg){
    	if(msg.what == MSG_WHAT_UpdateReceipt){
    		String str_msg = msg.obj.toString();
    		dismissPD(pd);
			if(str_msg.equals("timeout")){
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
				return;
			}
    		if(Utility.isQuerySuccess(str_msg)){
    			if(list_receiptAttach.size() > 0 ){//重新定位第一个上传的附件
					pd = getProgressDialog("上传附件...");
					handler.sendEmptyMessage(MSG_WHAT_StartSubmitAttach);
				}else{
					if(!onclicFlow)
						Utility.confirmMessageBox2(this, "保存发文信息成功", handler, MSG_WHAT_SetResult);
					else if(onclicFlow)
    					handler.sendEmptyMessage(MSG_WHAT_SetResult);
				}
    		}else{
    			Utility.messageBox(this, "与服务器交互出现故障");
    		}
    	}
    }
    
	   /**
	    * Handles the entry at location. An empty Path means there is nothing to upload, so it
	    * moves on. Otherwise it starts a chunked upload named "receipt" plus the extension from
	    * FileUtil.getPathEnd.
	    */
	   private void startSubmitAttach(Message msg){
	         if (msg.what == MSG_WHAT_StartSubmitAttach) {       	
	        	if(list_receiptAttach.get(location).get("Path").equals("")){//本地附件未改变，无需上传,直接返回上传附件结果
	        		doCycleUploadFileAndCheckStatus();
	        	}else{
	        		LogUtil.e("", "********上传附件****************");

	 		        pd.setTitle("正在上传第"+(location+1)+"个附件...");
	 		    	Utility.checkLoadStatus(ReceiptEditActivity.this);
			        String end = FileUtil.getPathEnd(list_receiptAttach.get(location).get("Path"));
					FileUtil.cutFileUpload("文档",list_receiptAttach.get(location).get("Path"), "receipt" + end, handler, MSG_WHAT_SibmitAttach);
	        	}
	         }
	   }

	   /**
	    * Reacts to messages with what 0. On success, it reads the server file name, updates the
	    * progress bar and requests the next block through FileUtil.blockFileUpload. On failure, it
	    * posts a synthetic error to MSG_WHAT_SubmitAttachInfo so the row is marked failed.
	    */
	   private void blockFileUploadResult(Message msg){
		   if(msg.what == 0){
			   LogUtil.e("文件块上传返回", msg.obj.toString()+"*******************");
				String resp = msg.obj.toString();
				
				if(resp.equals("timeout")){
					dismissPD(pd);
					// After a timeout, UAFF and location 0 make the next save retry every
					// attachment from the first.
					UAFF = true;
					location = 0;
					Utility.messageBox(this, "操作超时，请检查网络后重试。");
					return;
				}
				if (Utility.isQuerySuccess(resp)) {//Err:false
					String fileName = Utility.getQueryResultData(resp);
					String filePath = list_receiptAttach.get(location).get("Path");
					int progress = FileUtil.getUploadProgress(fileName,filePath);
					pd.setProgress(progress);//更新进度条

					FileUtil.blockFileUpload("文档",filePath,fileName, handler, MSG_WHAT_SibmitAttach);
				}else {//Err:true
					Message errMsg = new Message();
					errMsg.what = MSG_WHAT_SubmitAttachInfo;
					errMsg.obj = "{'Err':'true','Data':'文件上传失败'}";
					handler.sendMessage(errMsg);
				}
				
		   }
	   }
	   
		/**
		 * On success, the returned link is stored as serverFileName in a new a_receiptAttach row
		 * tied to receiptId, with fileName taken from the local path.
		 */
		private void uploadFileResult(Message msg){
			if(msg.what == MSG_WHAT_SibmitAttach){
				String resp = msg.obj.toString();
				
				if(resp.equals("timeout")){
					dismissPD(pd);
					UAFF = true;
					location = 0;
					Utility.messageBox(this, "操作超时，请检查网络后重试。");
					return;
				}
				if (Utility.isQuerySuccess(resp)) {
					String link = Utility.getQueryResultData(resp);
					ReceiptAttach da = new ReceiptAttach();
					da.receiptId = receiptId;
					da.fileName = FileUtil.getFileName(list_receiptAttach.get(location).get("Path"));
					da.serverFileName = link;
					String strData = Globle.gson.toJson(da);
					Utility.insertForData("a_receiptAttach", strData, handler, MSG_WHAT_SubmitAttachInfo);
				} else {
					// The synthetic error reuses the failure path of submitAttachInfoResult, so
					// the failed row gets its fail icon and the loop continues.
					Message errMsg = new Message();
					errMsg.what = MSG_WHAT_SubmitAttachInfo;
					errMsg.obj = "{'Err':'true','Data':'文件上传失败'}";
					handler.sendMessage(errMsg);
				}
			}
		}
	   
	   /**
	    * On success, the entry is replaced with an empty Path and Flag "1", so a later retry skips
	    * it. On failure, it keeps its Path and gets Flag "-1", so the retry uploads it again.
	    * Either way, the row's icon at Img_Result_ID + location is updated.
	    */
	   private void submitAttachInfoResult(Message msg){
		   if(msg.what == MSG_WHAT_SubmitAttachInfo){
		   		String resp = msg.obj.toString();
		   		LogUtil.e("上传附件信息返回", resp+"");
		   			if(resp.equals("timeout")){
						dismissPD(pd);
						Utility.messageBox(this, "操作超时，请检查网络后重试。");
						return;
					}
		   			if(Utility.isQuerySuccess(resp)){
		   				/**显示成功**/
		   				((ImageView)(findViewById(Img_Result_ID +location))).setBackgroundResource(R.drawable.success);
		   	            Map<String,String> map = new HashMap<String,String>();
		   	            map.put("Url", "");
		   	            map.put("Name", "");
		   	            map.put("Path","");
		   	            map.put("Flag","1");
		         		list_receiptAttach.set(location, map);
		         		doCycleUploadFileAndCheckStatus();
		   			}else{
		   				/**显示失败**/
		   				((ImageView)(findViewById(Img_Result_ID +location))).setBackgroundResource(R.drawable.fail);
		   	            Map<String,String> map = new HashMap<String,String>();
		   	            map.put("Url", "");
		   	            map.put("Name", "");
		   	            map.put("Path",list_receiptAttach.get(location).get("Path"));
		   	            map.put("Flag","-1");
		   				list_receiptAttach.set(location, map);
		   				doCycleUploadFileAndCheckStatus();
		   			}

		   }
	   }
	   
	   /**
	    * Advances to the next entry. With 3 entries, location goes 1, 2, 3, and since 3 > 2 the
	    * loop stops and checks the overall status.
	    */
	   private void doCycleUploadFileAndCheckStatus(){
		   location++;
	         if(location > list_receiptAttach.size()-1){
	        	 //检查所有附件是否有遗漏的
	        	 boolean status = getUploadAttachStatus();
	        	 if(status){
	        		 UAFF = false;
	        		 if(onclicFlow){
	        			 handler.sendEmptyMessage(MSG_WHAT_SetResult);
	        		 }else{
	        			 dismissPD(pd);
	        			 Utility.confirmMessageBox2(ReceiptEditActivity.this, "保存发文信息成功", handler, MSG_WHAT_SetResult);
	        		 }
	        	 }else{
	        		// If any entry failed, UAFF and location 0 make the next save re-upload only
	        		// the failed entries, because uploaded ones now have an empty Path.
	        		dismissPD(pd);
	        		UAFF = true;
	        		location = 0;
	    			Utility.messageBox(ReceiptEditActivity.this, "有发文附件保存失败，请检查网络后再次提交！");
	        	 }
	         }else{
	        	 handler.sendEmptyMessage(MSG_WHAT_StartSubmitAttach);
	        }
	   }
	   
	   /**
	    * Returns false if any entry has Flag "-1"; an empty list gives true.
	    */
	   private boolean getUploadAttachStatus(){
		   boolean status = true;
		   for(int i = 0; i < list_receiptAttach.size(); i++){
			   if(list_receiptAttach.get(i).get("Flag").equals("-1"))
				   status = false;
		   }
		   return status;
	   }
	   
	   /**
	    * On any reply other than timeout, deletes the a_receiptAttach row whose serverFileName
	    * equals the Url of the entry at index.
	    */
	   private void deleteAttachResult(Message msg){
	   		if(msg.what == MSG_WHAT_DeleteReceiptAttach){
	   			if(msg.obj.toString().equals("timeout")){
	   				dismissPD(pd);
					Utility.messageBox(this, "操作超时，请检查网络后重试。");
					return;
				}
	   			String condition="serverFileName ='"+list_receiptAttach.get(index).get("Url")+"'";
	   		    Utility.deletesForData("a_receiptAttach", condition, handler, MSG_WHAT_DeleteReceiptAttachInfo);
	   		}
	   }
	   
	   private void deleteFileAttachInfoResult(Message msg){
		   if(msg.what == MSG_WHAT_DeleteReceiptAttachInfo){
		   		String str_msg = msg.obj.toString();
		   		dismissPD(pd);
		   			if(str_msg.equals("timeout")){
						Utility.messageBox(this, "操作超时，请检查网络后重试。");
						return;
					}
		   			if(Utility.isQuerySuccess(str_msg)){
		   				// The rows are removed using the list size before the entry is dropped, so
		   				// all attachment rows go before the rebuild.
		   				middleLayout.removeViews(15, list_receiptAttach.size());
		   				list_receiptAttach.remove(index);
		   				buildReceiptAttachLayout(list_receiptAttach);
		   			}else{
		   				Utility.messageBox(this,"删除失败,与服务器交互出现故障");
		   			}
		   }
	   }
	   
	   /**
	    * Appends one local entry with Flag "0" and one row. IDs use the list size after the
	    * append, which equals base + 1 + row index, matching the list builder's bases.
	    */
	   private void buildReceiptAttachLayout(String path){
		    //list_receiptAttach和View同时增加，同时删除
   	        Map<String,String> map = new HashMap<String,String>();
   	        map.put("Url", "");
   	        map.put("Name", "");
   	        map.put("Path",path);
   	        map.put("Flag","0");
  			list_receiptAttach.add(map);
  			TableRow.LayoutParams params = new TableRow.LayoutParams(
					TableRow.LayoutParams.MATCH_PARENT,
					TableRow.LayoutParams.WRAP_CONTENT);
			params.span = 3;
			TableRow row = new TableRow(this);
			View view = LayoutInflater.from(this).inflate(
					R.layout.layout_fileattach_add_item, null);
			TextView tv_filePath = (TextView) view
					.findViewById(R.id.uploadfile_item_tv_filepath);
			Button btn_delete = (Button) view
					.findViewById(R.id.uploadfile_item_btn_delete);
			btn_delete.setId(btn_delete_id+list_receiptAttach.size());//删除按钮
			ImageView iv_result = (ImageView) view
					.findViewById(R.id.uploadfile_item_result);
			iv_result.setId(img_result_id+list_receiptAttach.size());//结果显示
			tv_filePath.setText(path);
			
			row.addView(view, params);
			middleLayout.addView(row);
			btn_delete.setOnClickListener(this);
	   }
	   
	   /**
	    * Builds one row per entry, with IDs taken from the index. Rows with requestCode 3 and a
	    * non-empty Name are server attachments: they show the name, a view or download button, and
	    * a delete ID that removes the server file. All other rows show the local path and get a
	    * local delete ID.
	    */
	   private void buildReceiptAttachLayout( List<Map<String,String>> list){
			TableRow.LayoutParams params = new TableRow.LayoutParams(
					TableRow.LayoutParams.MATCH_PARENT,
					TableRow.LayoutParams.WRAP_CONTENT);
			params.span = 3;
			for (int i = 0; i < list.size(); i++) {
				TableRow row = new TableRow(this);
				View view = LayoutInflater.from(this).inflate(
						R.layout.layout_fileattach_add_item, null);
				row.addView(view, params);
				middleLayout.addView(row);
				TextView tv_filePath = (TextView) view
						.findViewById(R.id.uploadfile_item_tv_filepath);
				Button btn_delete = (Button) view
						.findViewById(R.id.uploadfile_item_btn_delete);
				Button btn_DorS = (Button) view
						.findViewById(R.id.uploadfile_item_btn_downOrsee);
				btn_DorS.setId(Btn_DorS_ID+i);//列表的下载或查看按钮
				ImageView iv_result = (ImageView) view
						.findViewById(R.id.uploadfile_item_result);
				iv_result.setId(Img_Result_ID+i);//列表图标显示
				
				if(requestCode == 3 && !list.get(i).get("Name").trim().equals("")){
					btn_DorS.setVisibility(View.VISIBLE);
					tv_filePath.setHint(list.get(i).get("Name"));//附件列表/附件名
					btn_delete.setId(Btn_Url_Delete_ID+i);//会删除服务器上的附件
					// The label switches to "查看" when a local copy already exists at the path
					// FileUtil.getFilePath gives for this name and Url.
					File file = new File(FileUtil.getFilePath(this, list.get(i).get("Name"), list.get(i).get("Url")));
					if (file.exists())
						btn_DorS.setText("查看");
				}else{
					btn_delete.setId(Btn_Delete_ID+i);
					tv_filePath.setText(list.get(i).get("Path"));
				}
				// Restores the result icon from the Flag, so a rebuild after a delete keeps
				// success and failure marks.
				if(list.get(i).get("Flag").equals("1")){
					iv_result.setBackgroundResource(R.drawable.success);
				}else if(list.get(i).get("Flag").equals("-1")){
					iv_result.setBackgroundResource(R.drawable.fail);
				}

				btn_delete.setOnClickListener(this);
				btn_DorS.setOnClickListener(this);
	       }
		}
	   //选择时间
	   private void selectDate(Message msg){
		  // The picked date is shown in the form produced by Utility.separateDate.
		  if(msg.what == MSG_WHAT_SelectDate){
			  String str_selectedDate = msg.obj.toString();    	
		      et_receiptDate.setText(Utility.separateDate(str_selectedDate));
		  } 
	   }
	   //查询收文附件
	   private void queryReceiptAttachResult(Message msg) {
			// A timeout or failure shows a dialog that ends the screen through MSG_WHAT_SetResult.
			// Loaded entries have an empty Path and Flag "0", so they are never uploaded again.
			if (msg.what == MSG_WHAT_QueryReceiptAttach) {
				dismissPD(pd);
				String resp = msg.obj.toString();
				if(resp.equals("timeout")){
					Utility.confirmMessageBox2(this, "操作超时，请检查网络后重试。", handler, MSG_WHAT_SetResult);
					return;
				}
				if(Utility.isQuerySuccess(resp)){
					List<ReceiptAttach> list_ra = Globle.gson.fromJson( Utility.getQueryResultRowsStr(resp), 
							new TypeToken<List<ReceiptAttach>>(){}.getType()); 

					for(int i = 0; i < list_ra.size(); i++){
						  Map<String,String> map = new HashMap<String,String>();
						  map.put("Url",list_ra.get(i).serverFileName);
						  map.put("Name", list_ra.get(i).fileName);
						  map.put("Path","");
						  map.put("Flag","0");
			  			  list_receiptAttach.add(map);
					}
					buildReceiptAttachLayout(list_receiptAttach);
				}else{
					Utility.confirmMessageBox2(this, "加载失败，与服务器交互故障", handler, MSG_WHAT_SetResult);
				}
			}
		}
	   
		/**
		 * Requests block 0 with a block size of 200 * 1024 = 204800 bytes. Later blocks are
		 * requested from receiveFile.
		 */
		private void downloadFile(){
			if(list_receiptAttach.get(index).get("Url") != null && !list_receiptAttach.get(index).get("Url").equals(""))
			{
				pd = getProgressDialog("正在下载...");
				Utility.downLoadFileByBlock(list_receiptAttach.get(index).get("Url"),"文档",Globle.curUser.Corp_ID, 0, 200*1024, handler, MSG_WHAT_DownloadFile);
			}else{
				Utility.messageBox(this, "附件下载路径为空");
			}
		}
		
		/**
		 * Each block's data is passed to FileUtil.CombFileBlock along with the local path. A
		 * timeout deletes the partial file and restores the "下载" label.
		 */
		private void receiveFile(Message msg){
			if(msg.what == MSG_WHAT_DownloadFile){
				String resp =  msg.obj.toString();
				String data = Utility.getQueryResultData(resp);
				if(resp.equals("timeout")){
					dismissPD(pd);
					((Button) findViewById(Btn_DorS_ID+index)).setText("下载");
					new File(FileUtil.getFilePath(this, list_receiptAttach.get(index).get("Name"), list_receiptAttach.get(index).get("Url"))).delete();
					Utility.messageBox(this, "操作超时，请检查网络后重试。");
					return;
				}
				Button btn = (Button) findViewById(Btn_DorS_ID+index);
				if (Utility.isQuerySuccess(resp)) {
					String path = FileUtil.getFilePath(this,
							list_receiptAttach.get(index).get("Name"),
							list_receiptAttach.get(index).get("Url"));

					FileUtil.CombFileBlock(path, data);
					int totalBlock = Integer.parseInt(Utility.getDownloadFileTotalBlock(resp));
					int blockNum = Integer.parseInt(Utility.getDownloadFileBlockNum(resp));
					int progress = FileUtil.getDownloadProgress(totalBlock,blockNum);
					pd.setProgress(progress);
								
					// With totalBlock 3, block 0 requests 1, block 1 requests 2, and block 2
					// equals totalBlock - 1, so the download ends and the label becomes "查看".
					if (totalBlock - 1 > blockNum) {
						Utility.downLoadFileByBlock(list_receiptAttach.get(index).get("Url"), "文档",Globle.curUser.Corp_ID, blockNum + 1, 200*1024, handler, MSG_WHAT_DownloadFile);	
					} else if (totalBlock - 1 == blockNum) {						
						dismissPD(pd);
						btn.setText("查看");
					}
				} else {
					dismissPD(pd);
					btn.setText("下载");
					// On failure, the partial file is deleted and the server's message picks
					// between the empty-file, missing-file and generic messages.
					new File(FileUtil.getFilePath(this, list_receiptAttach.get(index).get("Name"), list_receiptAttach.get(index).get("Url"))).delete();
					if(data.equals("文件内容为空."))
						Utility.messageBox(this, "下载失败，文件内容为空.");
					else if(data.equals("文件不存在."))
						Utility.messageBox(this, "下载失败，文件不存在");
					else
						Utility.messageBox(this, "下载失败,与服务器交互出现故障");
				}
			}
		}
		
		
		/**
		 * Writes the saved receipt's id and number into the first a_flow row, linking the workflow
		 * to this document.
		 */
		private void queryFLowResult(Message msg){
			if(msg.what == MSG_WHAT_QueryFlow){
				String str_msg = msg.obj.toString();
				dismissPD(pd);
				if(str_msg.equals("timeout")){
					Utility.messageBox(this, "操作超时，请检查网络后重试。");
					return;
				}
				if(Utility.isQuerySuccess(str_msg)){
					List<Flow> list = Globle.gson.fromJson( Utility.getQueryResultRowsStr(str_msg), 
							new TypeToken<List<Flow>>(){}.getType());
					if(list.size() > 0){
						Flow f = list.get(0);
						f.documentId = receiptId;
						f.documentNo = receiptNo;
						String strData = Globle.gson.toJson(f);
						Utility.updateForData("a_flow", strData, handler, MSG_WHAT_updateFlow);
					}
				} else {
					Utility.messageBox(this, "获得流程数据失败,与服务器交互出现故障");
				}
			}
		}

		/**
		 * After the flow row is updated, reloads the node by vN.id so the flow screen gets current
		 * data.
		 */
		private void updateFlowResult(Message msg) {
			if (msg.what == MSG_WHAT_updateFlow) {
				String str_msg = msg.obj.toString();
				dismissPD(pd);
				if (str_msg.equals("timeout")) {
					Utility.messageBox(this, "操作超时，请检查网络后重试。");
					return;
				}
				if (Utility.isQuerySuccess(str_msg)) {
					Utility.querryForData("v_node", "id = '" + vN.id + "'",
							handler, MSG_WHAT_QueryNode);
				} else {
					Utility.messageBox(this, "更新流程数据失败,与服务器交互出现故障");
				}

			}
		}

		/**
		 * Opens the flow screen with the first returned node; an empty result leaves the screen
		 * open.
		 */
		private void queryNodeResult(Message msg) {
			if (msg.what == MSG_WHAT_QueryNode) {
				String str_msg = msg.obj.toString();
				dismissPD(pd);
				if (str_msg.equals("timeout")) {
					Utility.messageBox(this, "操作超时，请检查网络后重试。");
					return;
				}
				if (Utility.isQuerySuccess(str_msg)) {
					List<vNode> list = Globle.gson.fromJson(
							Utility.getQueryResultRowsStr(str_msg),
							new TypeToken<List<vNode>>() {
							}.getType());
					if (list.size() > 0) {
						intentFlow(list.get(0));
					}
				} else {
					Utility.messageBox(this, "更新流程数据失败,与服务器交互出现故障");
				}
			}
		}

}
