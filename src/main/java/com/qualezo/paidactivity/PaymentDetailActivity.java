/*
 * Shows one Payment passed as a serializable extra and lets the user fetch its attached document
 * in blocks, then open it. The button's text doubles as its state. When the local file already
 * exists it reads "查看" and opens the file; otherwise a tap starts a download. Each block reply is
 * written to the same local path and the next block is requested, until the last block switches
 * the button to "查看".
 */
package com.qualezo.paidactivity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.qualezo.R;
import com.qualezo.activity.BaseActivity;
import com.qualezo.model.Payment;
import com.qualezo.tool.FilePath;
import com.qualezo.tool.FileUtil;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.io.File;

public class PaymentDetailActivity extends BaseActivity{

	private TextView tv_paymentID, tv_custID, tv_paymentType, tv_amount, tv_paymentDate, tv_transType,
		tv_invoiceNo, tv_reviewID, tv_OperatorID, tv_docPath, tv_rem;
	private ProgressDialog pd;
	private Button btn_DorS;
	private String str_docPath;
	private int MSG_WHAT_DownloadFile = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_paymentdetail);
		initView();
		loadIntentData();
		findViewById(R.id.paymentdetail_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initView(){
		tv_paymentID = (TextView) findViewById(R.id.paymentdetail_paymentid);
		tv_custID = (TextView) findViewById(R.id.paymentdetail_cust_id);
		tv_paymentType = (TextView) findViewById(R.id.paymentdetail_paymenttype);
		tv_amount = (TextView) findViewById(R.id.paymentdetail_amount);
		tv_paymentDate = (TextView) findViewById(R.id.paymentdetail_paymentdate);
		tv_transType = (TextView) findViewById(R.id.paymentdetail_transtype);
		tv_invoiceNo = (TextView) findViewById(R.id.paymentdetail_invoiceno);
		tv_reviewID = (TextView) findViewById(R.id.paymentdetail_review_id);
		tv_OperatorID = (TextView) findViewById(R.id.paymentdetail_operator_id);
		tv_docPath = (TextView) findViewById(R.id.paymentdetail_docpath);
		tv_rem = (TextView) findViewById(R.id.paymentdetail_rem);
		btn_DorS = (Button) findViewById(R.id.paymentdetail_downOrsee);
		btn_DorS.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (btn_DorS.getText().toString().equals("查看")) {
					File file = new File(getPath());
					FileUtil.openFile(PaymentDetailActivity.this, file);
				}
				else {
					downloadFile();
				}
			}
		});
	}
	private void loadIntentData(){
		Payment p = (Payment) getIntent().getSerializableExtra("Payment");
		tv_paymentID.setText(p.Payment_ID);
		tv_custID.setText(p.Cust_ID);
		tv_paymentType.setText(p.Payment_Type);
		tv_amount.setText(p.Amount+"元");
		tv_paymentDate.setText(Utility.separateDate(p.Payment_Date));
		tv_transType.setText(p.TransType);
		tv_invoiceNo.setText(p.InvoiceNo);
		tv_reviewID.setText(p.Review_ID);
		tv_OperatorID.setText(p.Operator_ID);
		tv_docPath.setText(p.DocPath);
		tv_rem.setText(p.Rem);
		str_docPath = p.DocPath;
		// getPath returns "" when the payment has no document, and new File("").exists() is false,
		// so the button keeps its layout text.
		File file = new File(getPath());
		if (file.exists()) {
			btn_DorS.setText("查看");
		}
	}
	//文件存储地址
		private String getPath(){
			String str_filePath;
			// An empty "Path" preference falls back to the MCRM folder from FilePath. For example,
			// a preference of "/sdcard/docs" and DocPath "a.pdf" give "/sdcard/docs/a.pdf".
			if (Utility.ReadPreference(this, "Path").equals("")) {
				str_filePath = FilePath.getFilePath(File.separator + "MCRM" + File.separator);
			}
			else {
				str_filePath = Utility.ReadPreference(this, "Path") + File.separator;
			}
			if (str_docPath != null && !(str_docPath.equals(""))) {
				str_filePath += str_docPath;
			}
			else {
				str_filePath = "";
			}
			return str_filePath;
		}
		//下载文件
		private void downloadFile(){
			if (str_docPath == null || str_docPath.trim().equals("")) {
				Utility.messageBox(this, "文件下载路径为空");
			}
			else {
				// Any earlier copy at the target path is removed before the first block is written
				// there.
				new File(getPath()).delete();
				pd = getProgressDialog("正在下载...");
				// The download starts at block 0 with blocks of 200*1024 = 204800 bytes, and each
				// reply comes back as MSG_WHAT_DownloadFile.
				Utility.downLoadFileByBlock(str_docPath, "文档",Globle.curUser.Corp_ID, 0, 200*1024, PaymentDetailActivity.this.handler, MSG_WHAT_DownloadFile);
			}
		}
	public Handler handler=new Handler(new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			receiveFile(msg);
			// Returning true marks every message as handled by this callback.
			return true;
		}
	});
	private void receiveFile(Message msg){
		if (msg.what == MSG_WHAT_DownloadFile) {
			String resp = msg.obj.toString();
			// The payload is read before branching because it is both the block content on success
			// and the error text on failure.
			String data = Utility.getQueryResultData(resp);
			if (resp.equals("timeout")) {
				dismissPD(pd);
				// The partial file is deleted so a later tap downloads again instead of opening an
				// incomplete file.
				new File(getPath()).delete();
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			}
			else if (Utility.isQuerySuccess(resp)) {
				FileUtil.CombFileBlock(getPath(), data);
				int totalBlock = Integer.parseInt(Utility.getDownloadFileTotalBlock(resp));
				int blockNum = Integer.parseInt(Utility.getDownloadFileBlockNum(resp));
				int progress = FileUtil.getDownloadProgress(totalBlock, blockNum);
				pd.setProgress(progress);
				// Blocks are numbered from 0. With totalBlock 3, replies for blocks 0 and 1
				// request the next block, and block 2 equals totalBlock-1, which ends the
				// download.
				if ((totalBlock -1) > blockNum) {// 如果下载块数小于总块数-1继续下载
					Utility.downLoadFileByBlock(str_docPath, "文档", Globle.curUser.Corp_ID, (blockNum + 1), 200 * 1024,
							handler, MSG_WHAT_DownloadFile);
				} else if ((totalBlock - 1) == blockNum) {
					dismissPD(pd);
					btn_DorS.setText("查看");
				}
			}
			else {
				dismissPD(pd);
				new File(getPath()).delete();
				// These branches match the server's error text to show a more specific failure
				// message.
				if(data.equals("文件内容为空.")){
					Utility.messageBox(PaymentDetailActivity.this, 
							"下载失败，文件内容为空.");
				}
				else if(data.equals("文件不存在.")){
					Utility.messageBox(PaymentDetailActivity.this, 
							"下载失败，文件不存在");
				}
				else {
					Utility.messageBox(PaymentDetailActivity.this, 
							"下载失败,与服务器交互出现故障");
				}
			}
		}
	}
}
