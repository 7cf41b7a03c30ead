/*
 * Shows one receipt record passed in the intent under "Receive" and lets the user download its
 * attached document block by block, or open it once it is stored locally. loadIntentData fills the
 * views and sets str_docPath, which getPath joins to the storage folder to find the local file; if
 * that file already exists, the button is switched to its view label. The button either opens the
 * file or calls downloadFile, which requests block 0. Replies reach receiveFile through handler,
 * which appends each block and requests the next. At the end it switches the button, or on failure
 * deletes the partial file and reports the error.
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
import com.qualezo.model.Receive;
import com.qualezo.tool.FilePath;
import com.qualezo.tool.FileUtil;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.io.File;
import java.io.IOException;

public class ReceiveDetailActivity extends BaseActivity 
{
	private TextView tv_receiveID, tv_orderID ,tv_custID,tv_receiveType,
	tv_amount,tv_receiveDate,tv_transType,tv_invoiceNo,tv_OperatorID,tv_docPath,tv_rem;
	/**
	 * The button's text is its state: the view label means the file is on disk, and any other text
	 * starts a download.
	 */
	private Button btn_DorS;    //其实是下载和查看合二为一了
	private ProgressDialog pd;
	private int MSG_WHAT_DownloadFile=1;
	private String str_docPath;      //从服务器上得到的路劲
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);    //隐藏标题栏
		
		setContentView(R.layout.activity_receivedetail);
		initView();
		loadIntentData();
	}
	
	 /**
	  * Built with a Callback, so every message goes to receiveFile, which checks the what value
	  * itself; returning true marks the message handled.
	  */
	 public Handler handler=new Handler(new Handler.Callback() 
	 {	
		@Override
		public boolean handleMessage(Message msg) 
		{
			receiveFile(msg);
			return true;
		}
	 });

	/*    初始化视图           */
	private void initView()
	{
		tv_receiveID=(TextView) findViewById(R.id.receivedetail_receiveID);
		tv_orderID=(TextView) findViewById(R.id.receivedetail_orderID);
		tv_custID=(TextView) findViewById(R.id.receivedetail_custID);
		tv_receiveType=(TextView) findViewById(R.id.receivedetail_receivetype);
		tv_amount=(TextView) findViewById(R.id.receivedetail_amount);
		tv_receiveDate=(TextView) findViewById(R.id.receivedetail_receivedate);
		tv_transType=(TextView) findViewById(R.id.receivedetail_transtype);
		tv_invoiceNo=(TextView) findViewById(R.id.receivedetail_invoiceno);
		tv_OperatorID=(TextView) findViewById(R.id.receivedetail_operatorID);
		tv_docPath=(TextView) findViewById(R.id.receivedetail_docpath);
		tv_rem=(TextView) findViewById(R.id.receivedetail_rem);
		btn_DorS=(Button) findViewById(R.id.receivedetail_downOrsee);
		
		btn_DorS.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Compares against the literal text set in loadIntentData and receiveFile, so
				// changing that label means changing it in all three places.
				if(btn_DorS.getText().toString().equals("查看"))
				{
					File file=new File(getPath());
					FileUtil.openFile(ReceiveDetailActivity.this, file);            //打开此文件
				}
				else {
					downloadFile();    //下载
				}
			}
		});
		
		findViewById(R.id.receivedetail_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();   //返回上一页
			}
		});
	}
	
	
	/*      加载数据    */
	private void loadIntentData()
	{
		Receive r=(Receive) getIntent().getSerializableExtra("Receive");
		
		tv_receiveID.setText(r.Receive_ID);
		tv_orderID.setText(r.Order_ID);
		tv_custID.setText(r.Cust_Name);
		tv_receiveType.setText(r.Receive_Type);
		tv_amount.setText(r.Amount+"元");
		String date=r.Receive_Date;
		if(date!=null)
		{
			tv_receiveDate.setText(Utility.separateDate(date));
		}
		tv_transType.setText(r.TransType);
		tv_invoiceNo.setText(r.InvoiceNo);
		tv_OperatorID.setText(r.Operator_ID);
		tv_docPath.setText(r.DocPath);
		// Must be set before getPath is called below, since getPath returns an empty string while
		// str_docPath is null or empty.
		str_docPath=r.DocPath;
		tv_rem.setText(r.Rem);
		
		
		File file=new File(getPath());
		if(file.exists())
		{
			btn_DorS.setText("查看");                 //已经下载了，就应该变为查看状态
		}
		
	}
	
	
	/*       获得文件存储路径       */
	private String getPath()
	{
		String str_filePath="";
		if(Utility.ReadPreference(ReceiveDetailActivity.this, "Path").equals(""))
		{
			str_filePath=FilePath.getFilePath(File.separator+"MCRM"+File.separator);  //手机中下载路径
		}
		else 
		{
			str_filePath=Utility.ReadPreference(ReceiveDetailActivity.this, "Path")+File.separator;
		}
		// Returns "" when there is no document path or the joined path resolves outside the
		// storage folder; callers then build their File objects from that empty string.
		if(str_docPath==null||str_docPath.equals(""))
		{
			return "";
		}
		String str_fullPath=str_filePath+str_docPath;
		if(!isInsideFolder(str_filePath, str_fullPath))
		{
			return "";
		}
		return str_fullPath;
	}
	
	
	/*       判断文件是否位于存储目录内       */
	private boolean isInsideFolder(String folder, String path)
	{
		try {
			// Canonical paths resolve "..": with folder /sdcard/MCRM/ and DocPath "../a.txt", the
			// target becomes /sdcard/a.txt and is rejected. The separator added to base keeps
			// /sdcard/MCRM2/x from matching the prefix /sdcard/MCRM. If either path cannot be
			// resolved, the result is false.
			String base=new File(folder).getCanonicalPath();
			String target=new File(path).getCanonicalPath();
			String prefix=base.endsWith(File.separator)?base:base+File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	
	/*    点击下载按钮    */
	private void downloadFile()
	{
		// Checks the trimmed value, so a path of only spaces is reported as empty instead of being
		// sent to the server.
		if(str_docPath==null||str_docPath.trim().equals(""))
		{
			Utility.messageBox(ReceiveDetailActivity.this, "文件下载路径为空");
		}
		else 
		{
			//下载
			pd=getProgressDialog("正在下载...");    //加载进度条
			Utility.downLoadFileByBlock(str_docPath,"文档",Globle.curUser.Corp_ID,0,204800,handler,MSG_WHAT_DownloadFile);
		}
	}
	
	
	/*      接收返回文件数据  */
	private void receiveFile(Message msg)
	{
		if(msg.what==MSG_WHAT_DownloadFile)
		{
			String resp=msg.obj.toString();
			// Extracted before the timeout test because the failure branch below compares it with
			// the server's error texts.
			String data=Utility.getQueryResultData(resp);       //本块数据
			if(resp.equals("timeout"))
			{
				dismissPD(pd);
				// Blocks are appended to the file at getPath, so an interrupted download is
				// removed; otherwise loadIntentData would later find the partial file and offer it
				// through the view button.
				new File(getPath()).delete();    //删除未下载完整的文件
				Utility.messageBox(ReceiveDetailActivity.this, "操作超时，请检查网络后重试。");
				
			}
			else 
			{
				if(Utility.isQuerySuccess(resp))
				{
					FileUtil.CombFileBlock(getPath(), data);   //把数据块进行拼接  生成文件
					
					int totalBlock=Integer.parseInt(Utility.getDownloadFileTotalBlock(resp));
					int blockNum=Integer.parseInt(Utility.getDownloadFileBlockNum(resp));
					int progress=FileUtil.getDownloadProgress(totalBlock, blockNum);
					pd.setProgress(progress);    //进度条
					
					// Blocks are numbered from 0. With totalBlock 3, block 1's reply requests
					// block 2, and block 2's reply takes the completion branch.
					if((totalBlock-1)>blockNum)
					{
						Utility.downLoadFileByBlock(str_docPath,"文档",Globle.curUser.Corp_ID,blockNum+1,204800,handler,MSG_WHAT_DownloadFile);
						// Returning here skips the cleanup at the end, which would otherwise close
						// the dialog between blocks.
						return;    //继续下载下一块，保留进度条
					}
					else if((totalBlock-1)==blockNum)                       //此文件下载完毕后
					{
						dismissPD(pd);    //关闭进度条
						btn_DorS.setText("查看");
					}
				}
				else 
				{
					dismissPD(pd);    //关闭进度条
					new File(getPath()).delete();    //删除未下载完整的文件
					if(data.equals("文件内容为空."))
					{
						Utility.messageBox(ReceiveDetailActivity.this, "下载失败，文件内容为空.");
					}
					else if(data.equals("文件不存在."))
					{
						Utility.messageBox(ReceiveDetailActivity.this, "下载失败，文件不存在");
					}
					else 
					{
						Utility.messageBox(ReceiveDetailActivity.this, "下载失败,与服务器交互出现故障");
					}
				}
				// Reached on completion and on every failure; the field is cleared so the next
				// download creates a fresh dialog.
				if(pd!=null)         //主要是为了安全释放
				{
					pd.dismiss();    //关闭进度条
					pd=null;
				}
			}
		}
	}
		
}
