/*
 * Creates a new payment receipt for an order, or edits an existing one, with an optional attached
 * document. The Intent extra requestCode picks the mode: 2 builds an empty form, and any other
 * value loads a Receive for editing (3 is the edit value that the spinner and submit paths check).
 * Every network step goes through Utility or FileUtil calls, which post their replies to the
 * single handler. Each reply then starts the next step: a free-space check, a confirmation, an
 * optional server delete, a block-by-block upload, and finally an insert or update. The fields pd,
 * str_downloadlink, requestCode and d_TotalAmount carry state between these asynchronous steps.
 */
package com.qualezo.paidactivity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.activity.BaseActivity;
import com.qualezo.adpter.MaxLengthWatcher;
import com.qualezo.model.Receive;
import com.qualezo.shujucaiji.FileExplorerActivity;
import com.qualezo.tool.FilePath;
import com.qualezo.tool.FileUtil;
import com.qualezo.tool.Globle;
import com.qualezo.tool.LogUtil;
import com.qualezo.tool.Utility;
import com.qualezo.yidongxiaoshou.OrderManagerActivity;

import java.io.File;
import java.util.List;

/**
 * The activity is the click listener for every tappable view, and the handler is an instance
 * member, so its callbacks can reach the fields and the current dialog directly.
 */
@SuppressWarnings("unchecked")
@SuppressLint("HandlerLeak")
public class NewReceiveActivity extends BaseActivity implements OnClickListener 
{
	private EditText	 et_orderID, et_custID, et_amount, et_receiveDate, et_invoiceNo;
	private EditText et_docPath, et_rem, et_balance;
	private Spinner sp_receiveType, sp_transType;
	private TextView tv_title, tv_docOperate;
	private Button btn_DorS, btn_deleteDoc;
	/**
	 * One progress dialog is shared by all asynchronous steps. Each step replaces it, and result
	 * methods dismiss whatever it refers to at that moment.
	 */
	private ProgressDialog pd;
	
	/**
	 * 2 means a new receipt and 3 means an edit. The same value is also handed back to the caller
	 * as the result code when a save succeeds.
	 */
	private int requestCode;
	/**
	 * The two type strings always hold the spinner text that is currently shown; getData copies
	 * them into the record.
	 */
	private String str_id, str_receiveID, str_receiveType = "", str_transType = "";
	/**
	 * str_downloadlink is the attached document's name on the server. getPath also uses it as the
	 * local file name inside the download folder.
	 */
	private String str_createTime, str_custID, str_downloadlink;
	
	private ArrayAdapter<String> adapter, adapter1;
	// 当前订单金额
	private double d_TotalAmount;
	
	// What值
	private int MSG_WHAT_SubmitData = 1, MSG_WHAT_ConfirmSubmit = 2, MSG_WHAT_ConfirmUpdate = 3 ,
			MSG_WHAT_SetResult = 4, MSG_WHAT_SelectDate = 5, MSG_WHAT_GetCorpFreeSpace = 6,
			MSG_WHAT_ConfirmSubmitDoc = 7, MSG_WHAT_DeleteFile = 8, MSG_WHAT_SubmitFile = 9,
			MSG_WHAT_DownloadFile = 10, MSG_WHAT_DeleteDoc = 11 , MSG_WHAT_InitData = 12;
	
	/**
	 * initView must run before loadIntentData, which writes into the views. loadIntentData must
	 * run before the spinner setup, which reads the loaded type strings to choose the initial
	 * selection.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView, or the call fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_newreceive);
		initView();
		loadIntentData();
		//获取收款方式
		initReceiveType();
		//获取交易类型
		initTransType();
	}
	
	private void initView() 
	{
		et_orderID = (EditText) findViewById(R.id.newreceive_orderID);
		et_custID = (EditText) findViewById(R.id.newreceive_custID);
		et_amount = (EditText) findViewById(R.id.newreceive_amount);
		et_receiveDate = (EditText) findViewById(R.id.newreceive_receivedate);
		et_invoiceNo = (EditText) findViewById(R.id.newreceive_invoiceno);
		et_docPath = (EditText) findViewById(R.id.newreceive_docpath);
		et_rem = (EditText) findViewById(R.id.newreceive_rem);
		sp_receiveType = (Spinner) findViewById(R.id.newreceive_receivetype);
		sp_transType = (Spinner) findViewById(R.id.newreceive_transtype);
		btn_DorS = (Button) findViewById(R.id.newreceive_downOrsee);
		btn_deleteDoc = (Button) findViewById(R.id.newreceive_deleteDoc);
		tv_docOperate = (TextView) findViewById(R.id.newreceive_docOperate);
		tv_title = (TextView) findViewById(R.id.newreceive_title);
		et_balance = (EditText) findViewById(R.id.newreceive_balance);
		
		btn_DorS.setOnClickListener(this);
		btn_deleteDoc.setOnClickListener(this);
		findViewById(R.id.newreceive_back).setOnClickListener(this);
		findViewById(R.id.newreceive_submit).setOnClickListener(this);
		et_orderID.setOnClickListener(this);
		et_receiveDate.setOnClickListener(this);
		// The order, date and document fields react to taps by opening pickers rather than by
		// taking typed input.
		et_docPath.setOnClickListener(this);
		
		// 金额
		et_amount.addTextChangedListener(new MaxLengthWatcher(this, 20, et_amount, true));
		// 发票号
		et_invoiceNo.addTextChangedListener(new MaxLengthWatcher(this, 100, et_invoiceNo));
	}
	
	@SuppressWarnings("deprecation")
	private void loadIntentData()
	{
		// A missing extra gives 0, so anything other than 2 takes the edit branch below.
		requestCode = getIntent().getIntExtra("requestCode",0);
		if(requestCode!=2)
		{
			tv_title.setText("编辑收款");
			Receive receive = (Receive) getIntent().getSerializableExtra("Receive");
			str_id = receive.id;
			str_receiveID = receive.Receive_ID;
			str_receiveType = receive.Receive_Type;
			str_transType = receive.TransType;
			str_createTime = receive.CreateDate;
			str_downloadlink = receive.DocPath;
			str_custID = receive.Cust_ID;
			// In edit mode, TotalAmount must be a numeric string; if the extra is missing,
			// parseDouble throws.
			d_TotalAmount = Double.parseDouble(getIntent().getStringExtra("TotalAmount"));
			
			et_orderID.setText(receive.Order_ID);
			et_custID.setText(receive.Cust_Name);
			et_amount.setText(receive.Amount);
			et_invoiceNo.setText(receive.InvoiceNo);
			et_rem.setText(receive.Rem);
			et_receiveDate.setText(Utility.separateDate(receive.Receive_Date));
			
			btn_DorS.setVisibility(View.VISIBLE);
			btn_deleteDoc.setVisibility(View.VISIBLE);
			tv_docOperate.setVisibility(View.VISIBLE);
			
			// The balance is loaded only when the record has an order. The query opens a progress
			// dialog, and setBalanceAmount closes it.
			if(receive.Order_ID!=null&&!receive.Order_ID.equals(""))
			{
				queryReceivedAmount(receive.Order_ID);
			}
			
			if(receive.DocPath!=null&&!receive.DocPath.equals(""))
			{
				// The existing document name goes in the hint, not the text, so doSubmit's
				// empty-text test still reads as "no new file chosen" and keeps the current
				// attachment.
				et_docPath.setHint(receive.DocPath);
			}
			
			// If the document was already downloaded into the local folder, the button switches to
			// its view label and opens the file instead of downloading it again.
			File file = new File(getPath());
			if(file.exists())
			{
				btn_DorS.setText("查看");
			}
		}
	}
	
	private void initReceiveType()
	{
		// In edit mode, the loop picks the entry equal to the stored type; if the stored value is
		// the second label, index becomes 1. With no match, the first entry stays selected.
		String[] receiveType={"预收款","按订单收款"};
		int index = 0;
		if(requestCode == 3)
		{
			for (int i = 0; i < receiveType.length; i++) 
			{
				if(str_receiveType.equals(receiveType[i]))
				{
					index = i;
				}
			}
		}
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, receiveType);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_receiveType.setAdapter(adapter);
		sp_receiveType.setSelection(index);
		// The listener keeps str_receiveType equal to whatever item is shown.
		sp_receiveType.setOnItemSelectedListener(new OnItemSelectedListener() 
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
			{
				str_receiveType = adapter.getItem(position);
			}

			public void onNothingSelected(AdapterView<?> arg0) 
			{
				
			}
		});
	}
	
	private void initTransType()
	{
		String[] transType={"现金","支票","扣除预收款"};
		int index = 0;
		// Uses the same matching as initReceiveType; an unknown stored value falls back to the
		// first entry.
		if(requestCode == 3)
		{
			for (int i = 0; i < transType.length; i++) 
			{
				if(str_transType.equals(transType[i]))
				{
					index = i;
				}
			}
		}
		adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, transType);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_transType.setAdapter(adapter1);
		sp_transType.setSelection(index);
		sp_transType.setOnItemSelectedListener(new OnItemSelectedListener() 
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
			{
				str_transType = adapter1.getItem(position);
			}

			public void onNothingSelected(AdapterView<?> arg0) 
			{
				
			}
		});
	}
	
	
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		case R.id.newreceive_back:		//返回
			finish();
			break;
			
		case R.id.newreceive_submit:	//提交
			if(checkInput())
			{
				doSubmit();
			}
			break;
			
		case R.id.newreceive_orderID:	// 订单
			Intent oIntent = new Intent();
			oIntent.putExtra("requestCode", 4);
			oIntent.setClass(this, OrderManagerActivity.class);
			// The order picker answers through onActivityResult, which branches on resultCode 4
			// rather than on the request code.
			startActivityForResult(oIntent, 4);
			break;
			
		case R.id.newreceive_receivedate:	// 收款日期
			Utility.selectDate("", this, handler, MSG_WHAT_SelectDate);
			break;
			
		case R.id.newreceive_docpath:	// 文件
			Intent docIntent = new Intent();
			docIntent.putExtra("requestCode", 7);
			docIntent.setClass(this, FileExplorerActivity.class);
			startActivityForResult(docIntent, 7);
			break;
			
		case R.id.newreceive_downOrsee:	// 下载或查看
			// The button label doubles as state: the view label is set only when the local copy
			// exists, either at load time or after the last block of a download.
			if(btn_DorS.getText().toString().equals("查看"))
			{
				File file = new File(getPath());
				FileUtil.openFile(NewReceiveActivity.this, file);
			}
			else
			{
				downloadFile();
			}
			break;
		
		case R.id.newreceive_deleteDoc:	// 清空附件
			// Clearing the attachment deletes the server copy of str_downloadlink; deleteDocResult
			// updates the form afterwards.
			pd = ProgressDialog.show(this, "", "正在删除...");
			Utility.deleteFile(str_downloadlink, Globle.curUser.Corp_ID, handler, MSG_WHAT_DeleteDoc);
			break;
		}
	}
	/*
	 * onActivityResult(接收返回参数)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Results are told apart by resultCode (4 for an order, 7 for a document), not by the
		// request code the picker was started with.
		super.onActivityResult(requestCode, resultCode, data);
		// 4: 选择订单返回, 7: 选择文档返回
		if(resultCode == 4)
		{
			// A blank or missing total counts as 0. Example: total "1000" with 300 already
			// received gives a balance of 700, while a blank total gives -300.
			String totalAmount = data.getStringExtra("TotalAmount");
			if(totalAmount!=null&&!totalAmount.trim().equals(""))
			{
				d_TotalAmount = Double.parseDouble(totalAmount);
			}
			else
			{
				d_TotalAmount = 0;
			}
			String strOderID = data.getStringExtra("Order_ID");
			if(strOderID!=null)
			{
				et_orderID.setText(strOderID);
				// 以前收款金额
				queryReceivedAmount(strOderID);
				
			}
			
			// Cust_ID is overwritten even when the extra is null, while the displayed name changes
			// only when one is returned.
			str_custID = data.getStringExtra("Cust_ID");
			String strCustName = data.getStringExtra("Cust_Name");
			if(strCustName != null )
			{
				et_custID.setText(strCustName);
			}
		}
		else if(resultCode == 7)
		{
			// The chosen document's local path goes into the field as text; doSubmit and the
			// upload steps later read that text as the file to send.
			String path = data.getData().getPath();
			if(path!=null)
			{
				et_docPath.setText(path);
			}
			else
			{
				et_docPath.setText("");
			}
		}
	}
	/**
	 *  selectDate(选择日期)
	 */
	private void selectDate(Message msg)
	{
		// msg.obj carries the picked date; separateDate formats it for display, and getData
		// reverses this with combineDateString.
		if(msg.what == MSG_WHAT_SelectDate)
		{
			String str_selectedDate = msg.obj.toString();
			String separated = Utility.separateDate(str_selectedDate);
			et_receiveDate.setText(separated);
		}
	}
	/*
	 * getPath(获取文件路径)
	 */
	private String getPath()
	{
		String str_filePath;
		// The base folder comes from the "Path" preference, or a default MCRM folder when that is
		// empty. Example: preference "/sdcard/x" and link "a.doc" give "/sdcard/x/a.doc". With no
		// link, it returns "".
		if(Utility.ReadPreference(NewReceiveActivity.this,"Path").equals(""))
		{
			str_filePath=FilePath.getFilePath( File.separator +"MCRM"+ File.separator);
		}
		else
		{
			str_filePath= Utility.ReadPreference(NewReceiveActivity.this,"Path")+File.separator;
		}
		
		if(str_downloadlink==null||str_downloadlink.equals(""))
		{
			return "";
		}
		
		str_filePath = str_filePath + str_downloadlink;
		return str_filePath;
	
	}
	/**
	 *  checkInput(检查输入项)
	 */
	private boolean checkInput()
	{
		// Fields are checked in order; the first empty one shows its message and stops the save.
		// Balance, document and remark are optional.
		boolean flag = false;
		if(et_orderID.getText().toString().trim().equals(""))
		{
			Utility.messageBox(this, "请选择订单号");
		}
		else if(et_custID.getText().toString().trim().equals(""))
		{
			Utility.messageBox(this, "请选择客户");
		}
		else if(et_amount.getText().toString().trim().equals(""))
		{
			Utility.messageBox(this, "请输入收款金额");
		}
		else if(et_receiveDate.getText().toString().trim().equals(""))
		{
			Utility.messageBox(this, "请输入收款日期");
		}
		else if(et_invoiceNo.getText().toString().trim().equals(""))
		{
			Utility.messageBox(this, "请输入发票号");
		}
		else
		{
			flag = true;
		}
		return flag;
	}
	/**
	 *  doSubmit(提交操作)
	 */
	private void doSubmit()
	{
		//2新建收款，3修改收款
		if(et_docPath.getText().toString().trim().equals("")&&requestCode == 2)
		{	LogUtil.e("/*****/", "1");
			//确定提交吗
			Utility.confirmMessageBox(this, "你确定要提交收款信息吗？", handler, MSG_WHAT_ConfirmSubmit);
		}
		else if(requestCode == 2&&!et_docPath.getText().toString().trim().equals(""))
		{	LogUtil.e("/*****/", "2");
			//确认空间大小
			queryCorpFreeSpace();
		}
		else if(requestCode == 3&&!et_docPath.getText().toString().trim().equals(""))
		{	LogUtil.e("/*****/", "3");
			// When a new file is chosen, both modes first ask for the company's free space;
			// getCorpFreeSpace then continues the chain. A requestCode other than 2 or 3 matches
			// no branch, so nothing is submitted.
			queryCorpFreeSpace();
		}
		else if(requestCode == 3&&et_docPath.getText().toString().trim().equals(""))
		{	LogUtil.e("/*****/", "4");
			// An edit with no new file skips the upload; after confirmation, updateData() keeps
			// the current str_downloadlink.
			Utility.confirmMessageBox(this, "你确定要提交收款信息吗？", handler, MSG_WHAT_ConfirmUpdate);
		}
	}
	/**
	 *  queryCorpFreeSpace(查询企业可用空间)
	 */
	private void queryCorpFreeSpace()
	{
		Utility.checkLoadStatus(this);
		// The reply comes back as MSG_WHAT_GetCorpFreeSpace and is handled by getCorpFreeSpace.
		Utility.getCorpFreeSpace(Globle.curUser.Corp_ID, handler, MSG_WHAT_GetCorpFreeSpace);
	}
	/**
	 *  getCorpFreeSpace(获取公司的可用空间)
	 */
	private void getCorpFreeSpace(Message msg)
	{
		if(msg.what == MSG_WHAT_GetCorpFreeSpace)
		{
			String resp = msg.obj.toString();
			if(resp.equals("timeout"))
			{
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			}
			else if(Utility.isQuerySuccess(resp))
			{
				String data = Utility.getQueryResultData(resp);
				//空闲空间
				double freeSpaceSize = Double.parseDouble(data);
				//上传文件大小
				File file = new File(et_docPath.getText().toString().trim());
				// Converts the byte length to megabytes and compares it directly with the server's
				// figure. Example: 3,145,728 bytes gives 3.0, so a free value of "2.5" refuses the
				// upload.
				double fileSize =  file.length()/(1024.0*1024);
				if(freeSpaceSize >= fileSize)
				{
					Utility.confirmMessageBox(this, "您确定要提交收款信息吗？", handler, MSG_WHAT_ConfirmSubmitDoc);
				}
				else
				{
					Utility.messageBox(this, "您企业的可用空间不足,不能上传文档！");
				}
			}
			else
			{
				Utility.messageBox(this, "提交失败，您的企业尚未分配空间");
			}
		}
	}
	/**
	 *  confirmSubmitDoc(确定提交文件)
	 */
	private void confirmSubmitDoc(Message msg)
	{
		if(msg.what == MSG_WHAT_ConfirmSubmitDoc)
		{
			// "Ok" is the reply posted when the user confirms the dialog.
			if(msg.obj.toString().equals("Ok"))
			{
				if(requestCode == 3)
				{
					pd = ProgressDialog.show(this, "", "准备提交...");
					// When editing, the old server file is deleted first; deleteFileResult then
					// starts the upload.
					Utility.deleteFile(str_downloadlink, Globle.curUser.Corp_ID, handler, MSG_WHAT_DeleteFile);
				}
				else if(requestCode == 2)
				{
					submitFile();
				}
			}
		}
	}
	/**
	 *  deleteFileResult(删除文件结果)
	 */
	private void deleteFileResult(Message msg)
	{
		if(msg.what == MSG_WHAT_DeleteFile)
		{
			dismissPD(pd);
			// Any reply other than a timeout, success or failure alike, goes on to the upload.
			if(msg.obj.toString().equals("timeout"))
			{
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			}
			else
			{
				submitFile();
			}
		}
	}
	
	private void submitFile()
	{
		pd = getProgressDialog("上传文档...");
		String pathStr = et_docPath.getText().toString().trim();
		// The server name is "receive" plus the end taken from the chosen path.
		String end = FileUtil.getPathEnd(pathStr);
		// Later blocks are sent by blockFileUploadResult, which listens for what 0 instead of a
		// named constant. Each block it requests again names MSG_WHAT_SubmitFile, which
		// uploadFileResult handles.
		FileUtil.cutFileUpload("文档", pathStr,"receive"+end, handler, MSG_WHAT_SubmitFile);
	}
	
	private void blockFileUploadResult(Message msg)
	{
		// 文件块上传返回的What值为0
		if(msg.what == 0)
		{
			LogUtil.e("文件块上传返回", msg.obj.toString()+"*******************");
			String resp = msg.obj.toString();
			//超时情况
			if(resp.equals("timeout"))
			{
				dismissPD(pd);
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			}
			//查询成功再比较上传进度是否完成，未完成则继续上传文件块
			else if(Utility.isQuerySuccess(resp))
			{
				String fileName = Utility.getQueryResultData(resp);
				String pathStr = et_docPath.getText().toString().trim();
				// Progress is worked out from the name the server returned and the local file.
				int progress = FileUtil.getUploadProgress(fileName, pathStr);
				pd.setProgress(progress);
				FileUtil.blockFileUpload("文档", pathStr, fileName, handler, MSG_WHAT_SubmitFile);
			}
			//系统遇到问题
			else
			{
				dismissPD(pd);
				Utility.messageBox(this,"文档上传失败，与服务器交互故障");
			}
		}
	}
	
	private void uploadFileResult(Message msg)
	{
		if(msg.what ==  MSG_WHAT_SubmitFile)
		{
			if(msg.obj.toString().equals("timeout"))
			{
				dismissPD(pd);
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			}
			else if(Utility.isQuerySuccess(msg.obj.toString()))
			{
				// On success, the reply data is the server link, which becomes the record's
				// DocPath. The dialog stays open until submitResult closes it after the save.
				String link = Utility.getQueryResultData(msg.obj.toString());
				if(requestCode == 3)
				{
					updateData(link);
				}
				else
				{
					submitData(link);
				}
			}
			else
			{
				dismissPD(pd);
				Utility.messageBox(this, "文档上传失败，与服务器交互故障");
			}
		}
	}
	/**
	 *  downloadFile(下载文件)
	 */
	private void downloadFile()
	{
		
		if(str_downloadlink!=null&&!str_downloadlink.trim().equals(""))
		{
			// Any earlier local copy is removed before the blocks are written to that path.
			new File(getPath()).delete();
			pd = getProgressDialog("正在下载...");
			// 从第0块开始下载，每块204800字节
			Utility.downLoadFileByBlock(str_downloadlink, "文档",  Globle.curUser.Corp_ID,
					0, 204800, handler, MSG_WHAT_DownloadFile);
		}
		else
		{
			Utility.messageBox(this, "文件下载路径为空");
		}
	}
	/**
	 *  receiveBlockFile(接收文件块)
	 */
	private void receiveBlockFile(Message msg)
	{
		if(msg.what == MSG_WHAT_DownloadFile)
		{
			String resp = msg.obj.toString();
			LogUtil.e("下载附件返回", resp);
			// The data is read before the timeout test because the failure branch uses it to
			// choose its message.
			String data = Utility.getQueryResultData(resp);
			//超时情况
			if(resp.equals("timeout"))
			{
				new File(getPath()).delete();
				dismissPD(pd);
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			}
			//查询成功再比较下载进度是否完成，未完成则继续下载文件块
			else if(Utility.isQuerySuccess(resp))
			{
				FileUtil.CombFileBlock(getPath(), data);
				// Blocks are numbered from 0. Example: with totalBlock 3, blocks 0 and 1 each
				// request the next block; after block 2, totalBlock-1 equals blockNum, so the
				// dialog closes and the button switches to its view label.
				int totalBlock = Integer.parseInt(Utility.getDownloadFileTotalBlock(resp));
				int blockNum = Integer.parseInt(Utility.getDownloadFileBlockNum(resp));
				int progress = FileUtil.getDownloadProgress(totalBlock, blockNum);
				pd.setProgress(progress);
				if(totalBlock-1>blockNum)
				{
					Utility.downLoadFileByBlock(str_downloadlink, "文档", Globle.curUser.Corp_ID, blockNum+1, 
							204800, handler, MSG_WHAT_DownloadFile);
				}
				else if(totalBlock-1 == blockNum)
				{
					dismissPD(pd);
					btn_DorS.setText("查看");
				}
			}
			//系统遇到问题
			else
			{
				dismissPD(pd);
				if(data.equals("文件内容为空."))
				{
					Utility.messageBox(this, "下载失败，文件内容为空.");
				}
				else if(data.equals("文件不存在."))
				{
					Utility.messageBox(this, "下载失败，文件不存在");
				}
				else
				{
					Utility.messageBox(this,"下载失败,与服务器交互出现故障");
				}
			}
		}
	}
	/*
	 * getData(获取输入信息)
	 */
	private Receive getData()
	{   
		Receive receive = new Receive();
		receive.Order_ID = et_orderID.getText().toString().trim();
		receive.Cust_ID = str_custID;
		receive.Receive_Type = str_receiveType;
		receive.Amount = et_amount.getText().toString().trim();
		//收款时间
		receive.Receive_Date = Utility.combineDateString(et_receiveDate.getText().toString().trim());
		receive.TransType = str_transType;
		// Invoice number and remark go through Utility.ReplaceString before being stored.
		receive.InvoiceNo = Utility.ReplaceString(et_invoiceNo.getText().toString().trim());
		receive.Rem = Utility.ReplaceString(et_rem.getText().toString().trim());
		
		receive.Operator_ID = Globle.curUser.User_ID;
		receive.Review_ID = Globle.curUser.Superviser;
		receive.UpdaterID = Globle.curUser.User_ID;
		receive.Corp_ID = Globle.curUser.Corp_ID;
		// The dates are a MySQL DATE_FORMAT(NOW()) expression string, not a device timestamp.
		// Updates replace CreateDate with the stored str_createTime, so in that case only
		// UpdateDate keeps the expression.
		receive.CreateDate = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		receive.UpdateDate = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		
		return receive;
	}
	/*
	 * submitData(提交信息)
	 */
	private void submitData(String docPath)
	{
		// This overload runs after an upload and reuses the upload's progress dialog instead of
		// opening its own.
		Receive dr = getData();
		dr.DocPath = docPath;
		String strData = Globle.gson.toJson(dr);
		Utility.createIdInsertForData("a_receive", strData, handler, MSG_WHAT_SubmitData);
	}
	/*
	 * updateData(修改信息)
	 */
	private void updateData(String docPath)
	{
		Receive receive = getData();
		receive.DocPath = docPath;
		// id, Receive_ID and CreateDate are the only fields taken from the loaded record;
		// everything else comes from the form.
		receive.id = str_id;
		receive.Receive_ID = str_receiveID;
		receive.CreateDate = str_createTime;
		String strData = Globle.gson.toJson(receive);
		Utility.updateForData("a_receive", strData, handler, MSG_WHAT_SubmitData);
	}
	/**
	 *  confirmSubmit(确定提交操作结果)
	 */
	private void confirmSubmit(Message msg)
	{
		if(msg.what == MSG_WHAT_ConfirmSubmit)
		{
			if(msg.obj.toString().equals("Ok"))
			{
				// This is the no-file path, so the no-argument overload opens its own dialog and
				// leaves DocPath unset.
				submitData();
			}
		}
	}
	/**
	 * confirmUpdate(确定更新操作)
	 */
	private void confirmUpdate(Message msg)
	{
		if(msg.what == MSG_WHAT_ConfirmUpdate)
		{
		   if(msg.obj.toString().equals("Ok"))
		   {
			   updateData();
		   }
		}
	}
	/*
	 * submitData(提交信息)
	 */
	private void submitData()
	{
		// DocPath is left unset here because no file was chosen.
		pd = ProgressDialog.show(this,"","正在提交...");
		Receive dr = getData();
		String strData = Globle.gson.toJson(dr);
		Utility.createIdInsertForData("a_receive", strData, handler, MSG_WHAT_SubmitData);
	}
	/*
	 * updateData(修改信息)
	 */
	private void updateData()
	{
		pd = ProgressDialog.show(this,"","正在更新...");
		Receive dr = getData();
		dr.id = str_id;
		dr.Receive_ID = str_receiveID;
		dr.CreateDate = str_createTime;
		// Keeps the current attachment. It is "" if the user cleared it earlier through
		// deleteDocResult.
		dr.DocPath = str_downloadlink;
		String strData = Globle.gson.toJson(dr);
		Utility.updateForData("a_receive", strData, handler, MSG_WHAT_SubmitData);
	}
	/**
	 *  submitResult(提交或修改的结果)
	 */
	private void submitResult(Message msg)
	{
		if(msg.what == MSG_WHAT_SubmitData)
		{
			// Closes the dialog left open by either the upload chain or the no-file save.
			dismissPD(pd);
			String resp = msg.obj.toString();
			if(resp.equals("timeout"))
			{
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			}
			else if(Utility.isQuerySuccess(resp))
			{
				// Success shows a dialog that posts MSG_WHAT_SetResult, which closes the screen.
				Utility.confirmMessageBox2(this, "提交成功。", handler, MSG_WHAT_SetResult);
			}
			else
			{
				Utility.messageBox(this, "提交失败,与服务器交互出现故障");
			}
		}
	}
	/**
	 *  setResult(设定是否执行)
	 */
	private void setResult(Message msg)
	{
		if(msg.what == MSG_WHAT_SetResult)
		{
			// Hands requestCode (2 or 3) back to the caller as the result code.
			setResult(requestCode);
			finish();
		}
	}
	/**
	 *  deleteDocResult(删除文件结果)
	 */
	private void deleteDocResult(Message msg)
	{
		if(msg.what == MSG_WHAT_DeleteDoc)
		{
			dismissPD(pd);
			String str_msg = msg.obj.toString();
			if(str_msg.equals("timeout"))
			{
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			}
			else if(Utility.isQuerySuccess(str_msg))
			{
				// Success and failure both clear the link and the field, so later saves treat the
				// record as having no attachment.
				str_downloadlink = "";
				et_docPath.setText("");
				et_docPath.setHint("点击选择文档");
				Utility.messageBox(this, "删除成功。");
			}
			else
			{
				str_downloadlink = "";
				et_docPath.setText("");
				et_docPath.setHint("点击选择文档");
				Utility.messageBox(this, "删除失败，文件不存在。");
			}
		}
	}
	/**
	 *  queryReceivedAmount(查询以前收款)
	 */
	private void queryReceivedAmount(String orderID)
	{
		pd = ProgressDialog.show(this, "", "正在加载余额...");
		// Filters on the current user, the company and the order. Single quotes in the order ID
		// are doubled, so O'1 is sent as O''1.
		Utility.querryForData("v_receive", 
				"Operator_ID = '"+Globle.curUser.User_ID+"' and Corp_ID = '"+Globle.curUser.Corp_ID+"'" +
						" and Order_ID = '"+orderID.replace("'", "''")+"'", handler, MSG_WHAT_InitData);
	}
	/**
	 *  setBalanceAmount(查询收款结果)
	 */
	private void setBalanceAmount(Message msg)
	{
		if(msg.what == MSG_WHAT_InitData)
		{
			dismissPD(pd);
			String str_resp = msg.obj.toString();
			if(str_resp.equals("timeout"))
			{
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			}
			else if(Utility.isQuerySuccess(str_resp))
			{
				List<Receive> list = Globle.gson.fromJson(
						Utility.getQueryResultRowsStr(str_resp),
						new TypeToken<List<Receive>>(){}.getType());
				double rAmount=0;
				for (int i = 0; i < list.size(); i++) 
				{
					// Adds up each earlier Amount. Example: a total of 1000 and rows of 300 and
					// 200 give a balance of 500.
					rAmount = rAmount + Double.parseDouble(list.get(i).Amount);
				}
				double balance = d_TotalAmount - rAmount;
				et_balance.setText((balance)+"");
			}
			else
			{
				Utility.messageBox(this, "加载失败，与服务器交出现故障");
			}
		}
	}
	/**
	 *  按What值分发消息
	 */
	public Handler handler = new Handler(new Handler.Callback() {
		// Every message is offered to each method in turn. Each method acts only when msg.what
		// matches its own value, so the call order here does not decide which one runs. Returning
		// true marks the message as handled.
		public boolean handleMessage(Message msg) 
		{
			getCorpFreeSpace(msg);		// 获取公司的可用空间
			confirmSubmitDoc(msg);		// 确定提交文件
			deleteFileResult(msg);		// 删除文件结果            删除服务器文件
			uploadFileResult(msg);		// 上传文件结果            上传文件
			receiveBlockFile(msg);		// 接收文件块
			selectDate(msg);			// 选择日期 
			confirmSubmit(msg);			// 确定提交操作结果
			confirmUpdate(msg);			// 确定更新操作
			submitResult(msg);			// 提交或修改的结果
			setResult(msg);				// 设定是否执行
			deleteDocResult(msg);		// 删除文件结果    清空附件
			setBalanceAmount(msg);		// 查询收款结果
			blockFileUploadResult(msg);	// 文件块上传结果
			return true;
		}
	});
}
