/*
 * Shows one quote passed in the launching intent, loads its product lines from the server, and
 * lets the user approve it or send it back; when opened with request code 4 it is read-only and
 * shows status and feedback instead. Every server call and dialog reports back through the one
 * handler with its own message code, and each reply is passed to all six handling methods, each
 * acting only on its own code. Approval and rejection rebuild a Quote from the screen and submit
 * it as an update, and a success dialog then leads to setting the result and finishing. The
 * attached document is fetched one block at a time, each reply requesting the next block until the
 * last one arrives.
 */
package com.qualezo.yidongxiaoshou;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.activity.BaseActivity;
import com.qualezo.adpter.MaxLengthWatcher;
import com.qualezo.model.Quote;
import com.qualezo.model.QuoteLine;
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
 * 报价审批查看和审批
 */
public class ApprovalQuoteActivity extends BaseActivity implements
		OnClickListener {

	/**
	 * The text on btn_DorS doubles as state: "查看" means the local copy exists and a click opens
	 * it, and any other text makes a click start a download.
	 */
	private Button btn_xiada, btn_bohui, btn_DorS;

	private TextView tv_title, tv_quoteID, tv_status, tv_feadback;
	private TextView tv_status_title, tv_feadback_title;
	private TextView tv_docPath, tv_operatorID, tv_reviewID;
	private TextView tv_chanceID, tv_custID, tv_ContactID;
	private TextView tv_totalAmount, tv_quoteDate;
	private EditText et_feadback;
	private ImageView iv_status, iv_feadback;
	private TableLayout tl_Layout;

	/**
	 * The customer and contact IDs are kept from the intent because the screen shows only names,
	 * and getData writes these IDs back into the submitted quote; str_id is the row id sent with
	 * the update.
	 */
	private String cust_id, contact_id, str_id, str_QuoteID;

	/**
	 * Loading, submitting and downloading all assign a new dialog to this one field, so only the
	 * most recently shown dialog can be dismissed.
	 */
	private ProgressDialog pd;
	/**
	 * Read from the intent; 4 selects the read-only form, and the value is also returned as the
	 * result code.
	 */
	private int requestCode;

	// handler what
	private int MSG_WHAT_InitlineData = 1;
	/**
	 * Codes must stay distinct, because every message reaches every handling method, and each
	 * filters only on msg.what.
	 */
	private int MSG_WHAT_ConfirmXiaDa = 2;
	private int MSG_WHAT_Approval = 3;
	private int MSG_WHAT_ConfirmBohui = 4;
	private int MSG_WHAT_DownloadFile = 5;
	private int MSG_WHAT_SetResult = 7;

	// ************报价明细部分*************

	private List<Map<String, String>> list_quoteline = new ArrayList<Map<String, String>>();
	/**
	 * Indexes 0 to 4 feed the product name, unit price, quantity, amount and remark views in
	 * buildLayout, so reordering this array moves the values between views.
	 */
	String[] list_key = new String[] { "Product_Name", "UnitPrice", "Number",
			"Amount", "Rem" };

	private final int BackgroundTag = 10000;
	private final int DetailTag = 20000;

	@SuppressLint("HandlerLeak")
	final Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// One method at most matches a given code, so the order of these calls does not change
			// the outcome.
			ApprovalQuoteActivity.this.initLineData(msg);
			ApprovalQuoteActivity.this.confirmApproval(msg);
			ApprovalQuoteActivity.this.confirmBohui(msg);
			ApprovalQuoteActivity.this.approvalResult(msg);
			ApprovalQuoteActivity.this.setResult(msg);
			ApprovalQuoteActivity.this.receiveFile(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires this request before setContentView; calling it later throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		setContentView(R.layout.activity_approvalquote);

		// Order matters: loadIntentData writes into views found by initView, and initData queries
		// by the quote number that loadIntentData stores.
		initView();
		loadIntentData();
		initData();
	}

	private void initView() {
		tv_title = (TextView) findViewById(R.id.approvalquote_title);
		tv_quoteID = (TextView) findViewById(R.id.approvalquote_quote_id);
		tv_chanceID = (TextView) findViewById(R.id.approvalquote_chance_id);
		tv_custID = (TextView) findViewById(R.id.approvalquote_cust_name);
		tv_ContactID = (TextView) findViewById(R.id.approvalquote_contactor_id);
		tv_totalAmount = (TextView) findViewById(R.id.approvalquote_totalamount);
		tv_quoteDate = (TextView) findViewById(R.id.approvalquote_quote_date);
		tv_status = (TextView) findViewById(R.id.approvalquote_status);
		tv_feadback = (TextView) findViewById(R.id.approvalquote_feedback);
		tv_status_title = (TextView) findViewById(R.id.approvalquote_tv_status);
		tv_feadback_title = (TextView) findViewById(R.id.approvalquote_tv_feedback);
		iv_status = (ImageView) findViewById(R.id.approvalquote_sp_status);
		iv_feadback = (ImageView) findViewById(R.id.approvalquote_sp_feedback);
		tv_docPath = (TextView) findViewById(R.id.approvalquote_docpath);
		tv_operatorID = (TextView) findViewById(R.id.approvalquote_operator_id);
		tv_reviewID = (TextView) findViewById(R.id.approvalquote_review_id);
		et_feadback = (EditText) findViewById(R.id.approvalquote_et_feedback);
		tl_Layout = (TableLayout) findViewById(R.id.approvalquote_edit);

		btn_xiada = (Button) findViewById(R.id.approvalquote_xiada);
		btn_bohui = (Button) findViewById(R.id.approvalquote_bohui);
		btn_DorS = (Button) findViewById(R.id.approvalquote_downOrsee);

		findViewById(R.id.approvalquote_back).setOnClickListener(this);
		btn_xiada.setOnClickListener(this);
		btn_bohui.setOnClickListener(this);
		btn_DorS.setOnClickListener(this);
		et_feadback.addTextChangedListener(new MaxLengthWatcher(this, 500,
				et_feadback));
	}

	private void loadIntentData() {
		// The intent must carry extras with requestCode and a serializable Quote under "Quote".
		requestCode = getIntent().getExtras().getInt("requestCode");
		Quote q = (Quote) getIntent().getSerializableExtra("Quote");

		str_id = q.id;
		str_QuoteID = q.Quote_ID;
		tv_quoteID.setText(str_QuoteID);
		tv_chanceID.setText(q.Chance_ID);
		// The amount is shown with a 元 suffix and the date in display form; getData strips the
		// suffix and converts the date back with combineDateString.
		tv_totalAmount.setText(q.TotalAmount + "元");
		tv_quoteDate.setText(Utility.separateDate(q.Quote_Date));
		tv_docPath.setText(q.DocPath);
		tv_operatorID.setText(q.Operator_ID);
		tv_reviewID.setText(q.Review_ID);
		cust_id = q.Cust_ID;
		contact_id = q.Contactor_ID;
		tv_custID.setText(q.Cust_Name);
		tv_ContactID.setText(q.Contactor_Name);

		// getPath returns "" when the quote has no document, and a File for an empty path does not
		// exist, so the button keeps its layout text.
		File file = new File(getPath());
		if (file.exists())
			btn_DorS.setText("查看");

		// 只查看详情时隐藏审批部分
		if (requestCode == 4) {
			setForm(q);
		}
	}

	/**
	 * Retitles the screen, shows the quote's status and feedback, and hides the approve, reject,
	 * feedback-entry and edit controls.
	 */
	private void setForm(Quote q) {
		// 设置标题
		tv_title.setText("报价详情");

		iv_feadback.setVisibility(View.VISIBLE);
		iv_status.setVisibility(View.VISIBLE);
		tv_status.setVisibility(View.VISIBLE);
		tv_status_title.setVisibility(View.VISIBLE);
		tv_feadback.setVisibility(View.VISIBLE);
		tv_feadback_title.setVisibility(View.VISIBLE);

		tv_status.setText(q.Status);
		tv_feadback.setText(q.Feadback);

		findViewById(R.id.approvalquote_split).setVisibility(View.VISIBLE);
		btn_bohui.setVisibility(View.GONE);
		btn_xiada.setVisibility(View.GONE);
		et_feadback.setVisibility(View.GONE);
		tl_Layout.setVisibility(View.GONE);
	}

	private void initData() {
		Utility.checkLoadStatus(this);

		// The dialog is dismissed in initLineData whatever the reply is.
		pd = ProgressDialog.show(this, "", "正在加载数据...");

		// Builds a where clause such as Quote_ID ='Q1' and Corp_ID = 'C1' with both values
		// escaped; a quote number of O'Neil becomes 'O''Neil'.
		String strData = "Quote_ID =" + "'" + escapeLiteral(str_QuoteID) + "'"
				+ " and Corp_ID = '" + escapeLiteral(Globle.curUser.Corp_ID) + "' ";
		Utility.querryForData("v_quoteline", strData, myHandler,
				MSG_WHAT_InitlineData);
	}

	// 转义SQL字符串字面量中的特殊字符
	private static String escapeLiteral(String value) {
		// A null value stays null, and string concatenation then writes the text null between the
		// quotes.
		if (value == null)
			return null;
		// Doubles each backslash and each single quote, so a\b'c becomes a\\b''c.
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	@SuppressWarnings("unchecked")
	private void initLineData(Message msg) {
		if (msg.what == MSG_WHAT_InitlineData) {
			// Dismissed before the outcome is checked, so the dialog also closes on a timeout or a
			// failure.
			dismissPD(pd);
			String str_resp = msg.obj.toString();
			if (str_resp.equals("timeout")) {
				Utility.messageBox(ApprovalQuoteActivity.this,
						"操作超时，请检查网络后重试。");
			} else {
				if (Utility.isQuerySuccess(str_resp)) {
					list_quoteline.clear();
					List<QuoteLine> list = Globle.gson.fromJson(
							Utility.getQueryResultRowsStr(str_resp),
							new TypeToken<List<QuoteLine>>() {
							}.getType());

					// Each QuoteLine is copied into a map keyed by its field names; buildLayout
					// reads only the five keys in list_key.
					for (int i = 0; i < list.size(); i++) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("id", list.get(i).id);
						map.put("Product_ID", list.get(i).Product_ID);
						map.put("Product_Name", list.get(i).Product_Name);
						map.put("Quote_ID", list.get(i).Quote_ID);
						map.put("Number", list.get(i).Number);
						map.put("UnitPrice", list.get(i).UnitPrice);
						map.put("Amount", list.get(i).Amount);
						map.put("Rem", list.get(i).Rem);
						map.put("CreateTime", list.get(i).CreateTime);

						list_quoteline.add(map);
					}

					buildLayout(list_quoteline);
				} else
					Utility.messageBox(this, "加载明细列表失败，与服务器交互故障");
			}
		}
	}

	/**
	 * Inflates one product-line view per entry, wraps it in a TableRow and appends it to the line
	 * container; whether the detail table starts shown comes from the layout file.
	 */
	private void buildLayout(List<Map<String, String>> list) {
		LinearLayout ll = (LinearLayout) findViewById(R.id.approvalquote_line);
		TableRow.LayoutParams params = new TableRow.LayoutParams(
				TableRow.LayoutParams.MATCH_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT);

		for (int i = 0; i < list.size(); i++) {
			TableRow TR = new TableRow(this);
			View view = LayoutInflater.from(this).inflate(
					R.layout.layou_productline, null);
			TextView title = (TextView) view.findViewById(R.id.line_title);
			title.setText("产品名称：" + list.get(i).get(list_key[0]));
			ImageView background = (ImageView) view
					.findViewById(R.id.line_background);
			// Reassigning ids makes each row's background and detail table findable from the
			// activity, since every inflated row shares the same layout ids.
			background.setId(i + BackgroundTag);
			background.setOnClickListener(this);
			TextView unitPrice = (TextView) view
					.findViewById(R.id.line_unitprice);
			TextView number = (TextView) view.findViewById(R.id.line_number);
			TextView amount = (TextView) view.findViewById(R.id.line_amount);
			TextView rem = (TextView) view.findViewById(R.id.line_rem);
			unitPrice.setText(list.get(i).get(list_key[1]) + "元");
			number.setText(list.get(i).get(list_key[2]) + "个");
			amount.setText(list.get(i).get(list_key[3]) + "元");
			rem.setText(list.get(i).get(list_key[4]));

			TableLayout detail = (TableLayout) view
					.findViewById(R.id.line_detail);
			detail.setId(i + DetailTag);

			TR.addView(view, params);
			ll.addView(TR);
		}
	}

	@Override
	public void onClick(View v) {
		// Row backgrounds carry generated ids and fall to default here; the loop below handles
		// them.
		switch (v.getId()) {
		case R.id.approvalquote_back:
			finish();
			break;
		case R.id.approvalquote_downOrsee:
			// Decides by the label text that loadIntentData or receiveFile set, rather than by
			// checking the file again.
			if (btn_DorS.getText().toString().equals("查看")) {
				File file = new File(getPath());
				FileUtil.openFile(this, file);
			} else
				downloadFile();
			break;
		case R.id.approvalquote_xiada:
			// The confirmation box posts its answer with this code, and confirmApproval proceeds
			// only when that answer is "Ok".
			Utility.confirmMessageBox(this, "确定要下达该报价吗？", myHandler,
					MSG_WHAT_ConfirmXiaDa);
			break;
		case R.id.approvalquote_bohui:
			Utility.confirmMessageBox(this, "确定要驳回该报价吗？", myHandler,
					MSG_WHAT_ConfirmBohui);
			break;
		default:
			break;
		}

		// 展开或收起明细
		for (int i = 0; i < list_quoteline.size(); i++) {
			if (v.getId() == BackgroundTag + i) {
				ImageView background = (ImageView) findViewById(i
						+ BackgroundTag);
				TableLayout detail = (TableLayout) findViewById(DetailTag + i);

				if (detail.getVisibility() == View.GONE) {
					background
							.setBackgroundResource(R.drawable.site_block_up);
					detail.setVisibility(View.VISIBLE);
				} else {
					background
							.setBackgroundResource(R.drawable.site_block_down);
					detail.setVisibility(View.GONE);
				}
			}
		}

	}

	// 获取文件路径和文件名
	private String getPath() {
		// Base directory is the stored "Path" preference plus a separator, or an MCRM folder from
		// FilePath when that preference is empty; with Path "/sdcard/x" and document "a.doc" the
		// result is "/sdcard/x/a.doc".
		String str_filePath = "";
		if (Utility.ReadPreference(this, "Path").equals(""))
			str_filePath = FilePath.getFilePath(File.separator + "MCRM"
					+ File.separator);
		else
			str_filePath = Utility.ReadPreference(this, "Path")
					+ File.separator;
		String docPath = tv_docPath.getText().toString().trim();
		if (!docPath.equals(""))
			return str_filePath + docPath;
		else
			return "";
	}

	private void confirmApproval(Message msg) {
		if (msg.what == MSG_WHAT_ConfirmXiaDa) {
			// Any answer other than "Ok" leaves the quote unchanged.
			if (msg.obj.toString().equals("Ok")) {
				pd = ProgressDialog.show(this, "", "正在提交审批...");

				// getData builds the whole record from the screen, and only the status is
				// overwritten afterwards.
				Quote q = getData();
				// Approving sets the status to "下达". Rejecting, in confirmBohui, resets it to
				// "新建". Both report back through MSG_WHAT_Approval.
				q.Status = "下达";
				String strData = Globle.gson.toJson(q);

				Utility.updateForData("a_quote", strData, myHandler,
						MSG_WHAT_Approval);
			}
		}
	}

	private void confirmBohui(Message msg) {
		if (msg.what == MSG_WHAT_ConfirmBohui) {
			if (msg.obj.toString().equals("Ok")) {
				pd = ProgressDialog.show(this, "", "正在提交审批...");

				Quote q = getData();
				q.Status = "新建";
				String strData = Globle.gson.toJson(q);

				Utility.updateForData("a_quote", strData, myHandler,
						MSG_WHAT_Approval);
			}
		}
	}

	private void approvalResult(Message msg) {
		if (msg.what == MSG_WHAT_Approval) {
			// On success a dialog is shown, and its confirmation posts MSG_WHAT_SetResult, which
			// returns the result and closes the screen.
			dismissPD(pd);
			String str_resp = msg.obj.toString();
			if (str_resp.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(str_resp)) {
				// 提示审批成功
				Utility.confirmMessageBox2(this, "审批报价单成功", myHandler,
						MSG_WHAT_SetResult);
			} else {
				Utility.messageBox(this, "与服务器交互出现故障");
			}
		}
	}

	/**
	 * Takes a Message, so the call inside resolves to Activity.setResult(int) and reports the
	 * request code that was received.
	 */
	private void setResult(Message msg) {
		if (msg.what == MSG_WHAT_SetResult) {
			setResult(requestCode);
			finish();
		}
	}

	/**
	 * Builds the update from what the screen shows, plus the feedback typed in the edit box; the
	 * current user is set as both reviewer and updater.
	 */
	private Quote getData() {
		Quote q = new Quote();

		q.id = str_id;
		q.Quote_ID = tv_quoteID.getText().toString();
		q.Chance_ID = tv_chanceID.getText().toString();
		q.Cust_ID = cust_id;
		q.Contactor_ID = contact_id;
		// Turns "1200元" back into "1200".
		q.TotalAmount = tv_totalAmount.getText().toString().replace("元", "");
		q.Quote_Date = Utility
				.combineDateString(tv_quoteDate.getText().toString());
		q.DocPath = tv_docPath.getText().toString();
		q.Feadback = et_feadback.getText().toString();
		q.Operator_ID = tv_operatorID.getText().toString();
		q.Review_ID = Globle.curUser.User_ID;
		q.Corp_ID = Globle.curUser.Corp_ID;
		// CreateTime keeps the value the quote arrived with. UpdateTime carries the text of a
		// MySQL DATE_FORMAT(NOW()) expression for a 14-digit year-to-second stamp, not a
		// timestamp taken on the device.
		q.CreateTime = ((Quote) getIntent().getSerializableExtra("Quote")).CreateTime;
		q.UpdateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		q.UpdaterID = Globle.curUser.User_ID;

		return q;
	}

	// 下载文件
	private void downloadFile() {
		String s_docPath = tv_docPath.getText().toString().trim();
		if (s_docPath.equals("")) {
			Utility.messageBox(this, "文件下载路径为空");
		} else {
			pd = getProgressDialog("正在下载...");
			// Requests block 0 with a block size of 204800 bytes; receiveFile asks for the
			// following blocks.
			Utility.downLoadFileByBlock(s_docPath, "文档", Globle.curUser.Corp_ID,
					0, 204800, myHandler,
					MSG_WHAT_DownloadFile);
		}
	}

	// 接收文件
	private void receiveFile(Message msg) {
		if (msg.what == MSG_WHAT_DownloadFile) {
			String resp = msg.obj.toString();
			// Extracted before the outcome is known: on success it is the block content, and on
			// failure it is the server's error text.
			String data = Utility.getQueryResultData(resp);
			if (resp.equals("timeout")) {
				dismissPD(pd);
				// Any partly written local file is deleted on a timeout, and likewise on failure
				// below.
				new File(getPath()).delete();
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(resp)) { // 下载成功
				// 组合文件
				FileUtil.CombFileBlock(getPath(), data);
				// 下载文件总块数
				int totalBlock = Integer
						.parseInt(Utility.getDownloadFileTotalBlock(resp));
				// 获得已经下载的块数
				int blockNum = Integer.parseInt(Utility
						.getDownloadFileBlockNum(resp));
				// 获得下载进度
				int progress = FileUtil.getDownloadProgress(totalBlock,
						blockNum);
				pd.setProgress(progress);

				// Block numbers start at 0: with totalBlock 5, replies for blocks 0 to 3 request
				// the next block, and block 4 ends the download.
				if ((totalBlock - 1) > blockNum) { // 判断是否下载完成
					// 继续下载
					Utility.downLoadFileByBlock(tv_docPath.getText()
							.toString(), "文档", Globle.curUser.Corp_ID,
							blockNum + 1, 204800,
							myHandler, MSG_WHAT_DownloadFile);
				} else if ((totalBlock - 1) == blockNum) {
					dismissPD(pd);
					// Switches the button so that the next click opens the downloaded file.
					btn_DorS.setText("查看");
				}

			} else { // 下载失败
				dismissPD(pd);
				new File(getPath()).delete();
				// The message is chosen by matching the server's error text exactly, and any other
				// text gets the generic message.
				if (data.equals("文件内容为空."))
					Utility.messageBox(this, "下载失败，文件内容为空.");
				else if (data.equals("文件不存在."))
					Utility.messageBox(this, "下载失败，文件不存在");
				else
					Utility.messageBox(this, "下载失败,与服务器交互出现故障");
			}

		}
	}
}
