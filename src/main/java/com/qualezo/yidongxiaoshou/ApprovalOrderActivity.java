/*
 * Shows one order's details so an approver can release (下达) or reject (驳回) it, or, when opened
 * from order search, shows it read-only with its status. onCreate binds the views, fills the
 * header from the Order passed in the Intent and starts queries for the reviewer name, operator
 * name, received payments and order lines. Each query is handed myHandler and its own what code,
 * and every reply is read back through handleMessage. Approval rebuilds an Order from the fields
 * and sends an update; confirming success sets the activity result and closes. Attachments are
 * downloaded block by block, each reply asking for the next block.
 */
package com.qualezo.yidongxiaoshou;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.activity.BaseActivity;
import com.qualezo.model.Order;
import com.qualezo.model.Orderline;
import com.qualezo.model.Receive;
import com.qualezo.model.user;
import com.qualezo.tool.FilePath;
import com.qualezo.tool.FileUtil;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 订单审批详情
 */
public class ApprovalOrderActivity extends BaseActivity implements View.OnClickListener{

	
	/**
	 * 报价编号
	 */
	private TextView tv_quoteID;

	/**
	 * 订单编号
	 */
	private TextView tv_orderID;
	/**
	 * 客户名称
	 */
	private TextView tv_custID;
	/**
	 * 客户联系人
	 */
	private TextView tv_ContactID;
	/**
	 * 创建日期
	 */
	private TextView tv_orderDate;
	/**
	 * 交货日期
	 */
	private TextView tv_requireDate;
	/**
	 * 订单总金额
	 */
	private TextView tv_totalAmount;
	
	/**
	 * 未收款余额
	 */
	private TextView tv_balance;
	/**
	 * 业务员 
	 */
	private TextView tv_operatorID;
	/**
	 * 审批人
	 */
	private TextView tv_reviewID;

	/**
	 * 附件存放路径
	 */
	private TextView tv_docPath;

	/**
	 * 附注
	 */
	private TextView tv_rem;

	
	/**
	 * 下达按钮
	 */
	private Button btn_xiada;
	/**
	 * 驳回按钮
	 */
	private Button btn_bohui;
	
	/**
	 * 附件下载按钮
	 */
	private Button btn_DorS;
	

	/**
	 * 主键
	 */
	private String str_id;
	
	/**
	 * 订单编号
	 */
	private String str_OrderID;
	
	/**
	 * 客户编号
	 */
	private String str_custID;
	
	/**
	 * 客户联系人编码
	 */
	private String str_contactID;
	
	/**
	 * 代表业务员
	 */
	private String str_userID;
	/**
	 * 审批人
	 */
	private String reviewID;
	
	/**
	 * 创建时间
	 */
	private String str_createTime;
	
	/**
	 * Shared by line loading, approval submit and download; each ProgressDialog.show replaces this
	 * reference, so dismissPD closes whichever dialog was opened last.
	 */
	private ProgressDialog pd;
	
	/**
	 * 状态
	 */
	private TextView tv_status;
	/**
	 * Shown only when requestCode is 4, together with tv_status.
	 */
	private TextView tv_status_title;
	
	/**
	 * Looked up only in the requestCode 4 branch of loadIntentData and stays null otherwise.
	 */
	private TextView tv_title;
	
	/**
	 * 返回结果判断
	 */
	private int MSG_WHAT_InitlineData = 1;
	/**
	 * The what codes must stay distinct, because handleMessage passes every message to every
	 * handler method and each one acts only on its own code.
	 */
	private int MSG_WHAT_ConfirmXiada = 2;
	private int MSG_WHAT_Approval = 3;
	private int MSG_WHAT_QueryReviewID = 4;
	private int MSG_WHAT_ConfirmBohui = 5;
	private int MSG_WHAT_QueryUser = 6;
	private int MSG_WHAT_SetResult = 7;
	private int MSG_WHAT_DownloadFile = 8;
	private int MSG_WHAT_InitData = 9;
	
	
	/**
	 * 界面请求类型（判断是什么界面来的）
	 */
	private int requestCode;
	
	/**
	 * 订单明细数据
	 */
	private List<Map<String, String>> list_orderline = new ArrayList<Map<String, String>>();
	/**
	 * 保存明细key
	 */
	 String[] list_key={"Product_Name","UnitPrice","Number","Amount","Rem"};

	/**
	 * 明细行背景图片的id起始值
	 */
	private final int BackgroundTag = 30000;
	/**
	 * 明细行详情表格的id起始值
	 */
	private final int DetailTag = 40000;
	
	 /**
     * 订单总额
     */
	 private double d_totalAmount;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initView must run before loadIntentData, which writes into the views. loadIntentData
		// must run before initData, which reads str_OrderID.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_approvalorder);
		initView();
		loadIntentData();
		initData();
	}

	
	@SuppressLint("HandlerLeak")
	final Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			initLineData(msg);
			getReviewName(msg);
			getUserName(msg);
			confirmApproval(msg);
			confirmBohui(msg);
			approvalResult(msg);
			setResult(msg);
			receiveFile(msg);
			setBalanceAmount(msg);
		}
	};
	
	/**
	 * 初始化界面
	 */
	private void initView(){
		tv_quoteID = (TextView) findViewById(R.id.approvalorder_quote_id);
		tv_orderID = (TextView) findViewById(R.id.approvalorder_order_id);
		tv_custID = (TextView) findViewById(R.id.approvalorder_cust_name);
		tv_ContactID = (TextView) findViewById(R.id.approvalorder_contactor_id);
		tv_orderDate = (TextView) findViewById(R.id.approvalorder_order_date);
		tv_requireDate = (TextView) findViewById(R.id.approvalorder_require_date);
		tv_totalAmount = (TextView) findViewById(R.id.approvalorder_totalamount);
		tv_balance=(TextView) findViewById(R.id.approvalorder_balance);
		tv_operatorID = (TextView) findViewById(R.id.approvalorder_operatorid);
		tv_reviewID = (TextView) findViewById(R.id.approvalorder_reviewid);
		tv_docPath = (TextView) findViewById(R.id.approvalorder_docpath);
		tv_rem = (TextView) findViewById(R.id.approvalorder_rem);
		btn_xiada = (Button) findViewById(R.id.approvalorder_xiada);
		btn_bohui = (Button) findViewById(R.id.approvalorder_bohui);
		btn_DorS=(Button) findViewById(R.id.approvalorder_downOrsee);
		tv_status = (TextView) findViewById(R.id.approvalorder_status);
		tv_status_title = (TextView) findViewById(R.id.approvalorder_status_title);
		findViewById(R.id.approvalorder_back).setOnClickListener(this);
		btn_xiada.setOnClickListener(this);
		btn_bohui.setOnClickListener(this);
		btn_DorS.setOnClickListener(this);
	}
	
	/**
	 * 读取上个页面传过来的数据
	 */
	private void loadIntentData(){
		//requestCode = 4：订单查询
		requestCode = getIntent().getExtras().getInt("requestCode");
		// The caller supplies the whole Order, so the header fields are filled without a server
		// round trip.
		Order o = (Order)getIntent().getSerializableExtra("Order");
		
		str_id = o.id;
		str_OrderID = o.Order_ID;
		tv_orderID.setText(o.Order_ID);
		tv_quoteID.setText(o.Quote_ID);
		str_custID = o.Cust_ID;
		str_contactID = o.Contact_ID;
		tv_custID.setText(o.Cust_Name);
		tv_ContactID.setText(o.Contactor_Name);
		tv_orderDate.setText(Utility.separateDate(o.Order_Date));
		tv_requireDate.setText(Utility.separateDate(o.Require_Date));
		// The 元 suffix is stripped again in getData; for example "1200.5" is shown as "1200.5元"
		// and sent back as "1200.5".
		tv_totalAmount.setText(o.TotalAmount+"元");
		tv_docPath.setText(o.DocPath);
		tv_rem.setText(o.Rem);
		// setBalanceAmount uses d_totalAmount as the base for the balance. A null or empty amount
		// counts as 0.
		if(o.TotalAmount !=null && !o.TotalAmount.equals(""))
		d_totalAmount=Double.parseDouble(o.TotalAmount);
		else
			d_totalAmount=0;
		//判断是否存在附件
		File file = new File( getPath() );
		if(file.exists()){
			// onClick uses this label to choose between opening the local file and downloading it.
			btn_DorS.setText("查看");
		}
		str_userID = o.Operator_ID;
		reviewID = o.Review_ID;
		str_createTime = o.CreateTime;
		//查询审核人
		if(reviewID != null && !reviewID.equals("")){
			// Looks up the reviewer in a_user within the current user's Corp_ID. getReviewName
			// reads the reply.
			String condition = "User_ID = '"+reviewID+"' and Corp_ID = '"+Globle.curUser.Corp_ID+"'";
			Utility.querryForData("a_user", condition, myHandler, MSG_WHAT_QueryReviewID);
		}
		
		if(str_userID != null && !str_userID.equals("")){
			String strCondition= "User_ID = '"+str_userID+"' and Corp_ID = '"+Globle.curUser.Corp_ID+"'";
			Utility.querryForData("a_user", strCondition, myHandler, MSG_WHAT_QueryUser);
		}
		// requestCode 4 means order search: it turns the screen into a view-only detail page by
		// hiding both approval buttons and showing the status row.
		if(requestCode == 4){
			tv_title = (TextView) findViewById(R.id.approvalorder_title);
			tv_title.setText("订单详情");
			btn_bohui.setVisibility(View.GONE);
			btn_xiada.setVisibility(View.GONE);
			tv_status.setVisibility(View.VISIBLE);
			tv_status_title.setVisibility(View.VISIBLE);
			tv_status.setText(o.Status);
			findViewById(R.id.approvalorder_split).setVisibility(View.VISIBLE);
		}
      //根据订单编号查询
		queryReceivedAmount(str_OrderID);
	}
	
	/**
	 * 初始化数据
	 */
	private void initData(){
		Utility.checkLoadStatus(ApprovalOrderActivity.this);
		// Kept open until initLineData dismisses it, whatever the outcome.
		pd = ProgressDialog.show(ApprovalOrderActivity.this, "", "正在加载数据...");
		// Filters v_orderline to this order within the current user's corporation.
		String strData = "Order_ID ='"+str_OrderID+"' and Corp_ID = '"+Globle.curUser.Corp_ID+"' ";
		//发送订单明细请求
		Utility.querryForData("v_orderline", strData, myHandler, MSG_WHAT_InitlineData);
	}
	
	private void initLineData(Message msg){
		if (msg.what == MSG_WHAT_InitlineData) {
			// Dismissed first, so the dialog closes on timeout, success or error alike.
			dismissPD(pd);
			String str_resp = msg.obj.toString();
			if (str_resp.equals("timeout")) {
				Utility.messageBox(ApprovalOrderActivity.this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(str_resp)) {
				// 成功查询了要的信息
				list_orderline.clear();
				String data = Utility.getQueryResultRowsStr(str_resp);
				Gson gson = Globle.gson;
				List<Orderline> list = gson.fromJson(data, new TypeToken<List<Orderline>>() {
				}.getType());
				// Each Orderline is copied into a map keyed by field name. buildLayout only
				// displays the five keys listed in list_key.
				for (int i = 0; i < list.size(); i++) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("id", list.get(i).id); 
					map.put("Product_ID", list.get(i).Product_ID);
					map.put("Product_Name", list.get(i).Product_Name);
					map.put("Order_ID", list.get(i).Order_ID);
					map.put("Number", list.get(i).Number);
					map.put("UnitPrice", list.get(i).UnitPrice);
					map.put("Amount", list.get(i).Amount);
					map.put("Rem", list.get(i).Rem);
					map.put("CreateTime", list.get(i).CreateTime);
					list_orderline.add(map);
				}
				buildLayout(list_orderline);
			} else {
				// 执行查询时报错
				Utility.messageBox(ApprovalOrderActivity.this,
						"加载明细列表失败，与服务器交互故障");
			}
		}
	}
	
	/**
	 * 构建界面
	 */
	private void buildLayout(List<Map<String, String>> list) {
		// Rows are appended to this container. No rows are removed first.
		LinearLayout ll = (LinearLayout) findViewById(R.id.approvalorder_line);
		TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		for(int i=0; i<list.size(); i++) {
			TableRow row = new TableRow(this);
			LayoutInflater inflater = LayoutInflater.from(this);
			View view = inflater.inflate(R.layout.layou_productline, null);
			TextView title = (TextView) view.findViewById(R.id.line_title);
			title.setText("产品名称："+list.get(i).get(list_key[0]));
			ImageView background = (ImageView)view.findViewById(R.id.line_background);
			// Row i gets background id i+30000 and detail id i+40000, so onClick can map a tapped
			// background back to its row. For example, row 2 uses 30002 and 40002. The two ranges
			// stay apart while there are fewer than 10000 rows.
			background.setId(i+BackgroundTag);
			background.setOnClickListener(this);
			TextView unitPrice = (TextView) view.findViewById(R.id.line_unitprice);
			TextView number = (TextView) view.findViewById(R.id.line_number);
			TextView amount = (TextView) view.findViewById(R.id.line_amount);
			TextView rem = (TextView) view.findViewById(R.id.line_rem);
			unitPrice.setText(list.get(i).get(list_key[1])+"元");
			number.setText(list.get(i).get(list_key[2])+"个");
			amount.setText(list.get(i).get(list_key[3])+"元");
			rem.setText(list.get(i).get(list_key[4]));
			TableLayout detail = (TableLayout) view.findViewById(R.id.line_detail);
			detail.setId(i+DetailTag);
			row.addView(view, params);
			ll.addView(row);
		}
	}
	
	/**
	 * 审核人名字
	 * @param msg
	 */
	private void getReviewName(Message msg){
		if(msg.what == MSG_WHAT_QueryReviewID){
			String str_resp = msg.obj.toString();
			if(Utility.isQuerySuccess(str_resp)){
				String data = Utility.getQueryResultRowsStr(str_resp);
				List<user> list = Globle.gson.fromJson(data, new TypeToken<List<user>>() {}.getType());
				// Shows the first matching user. An empty result leaves the reviewer field
				// unchanged.
				if(list.size()>0){
					tv_reviewID.setText(list.get(0).Name);
				}
			}
		}
	}
	
	/**
	 * 业务员名字
	 * @param msg
	 */
	private void getUserName(Message msg){
		if(msg.what == MSG_WHAT_QueryUser){
			String str_resp = msg.obj.toString();
			if(Utility.isQuerySuccess(str_resp)){
				String data = Utility.getQueryResultRowsStr(str_resp);
				List<user> list = Globle.gson.fromJson(data, new TypeToken<List<user>>() {}.getType());
				// Shows the first matching user. An empty result leaves the operator field
				// unchanged.
				if(list.size()>0){
					tv_operatorID.setText(list.get(0).Name);
				}
			}
		}
	}
	
	
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.approvalorder_back){
			this.finish();
		}else if(v.getId()==R.id.approvalorder_xiada){
			// The answer comes back to myHandler with MSG_WHAT_ConfirmXiada, and confirmApproval
			// proceeds only on "Ok".
			Utility.confirmMessageBox(ApprovalOrderActivity.this, "确定要下达改订单吗？",myHandler, MSG_WHAT_ConfirmXiada);
		}else if(v.getId()==R.id.approvalorder_bohui){
			Utility.confirmMessageBox(ApprovalOrderActivity.this, "确定要驳回改订单吗？", myHandler, MSG_WHAT_ConfirmBohui);
		}else if(v.getId() == R.id.approvalorder_downOrsee){
			 // "查看" is set either at load time, when the file already exists locally, or after the
			 // last block has been downloaded.
			 if(btn_DorS.getText().toString().equals("查看")){
					File file = new File(getPath());
					FileUtil.openFile(ApprovalOrderActivity.this, file);
				}else{
					downloadFile();
				}
		}
		// Checks the tapped id against every row's background id and toggles that row's detail
		// table and arrow image.
		for(int i=0; i<list_orderline.size(); i++) {
			if(v.getId()==i+BackgroundTag){
				ImageView background = (ImageView)findViewById(i+BackgroundTag);
				TableLayout detail = (TableLayout) findViewById(i+DetailTag);
				if (detail.getVisibility() == View.GONE) {
					background.setBackgroundResource(R.drawable.site_block_up);
					detail.setVisibility(View.VISIBLE);
				}else {
					background.setBackgroundResource(R.drawable.site_block_down);
					detail.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * 获取附件中的存放路径
	 * 
	 * @return
	 */
	private String getPath() {
		String str_filePath;
		// The base directory is the saved "Path" preference, or the MCRM folder from FilePath when
		// none is saved. For example, preference "/sdcard/docs" with DocPath "a.pdf" gives
		// "/sdcard/docs/a.pdf".
		if (Utility.ReadPreference(this, "Path").equals("")) {
			str_filePath = FilePath.getFilePath(File.separator + "MCRM"
					+ File.separator);
		} else {
			str_filePath = Utility.ReadPreference(this, "Path")
					+ File.separator;
		}
		String docPath = tv_docPath.getText().toString().trim();
		if (!docPath.equals("")) {
			return str_filePath + docPath;
		} else {
			// With no DocPath the path is empty, and callers pass it to File as is.
			return "";
		}
	}
	
	/**
	 * 确认下达
	 * @param msg
	 */
	private void confirmApproval(Message msg){
		if(msg.what == MSG_WHAT_ConfirmXiada ){
			String rst = msg.obj.toString();
			if(rst.equals("Ok")){
				pd = ProgressDialog.show(ApprovalOrderActivity.this, "", "正在提交审批...");
				// The update is built from the displayed fields and stored ids, not from the
				// original Intent object.
				Order o = getData();
				// Releasing sets the status to 下达. confirmBohui sends the same update with 新建,
				// which returns the order to new.
				o.Status = "下达";
				String strData = Globle.gson.toJson(o);
				Utility.updateForData("a_order", strData, myHandler, MSG_WHAT_Approval );
			}
		}
	}
	
	/**
	 * 确认驳回
	 * @param msg
	 */
	private void confirmBohui(Message msg){
		if(msg.what == MSG_WHAT_ConfirmBohui){
			String rst = msg.obj.toString();
			if(rst.equals("Ok")){
				pd = ProgressDialog.show(ApprovalOrderActivity.this, "", "正在提交审批...");
				Order o = getData();
				o.Status = "新建";
				String strData = Globle.gson.toJson(o);
				// Uses the same what code as release, so approvalResult handles the replies to
				// both actions.
				Utility.updateForData("a_order", strData, myHandler, MSG_WHAT_Approval );
			}
		}
	}
	
	/**
	 * 审批结果
	 * @param msg
	 */
	private void approvalResult(Message msg){
		if(msg.what == MSG_WHAT_Approval){
			dismissPD(pd);
			String str_resp = msg.obj.toString();
			if(str_resp.equals("timeout")){
				Utility.messageBox(ApprovalOrderActivity.this, "操作超时，请检查网络后重试。");
			}else{
				if(Utility.isQuerySuccess(str_resp)){
					// Success is acknowledged through a dialog whose reply, MSG_WHAT_SetResult,
					// makes setResult close the screen.
					Utility.confirmMessageBox2(ApprovalOrderActivity.this, "审批订单成功", myHandler, MSG_WHAT_SetResult);
				}else{
					Utility.messageBox(ApprovalOrderActivity.this, "与服务器交互出现故障");
				}
			}
		}
	}
	
	/**
	 * 设置返回参数
	 * @param msg
	 */
	private void setResult(Message msg){
		if(msg.what == MSG_WHAT_SetResult){
			// Returns requestCode as the result code, so the calling screen receives the same code
			// it sent.
			setResult(requestCode);
			finish();
		}
	}
	
	/**
	 * 获取数据
	 * @return
	 */
	private Order getData(){
		Order o = new Order();
		o.id = str_id;
		o.Order_ID = str_OrderID;
		o.Quote_ID = tv_quoteID.getText().toString();
		o.Cust_ID = str_custID;
		o.Contact_ID = str_contactID;
		// Removes the 元 that loadIntentData appended to the amount.
		o.TotalAmount = tv_totalAmount.getText().toString().replace("元", "");
		// Converts the displayed date back from the form separateDate produced.
		o.Order_Date = Utility.combineDateString(tv_orderDate.getText().toString());
		o.Require_Date = Utility.combineDateString(tv_requireDate.getText().toString());
		o.DocPath = tv_docPath.getText().toString();
		o.Rem = tv_rem.getText().toString();
		o.Operator_ID = str_userID;
		o.Review_ID = reviewID;
		o.Corp_ID = Globle.curUser.Corp_ID;
		o.CreateTime = str_createTime;
		// This is a SQL expression string sent in the JSON, not a computed timestamp.
		o.UpdateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		o.UpdaterID = Globle.curUser.User_ID;
		return o;
	}
	
	/**
	 * 下载文件
	 */
	private void downloadFile(){
		String s_docPath = tv_docPath.getText().toString().trim();
		if(s_docPath.equals("")){
			Utility.messageBox(ApprovalOrderActivity.this, "文件下载路径为空");
		}else{
			pd = getProgressDialog("正在下载...");
			// Requests block 0 with a block size of 200*1024 = 204800 bytes. receiveFile chains
			// the later blocks.
			Utility.downLoadFileByBlock(s_docPath, "文档", Globle.curUser.Corp_ID, 0, 200*1024, myHandler, MSG_WHAT_DownloadFile);
		}
	}
	
	/**
	 * 接收文件
	 * @param msg
	 */
	private void receiveFile(Message msg){
		if(msg.what == MSG_WHAT_DownloadFile ){
			String resp = msg.obj.toString();
			// Read before the status check because, on failure, it carries the server's message,
			// which is compared below.
			String data = Utility.getQueryResultData(resp);
			if (resp.equals("timeout")) {
				dismissPD(pd);
				// Deletes the partly written local file so its existence does not later switch the
				// button to "查看".
				new File(getPath()).delete();
				Utility.messageBox(ApprovalOrderActivity.this, "操作超时，请检查网络后重试。");
			}else if(Utility.isQuerySuccess(resp)){
				// Appends this block's data to the local file at getPath.
				FileUtil.CombFileBlock(getPath(), data);
				int totalBlock = Integer.parseInt(Utility.getDownloadFileTotalBlock(resp));
				int blockNum = Integer.parseInt(Utility.getDownloadFileBlockNum(resp));
				int progress = FileUtil.getDownloadProgress(totalBlock, blockNum);
				pd.setProgress(progress);
				// Block numbers start at 0. With totalBlock 3, replies for blocks 0 and 1 request
				// the next block, and block 2 finishes the download.
				if((totalBlock-1)>blockNum){
					Utility.downLoadFileByBlock(tv_docPath.getText().toString(),"文档", Globle.curUser.Corp_ID, blockNum+1, 200*1024, myHandler, MSG_WHAT_DownloadFile);
				}else if((totalBlock-1)==blockNum){
					dismissPD(pd);
					btn_DorS.setText("查看");
				}
			}else{
				dismissPD(pd);
				new File(getPath()).delete();
				if(data.equals("文件内容为空.")){
					Utility.messageBox(ApprovalOrderActivity.this, "下载失败，文件内容为空.");
				}else if(data.equals("文件不存在.")){
					Utility.messageBox(ApprovalOrderActivity.this, "下载失败，文件不存在");
				}else{
					Utility.messageBox(ApprovalOrderActivity.this, "下载失败,与服务器交互出现故障");
				}
			}
		}
	}


	/**
	 * 根据订单编号查询
	 * @param orderID
	 */
	private void queryReceivedAmount(String orderID){
		// Selects receipts recorded by the current user for this order within the corporation.
		String strData="Operator_ID = '"+Globle.curUser.User_ID+"' and Corp_ID = '"+Globle.curUser.Corp_ID+"' and Order_ID = '"+orderID+"'";
		 Utility.querryForData("v_receive", strData, myHandler, MSG_WHAT_InitData);
	}
	
	
	/**
	 * 设置未收款余额（订单总额减已收款）
	 * @param msg
	 */
	private void setBalanceAmount(Message msg){
		if(msg.what == MSG_WHAT_InitData){
			String str_resp = msg.obj.toString();
			if (Utility.isQuerySuccess(str_resp)) {
				String data = Utility.getQueryResultRowsStr(str_resp);
				Gson gson = Globle.gson;
				List<Receive> list = gson.fromJson(data,
						new TypeToken<List<Receive>>() {
						}.getType());
				// Sums each receipt's Amount and subtracts it from the order total. For example,
				// total 1000 with receipts 300 and 200 shows "500.0元".
				double Amount=0;
				for(int i=0; i<list.size(); i++){
					Amount+=Double.parseDouble(list.get(i).Amount) ;
				}
				double Balance=d_totalAmount-Amount;
				tv_balance.setText(Balance+"元");
			}
		}
	}
	
}
