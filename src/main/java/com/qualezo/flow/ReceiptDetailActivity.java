/*
 * Shows one receipt and its attachments. loadIntentData takes the id from the Node or receipt
 * extra, and the rest chains through the handler: the a_receipt result fills the form and starts
 * the a_receiptAttach query, and that result builds one table row per attachment, each with a
 * button whose id is Btn_DorS_ID plus the row index. Clicking such a button opens the local file
 * or starts a download by blocks; each received block is written to the local file and the next
 * block is requested until the last one arrives. The pd dialog is shared by the loading and
 * download chains, and index records which attachment a download belongs to.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.activity.BaseActivity;
import com.qualezo.model.Receipt;
import com.qualezo.model.ReceiptAttach;
import com.qualezo.model.vNode;
import com.qualezo.tool.FileUtil;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ReceiptDetailActivity extends BaseActivity implements View.OnClickListener {
	private TextView tv_receiptNo,tv_receiptDate,tv_fileType,tv_fromNo,tv_topic,tv_fromUnit,tv_receiptor;
	/**
	 * Stays -1 until an attachment button is clicked; receiveFile reads it to find the file and
	 * button for the current download.
	 */
	private int index = -1;
	private String id;
	private List<ReceiptAttach> list_ra = new ArrayList<ReceiptAttach>();
	private vNode vN;
	private ProgressDialog pd;
	private int MSG_WHAT_QueryReceiptAttach = 0x01;
	private int MSG_WHAT_DownLoadAttach = 0x02;
	private int MSG_WHAT_QueryReceipt = 0x03;
	/**
	 * Base id for attachment buttons; attachment i gets 30000 + i, so the third attachment (i = 2)
	 * gets 30002. onClick and receiveFile find buttons by this sum.
	 */
	private int Btn_DorS_ID = 30000;
	/**
	 * Every message is offered to all three handlers, and each one acts only on its own what code.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			receiveFile(msg);
			queryReceiptResult(msg);
			getReceiptAttachData(msg);
			return true;
		}
	});
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_receipt_detail);
		initView();
		loadIntentData();
	}
	
	private void initView(){
		tv_receiptNo = (TextView)findViewById(R.id.receipt_detail_receiptNo);
		tv_receiptDate = (TextView)findViewById(R.id.receipt_detail_receiptDate);
		tv_fileType = (TextView)findViewById(R.id.receipt_detail_fileType);
		tv_fromNo = (TextView)findViewById(R.id.receipt_detail_fromNo);
		tv_topic = (TextView)findViewById(R.id.receipt_detail_topic);
		tv_fromUnit = (TextView)findViewById(R.id.receipt_detail_fromUnit);
		tv_receiptor = (TextView)findViewById(R.id.receipt_detail_receiptor);
		findViewById(R.id.receipt_detail_back).setOnClickListener(this);
		findViewById(R.id.receipt_detail_flow).setOnClickListener(this);
		findViewById(R.id.receipt_detail_cancel).setOnClickListener(this);
	}
	
	/**
	 * Reads only the first element; queryReceiptResult calls this only when the list has exactly
	 * one row.
	 */
	private void setFormData(List<Receipt> list){
		Receipt r = list.get(0);
		tv_receiptNo.setText(r.receiptNo);
		tv_receiptDate.setText(Utility.separateDate(r.receiptDate));
		tv_fileType.setText(r.fileType);
		tv_fromNo.setText(r.fromNo);
		tv_fromUnit.setText(r.fromUnit);
		tv_topic.setText(r.topic);
		tv_receiptor.setText(r.receiptor);
	}
	
	private void loadIntentData(){
		pd = ProgressDialog.show(this, "", "正在加载数据...");
		// A requestCode of 3 makes the review area visible.
		if(getIntent().getIntExtra("requestCode", 0) == 3){						//显示审核区域
			LinearLayout ll = (LinearLayout)findViewById(R.id.receipt_detail_reviewlayout);
			ll.setVisibility(View.VISIBLE);
		}
		Receipt d = (Receipt)getIntent().getSerializableExtra("receipt");
		vN = (vNode)getIntent().getSerializableExtra("Node");
		// The Node extra takes precedence; its documentId is the receipt id.
		if(vN != null){
			id = vN.documentId;
			initReceiptData(id);
		}else if(d !=null){
			id = d.id;
			initReceiptData(id);
		}else{
			pd.dismiss();
			pd = null;
			Toast.makeText(ReceiptDetailActivity.this, "加载数据失败", Toast.LENGTH_LONG).show();
			finish();
		}
	}
	
	private void initReceiptData(String id){
		String strCondition = "id = '" + id + "'";
		Utility.querryForData("a_receipt",strCondition, handler, MSG_WHAT_QueryReceipt);
	}
	
	private void initAttachData(String id){
		String strCondition = "receiptId = '" + id + "'";
		Utility.querryForData("a_receiptAttach",strCondition, handler, MSG_WHAT_QueryReceiptAttach);
	}
	
	private void queryReceiptResult(Message msg){
		if(msg.what == MSG_WHAT_QueryReceipt){
			String resp = msg.obj.toString();
			if(resp.equals("timeout")){
				dismissPD(pd);
				Utility.messageBox(ReceiptDetailActivity.this, "操作超时，请检查网络后重试。");
			}else if(Utility.isQuerySuccess(resp)){
				List<Receipt> list = Globle.gson.fromJson(
						Utility.getQueryResultRowsStr(resp), new TypeToken<List<Receipt>>() {
				}.getType());
				// The form is filled only for exactly one row, but the attachment query runs
				// either way with the same id, and the dialog stays open with a new message.
				if(list != null && list.size() == 1){
					setFormData(list);
				}
				pd.setMessage("加载附件数据...");
				initAttachData(id);
			}else{
				dismissPD(pd);
				Utility.messageBox(ReceiptDetailActivity.this, "加载失败，与服务器交互故障");
			}
		}
	}
	
	private void getReceiptAttachData(Message msg){
		if(msg.what == MSG_WHAT_QueryReceiptAttach){
			String resp = msg.obj.toString();
			// The attachment result ends the loading chain, so the dialog is dismissed before any
			// branch.
			dismissPD(pd);
			if(resp.equals("timeout")){
				Utility.messageBox(ReceiptDetailActivity.this, "操作超时，请检查网络后重试。");
			}else if(Utility.isQuerySuccess(resp)){
				// Replaces list_ra, which onClick loops over and downloadFile and receiveFile
				// index with index.
				list_ra = Globle.gson.fromJson(
						Utility.getQueryResultRowsStr(resp), new TypeToken<List<ReceiptAttach>>() {
				}.getType());
				buildReceiptAttachLayout(list_ra);
			}else{
				Utility.messageBox(ReceiptDetailActivity.this, "加载失败，与服务器交互故障");
			}
		}
	}
	
	private void buildReceiptAttachLayout(List<ReceiptAttach> list){
		TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.WRAP_CONTENT);
		params.span = 3;
		TableLayout middleLayout = (TableLayout)findViewById(R.id.receipt_detail_middle);
		for(int i = 0;i < list.size() ;i++){
			TableRow row = new TableRow(this);
			View view = LayoutInflater.from(this).inflate(R.layout.layout_fileattach_add_item, null);
			row.addView(view, params);
			middleLayout.addView(row);
			TextView tv_filePath = (TextView)view.findViewById(R.id.uploadfile_item_tv_filepath);
			Button btn_DorS = (Button)view.findViewById(R.id.uploadfile_item_btn_delete);
			// Gives each button a distinct id so that clicks and download completion can find it
			// again.
			btn_DorS.setId(Btn_DorS_ID + i);
			btn_DorS.setOnClickListener(this);
			tv_filePath.setText(list.get(i).fileName);
			// The label depends on whether a file already exists at the path FileUtil derives from
			// fileName and serverFileName.
			File file = new File(FileUtil.getFilePath(this, list.get(i).fileName, list.get(i).serverFileName));
			if(file.exists()){
				btn_DorS.setText("查看");
			}else{
				btn_DorS.setText("下载");
			}
		}
	}
	
	private void downloadFile(){
		// A null or blank serverFileName is rejected before any request is made.
		if(list_ra.get(index).serverFileName != null && !list_ra.get(index).serverFileName.trim().equals("")){
			pd = getProgressDialog("正在下载...");
			// The download starts at block 0; receiveFile passes the same 204800 argument for
			// every later block.
			Utility.downLoadFileByBlock(
	        		list_ra.get(index).serverFileName, "文档",
	                Globle.curUser.Corp_ID, 0, 204800,
	                handler, MSG_WHAT_DownLoadAttach);
		}else{
			Utility.messageBox(ReceiptDetailActivity.this, "附件下载路径为空");
		}
	}
	
	private void receiveFile(Message msg){
      if(msg.what == MSG_WHAT_DownLoadAttach){
    	  String Resp = msg.obj.toString();
          // The data is extracted before branching so that the failure branch can match the
          // server's message text.
          String data = Utility.getQueryResultData(Resp);
          if(Resp.equals("timeout")){
        	  dismissPD(pd);
        	  // On a timeout the partly written local file is deleted, so the button label stays
        	  // on download when the list is built again.
        	  new File(FileUtil.getFilePath(this, list_ra.get(index).fileName, list_ra.get(index).serverFileName)).delete();
        	  Utility.messageBox(ReceiptDetailActivity.this, "操作超时，请检查网络后重试。");
          }else if(Utility.isQuerySuccess(Resp)){					// 成功返回数据
        	  String path = FileUtil.getFilePath(this, list_ra.get(index).fileName, list_ra.get(index).serverFileName);
        	  // Each successful block's data goes to FileUtil.CombFileBlock for the same local
        	  // path.
        	  FileUtil.CombFileBlock(path, data);					// 写文件
              /**
               * 根据返回的字符串获取下载文件总块数 获取下载完毕的文件块编号
               * 获取文件下载总块数成功，准备更新进度条
               */
          	  int totalBlock = Integer.parseInt(Utility.getDownloadFileTotalBlock(Resp));// 获取文件总块数
              int blockNum = Integer.parseInt(Utility.getDownloadFileBlockNum(Resp));// 获取已下载的块编号
              int progress = FileUtil.getDownloadProgress(totalBlock, blockNum);
              pd.setProgress(progress);
              // Blocks are numbered from 0 to totalBlock - 1. With totalBlock 4, receiving block 1
              // gives 3 > 1, so block 2 is requested; receiving block 3 gives 3 == 3, so the
              // dialog closes and the button is relabelled for viewing. A blockNum above 3 matches
              // neither branch.
              if (totalBlock - 1 > blockNum) {
                  Utility.downLoadFileByBlock(list_ra.get(index).serverFileName, "文档",
                          Globle.curUser.Corp_ID, blockNum + 1,204800,
                          handler, MSG_WHAT_DownLoadAttach);
              } else if (totalBlock - 1 == blockNum) {	// 完成下载，更新进度条
              	  dismissPD(pd);
              	  ((Button)findViewById(Btn_DorS_ID + index)).setText("查看");
              }
          }else{
        	  dismissPD(pd);
        	  // A failure also deletes the partial file, and the server's data text chooses which
        	  // message is shown.
        	  new File(FileUtil.getFilePath(this, list_ra.get(index).fileName, list_ra.get(index).serverFileName)).delete();
        	  if(data.equals("文件类型不存在.")){
        		  Utility.messageBox(ReceiptDetailActivity.this, "下载失败，文件类型不存在");
        	  }else if(data.equals("文件不存在.")){
        		  Utility.messageBox(ReceiptDetailActivity.this, "下载失败，文件不存在");
        	  }else{
        		  Utility.messageBox(ReceiptDetailActivity.this, "下载失败,与服务器交互出现故障");
        	  }
          }
      }
	}
	
	@Override
	public void onClick(View v) {
		// The switch handles the fixed buttons; the loop below then compares the id with each
		// attachment button id.
		switch (v.getId()) {
		case R.id.receipt_detail_back:
		case R.id.receipt_detail_cancel:
			finish();
			break;

		case R.id.receipt_detail_flow:
			intentFlow();
			break;
		}
		for(int i = 0; i < list_ra.size(); i++){
			if(v.getId() == Btn_DorS_ID + i){						//点击了Btn_DorS按钮
				Button btn = (Button)findViewById(Btn_DorS_ID + i);
				// The button's current label decides the action: the view label opens the local
				// file, and anything else starts a download.
				if(btn.getText().toString().equals("查看")){
					index = i;										//记录当前索引，方便在下载显示进度的时候使用
					String path = FileUtil.getFilePath(this, list_ra.get(i).fileName, list_ra.get(i).serverFileName);
					File file = new File(path);
					FileUtil.openFile(ReceiptDetailActivity.this, file);
				}else{												//如果文件不存在，下载
					index = i;										//记录当前索引，方便在下载显示进度的时候使用
					downloadFile();
				}
			}
		}
	}
	
	private void intentFlow(){
		// Only a Node extra lets the activity open ExecFlowActivity; the node is passed on with
		// requestCode 3.
		if(vN != null){
			Intent intent = new Intent(ReceiptDetailActivity.this,ExecFlowActivity.class);
			Bundle mBundle = new Bundle();
			mBundle.putSerializable("Node", vN);
			intent.putExtras(mBundle);
			intent.putExtra("requestCode", 3);
			startActivityForResult(intent, 3);
		}else{
			Utility.messageBox(ReceiptDetailActivity.this, "无法进入执行流程界面");
		}
	}
}
