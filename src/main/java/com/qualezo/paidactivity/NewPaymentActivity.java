/*
 * Creates a payment record when started with requestCode 2, or edits one passed in as a serialized
 * Payment when started with requestCode 3, with an optional attached document. All asynchronous
 * replies (dialogs, date picker, server calls) arrive on the one handler, which passes each
 * message to every result method; each method acts only on its own `what` code. Submitting runs
 * checkInput, then doSubmit, then a confirm dialog, or a free-space check when a document is
 * chosen. A document goes through an upload in blocks; in edit mode the old server file is deleted
 * first. The returned server path is then stored in the inserted or updated record. Downloading
 * also runs block by block into a file under the local storage folder, after which the button
 * switches to opening that file.
 */
package com.qualezo.paidactivity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.qualezo.R;
import com.qualezo.activity.BaseActivity;
import com.qualezo.adpter.MaxLengthWatcher;
import com.qualezo.model.Payment;
import com.qualezo.shujucaiji.FileExplorerActivity;
import com.qualezo.tool.FilePath;
import com.qualezo.tool.FileUtil;
import com.qualezo.tool.Globle;
import com.qualezo.tool.LogUtil;
import com.qualezo.tool.Utility;
import com.qualezo.yidongxiaoshou.CustomerListActivity;

import java.io.File;
import java.io.IOException;

public class NewPaymentActivity extends BaseActivity implements View.OnClickListener {
	private EditText et_custID;
	private Spinner sp_PaymentType;
	private EditText et_Amount;
	private EditText et_PaymentDate;
	private Spinner sp_TransType;
	private EditText et_InvoiceNo;
	private EditText et_Rem;
	/**
	 * Kept from the edited record so that an update sends the original creation time instead of
	 * the NOW() expression that getData sets.
	 */
	private String str_createTime;
	private EditText et_docPath;
	private ArrayAdapter<String> adapter;
	private ArrayAdapter<String> adapter1;
	/**
	 * Starts empty and is then kept in step with the spinner by its listener; in edit mode it
	 * first holds the stored type so the matching entry can be preselected.
	 */
	private String str_paymentType = "";
	private String str_paymentID;
	private String str_transType = "";
	private String str_id;
	/**
	 * Message codes shared with the Utility and FileUtil calls. Each result method tests only its
	 * own code, so the values must stay distinct, and 0 is already taken by the block upload
	 * replies.
	 */
	private int MSG_WHAT_UpdateData = 1;
	private int MSG_WHAT_SubmitData = 2;
	private int MSG_WHAT_ConfirmSubmit = 4;
	private int MSG_WHAT_ConfirmUpdate = 5;
	private int MSG_WHAT_SetResult = 6;
	private int MSG_WHAT_SelectDate = 7;
	private int MSG_WHAT_GetCorpFreeSpace = 18;
	private int MSG_WHAT_ConfirmSubmitDoc = 19;
	private int MSG_WHAT_DeleteFile = 20;
	private int MSG_WHAT_SubmitFile = 21;
	private int MSG_WHAT_DownloadFile = 22;
	private int MSG_WHAT_DeleteDoc = 23;
	private String str_docPath;
	private String str_custID;
	/**
	 * 2 means a new payment and 3 means editing one; it picks insert or update in every submit
	 * path and is returned to the caller in setResult.
	 */
	private int requestCode;
	private ProgressDialog pd;
	private TextView tv_docOperate;
	private Button btn_DorS;
	private Button btn_deleteDoc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_newpayment);
		initView();
		// Must run after initView because it fills the views. It must also run before the two
		// spinner setups, which read requestCode and the loaded type strings to choose the
		// preselected entry.
		loadIntentData();
		initPaymentType();
		initTransType();
	}

	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			confirmSubmit(msg);
			submitResult(msg);
			confirmUpdate(msg);
			updateResult(msg);
			setResult(msg);
			selectDate(msg);
			getCorpFreeSpace(msg);
			confirmSubmitDoc(msg);
			deleteFileResult(msg);
			uploadFileResult(msg);
			receiveFile(msg);
			deleteDocResult(msg);
			blockFileUploadResult(msg);
		}
	};

	private void initView() {
		et_custID = (EditText) findViewById(R.id.newpayment_cust_id);
		sp_PaymentType = (Spinner) findViewById(R.id.newpayment_paymenttype);
		et_Amount = (EditText) findViewById(R.id.newpayment_amount);
		et_PaymentDate = (EditText) findViewById(R.id.newpayment_paymentdate);
		sp_TransType = (Spinner) findViewById(R.id.newpayment_transtype);
		et_InvoiceNo = (EditText) findViewById(R.id.newpayment_invoiceno);
		et_docPath = (EditText) findViewById(R.id.newpayment_docpath);
		et_Rem = (EditText) findViewById(R.id.newpayment_rem);
		tv_docOperate = (TextView) findViewById(R.id.newpayment_docOperate);
		btn_DorS = (Button) findViewById(R.id.newpayment_downOrsee);
		btn_deleteDoc = (Button) findViewById(R.id.newpayment_deleteDoc);
		// Caps the amount at 20 characters, the invoice number at 50 and the remark at 500.
		et_Amount.addTextChangedListener(new MaxLengthWatcher(this, 20,
				et_Amount, true));
		et_InvoiceNo.addTextChangedListener(new MaxLengthWatcher(this, 50,
				et_InvoiceNo));
		et_Rem.addTextChangedListener(new MaxLengthWatcher(this, 500, et_Rem));
		findViewById(R.id.newpayment_back).setOnClickListener(this);
		findViewById(R.id.newpayment_submit).setOnClickListener(this);
		et_custID.setOnClickListener(this);
		et_PaymentDate.setOnClickListener(this);
		et_docPath.setOnClickListener(this);
		btn_DorS.setOnClickListener(this);
		btn_deleteDoc.setOnClickListener(this);
	}

	private void initPaymentType() {
		String[] str = new String[] { "预付款", "按订单付款" };
		int position = 0;
		// Only in edit mode is the stored type looked up; for example "按订单付款" selects index 1, and
		// an unmatched value leaves index 0.
		if (requestCode == 3) {
			for (int i = 0; i < str.length; i++) {
				if (str_paymentType.equals(str[i])) {
					position = i;
				}
			}
		}
		// 将可选内容与ArrayAdapter连接起来
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, str);

		// 设置下拉列表的风格
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_PaymentType.setAdapter(adapter);
		sp_PaymentType.setSelection(position);// 设置其为当前项显示
		// 添加事件Spinner事件监听
		sp_PaymentType
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						str_paymentType = adapter.getItem(arg2);
					}

					public void onNothingSelected(AdapterView<?> arg0) {

					}
				});
	}

	private void initTransType() {
		String[] str1 = new String[] { "现金", "支票", "扣除预付款" };
		int position1 = 0;
		// Same lookup as for the payment type, over the three transaction types.
		if (requestCode == 3) {
			for (int i = 0; i < str1.length; i++) {
				if (str_transType.equals(str1[i])) {
					position1 = i;
				}
			}
		}
		// 将可选内容与ArrayAdapter连接起来
		adapter1 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, str1);

		// 设置下拉列表的风格
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_TransType.setAdapter(adapter1);
		sp_TransType.setSelection(position1);// 设置其为当前项显示
		// 添加事件Spinner事件监听
		sp_TransType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				str_transType = adapter1.getItem(arg2);
			}

			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
	}

	/**
	 * 获取启动本页时传过来的数据
	 */
	private void loadIntentData() {
		// The starting intent must carry extras with "requestCode", or getExtras() here yields
		// null.
		requestCode = getIntent().getExtras().getInt("requestCode");
		if (requestCode == 3) {
			Payment p = (Payment) getIntent().getSerializableExtra("Payment");
			str_id = p.id;
			str_createTime = p.CreateTime;
			str_paymentID = p.Payment_ID;
			str_docPath = p.DocPath;
			// Only the customer name is shown; the ID is kept separately because getData sends
			// str_custID.
			str_custID = p.Cust_ID;
			et_custID.setText(p.Cust_Name);
			str_paymentType = p.Payment_Type;
			et_Amount.setText(p.Amount);
			str_transType = p.TransType;
			et_InvoiceNo.setText(p.InvoiceNo);
			et_Rem.setText(p.Rem);

			tv_docOperate.setVisibility(View.VISIBLE);
			btn_deleteDoc.setVisibility(View.VISIBLE);
			btn_DorS.setVisibility(View.VISIBLE);
			if (str_docPath != null && !str_docPath.equals("")) {
				// The stored path is shown as a hint, not as text, so the field still reads empty
				// and doSubmit treats the edit as having no new document.
				et_docPath.setHint(p.DocPath);
			}
			et_PaymentDate.setText(Utility.separateDate(p.Payment_Date));

			// If a copy was downloaded earlier, the button starts in view mode instead of download
			// mode.
			File file = new File(getPath());
			if (file.exists()) {
				btn_DorS.setText("查看");
			}
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.newpayment_back:
			finish();
			break;
		case R.id.newpayment_submit:
			if (checkInput()) {
				doSubmit();
			}
			break;
		case R.id.newpayment_cust_id:
			Intent intent = new Intent(this, CustomerListActivity.class);
			// The customer list is expected to finish with result code 4, which onActivityResult
			// tests.
			intent.putExtra("requestCode", 4);
			startActivityForResult(intent, 4);
			break;
		case R.id.newpayment_paymentdate:
			Utility.selectDate("", this, handler, MSG_WHAT_SelectDate);
			break;
		case R.id.newpayment_docpath:
			Intent docIntent = new Intent();
			docIntent.putExtra("requestCode", 7);
			docIntent.setClass(this, FileExplorerActivity.class);
			startActivityForResult(docIntent, 7);
			break;
		case R.id.newpayment_downOrsee:
			// The button label is the state: "查看" opens the local copy, anything else downloads
			// it.
			if (btn_DorS.getText().toString().equals("查看")) {
				File file = new File(getPath());
				FileUtil.openFile(this, file);
			} else {
				downloadFile();
			}
			break;
		case R.id.newpayment_deleteDoc:
			pd = ProgressDialog.show(this, "", "正在删除...");
			// Deletes the document on the server; the reply is handled in deleteDocResult.
			Utility.deleteFile(str_docPath, Globle.curUser.Corp_ID, handler, MSG_WHAT_DeleteDoc);
			break;
		}
	}

	/**
	 * 检查输入
	 */
	public boolean checkInput() {
		// Fields are checked in order and only the first empty one is reported. The remark and the
		// document are optional.
		boolean isChecked = false;
		if (et_custID.getText().toString().equals("")) {
			Utility.messageBox(this, "请选择客户");
		} else if (et_PaymentDate.getText().toString().equals("")) {
			Utility.messageBox(this, "请输入付款日期");
		} else if (et_Amount.getText().toString().equals("")) {
			Utility.messageBox(this, "请输入金额");
		} else if (et_InvoiceNo.getText().toString().equals("")) {
			Utility.messageBox(this, "请输入发票号");
		} else {
			isChecked = true;
		}
		return isChecked;
	}

	private String getPath() {
		String str_filePath;
		// The base folder is the saved "Path" preference, or the default MCRM folder when that
		// preference is empty.
		if (Utility.ReadPreference(this, "Path").equals("")) {
			str_filePath = FilePath.getFilePath(File.separator + "MCRM"
					+ File.separator);
		} else {
			str_filePath = Utility.ReadPreference(this, "Path")
					+ File.separator;
		}

		// The joined path is returned only when a document path exists and resolves inside the
		// base folder; otherwise "" is returned, which receiveFile treats as a download failure.
		if (str_docPath != null && !str_docPath.equals("")
				&& isInsideFolder(str_filePath, str_docPath)) {
			return str_filePath + str_docPath;
		}
		return "";
	}

	private static boolean isInsideFolder(String base, String name) {
		try {
			String basePath = new File(base).getCanonicalPath();
			String target = new File(base, name).getCanonicalPath();
			// The trailing separator stops a sibling folder from matching. With base /sdcard/MCRM,
			// the target /sdcard/MCRM2/a fails, and a name like "../x" that resolves outside also
			// fails.
			String prefix = basePath.endsWith(File.separator) ? basePath
					: basePath + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 从控件把数据更新到付款对象
	 */
	private Payment getData() {
		// Builds a fresh record from the form; id, Payment_ID and DocPath stay unset for callers
		// to fill in.
		Payment p = new Payment();
		p.Cust_ID = str_custID;
		p.Payment_Type = str_paymentType;
		p.Amount = et_Amount.getText().toString();
		p.Payment_Date = Utility.combineDateString(et_PaymentDate.getText()
				.toString());
		p.TransType = str_transType;
		p.InvoiceNo = Utility.ReplaceString(et_InvoiceNo.getText().toString());
		p.Rem = Utility.ReplaceString(et_Rem.getText().toString());
		p.Review_ID = Globle.curUser.Superviser;
		p.Operator_ID = Globle.curUser.User_ID;
		p.Corp_ID = Globle.curUser.Corp_ID;
		// Both times are sent as MySQL DATE_FORMAT(NOW(),...) text instead of a literal timestamp;
		// update callers overwrite CreateTime with the stored value.
		p.CreateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		p.UpdateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		p.UpdaterID = Globle.curUser.User_ID;
		return p;
	}

	/**
	 * 执行对日期控件操作返回的结果
	 * 
	 * @param msg
	 */
	private void selectDate(Message msg) {
		if (msg.what == MSG_WHAT_SelectDate) {
			// msg.obj must be non-null; the picked date is reformatted for display, and getData
			// converts it back with combineDateString.
			String str_selectedDate = msg.obj.toString();
			String separated = Utility.separateDate(str_selectedDate);
			et_PaymentDate.setText(separated);
		}
	}

	/**
	 * 对确认提交操作返回的结果
	 * 
	 * @param msg
	 */
	private void confirmSubmit(Message msg) {
		if (msg.what == MSG_WHAT_ConfirmSubmit) {
			// Only an "Ok" reply from the confirm dialog proceeds; the insert asks for a new id
			// and replies under MSG_WHAT_SubmitData.
			if (msg.obj.toString().equals("Ok")) {
				String strData = Globle.gson.toJson(getData());
				Utility.createIdInsertForData("a_payment", strData, handler,
						MSG_WHAT_SubmitData);
			}
		}
	}

	/**
	 * 对提交数据操作返回的结果
	 * 
	 * @param msg
	 */
	private void submitResult(Message msg) {
		if (msg.what == MSG_WHAT_SubmitData) {
			String str_resp = msg.obj.toString();
			// "timeout" is checked before the success test. On success, the second-style message
			// box posts MSG_WHAT_SetResult, which closes the page.
			if (str_resp.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(str_resp)) {
				Utility.confirmMessageBox2(this, "提交成功", handler,
						MSG_WHAT_SetResult);
			} else {
				Utility.messageBox(this, "与服务器交互出现故障");
			}
		}
	}

	/**
	 * 对确认更新操作返回的结果
	 * 
	 * @param msg
	 */
	private void confirmUpdate(Message msg) {
		if (msg.what == MSG_WHAT_ConfirmUpdate) {
			if (msg.obj.toString().equals("Ok")) {
				// With no new document, the original DocPath, id, Payment_ID and creation time are
				// copied onto the form data.
				Payment p = getData();
				p.id = str_id;
				p.Payment_ID = str_paymentID;
				p.DocPath = str_docPath;
				p.CreateTime = str_createTime;
				String strData = Globle.gson.toJson(p);
				Utility.updateForData("a_payment", strData, handler,
						MSG_WHAT_UpdateData);
			}
		}
	}

	/**
	 * 对更新数据操作返回的结果
	 * 
	 * @param msg
	 */
	private void updateResult(Message msg) {
		if (msg.what == MSG_WHAT_UpdateData) {
			String str_resp = msg.obj.toString();
			if (str_resp.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(str_resp)) {
				Utility.confirmMessageBox2(this, "更新成功", handler,
						MSG_WHAT_SetResult);
			} else {
				Utility.messageBox(this, "与服务器交互出现故障");
			}
		}
	}

	/**
	 * 设置本页返回时的返回值,并结束本页
	 * 
	 * @param msg
	 */
	public void setResult(Message msg) {
		if (msg.what == MSG_WHAT_SetResult) {
			// Passes requestCode (2 or 3) to the caller as the result code, then closes.
			setResult(requestCode);
			finish();
		}
	}

	/**
	 * 获取客户选择页和文件选择页返回来的数据
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This branches on the child's result code (4 for the customer list, 7 for the file
		// explorer), not on the request code; data must be non-null.
		if (resultCode == 4) {
			et_custID.setText(data.getExtras().getString("Cust_Name"));
			str_custID = data.getExtras().getString("Cust_ID");
		} else if (resultCode == 7) {
			String path = data.getData().getPath();
			if (path != null) {
				et_docPath.setText(path);
			} else {
				// With no usable path, the field stays empty and the old document keeps showing as
				// a hint.
				et_docPath.setHint(str_docPath);
			}
		}
	}

	private void doSubmit() {
		// A new record with no document goes to the insert confirm, and an edit with no document
		// goes to the update confirm. Any typed document path goes to the free-space check first.
		// Any other requestCode with an empty path does nothing.
		if (et_docPath.getText().toString().trim().equals("")
				&& requestCode == 2) {
			Utility.confirmMessageBox(this, "你确定要提交该付款信息吗？",
					handler, MSG_WHAT_ConfirmSubmit);
		} else if (requestCode == 3
				&& et_docPath.getText().toString().trim().equals("")) {
			Utility.confirmMessageBox(this, "你确定要提交该付款信息吗？",
					handler, MSG_WHAT_ConfirmUpdate);
		} else if (!et_docPath.getText().toString().trim().equals("")) {
			queryCorpFreeSpace();
		}
	}

	/**
	 * 查询公司的可用使用空间
	 */
	private void queryCorpFreeSpace() {
		Utility.checkLoadStatus(this);
		Utility.getCorpFreeSpace(Globle.curUser.Corp_ID, handler,
				MSG_WHAT_GetCorpFreeSpace);
	}

	/**
	 * 对查询公司可用使用空间操作返回的结果
	 * 
	 * @param msg
	 */
	private void getCorpFreeSpace(Message msg) {
		if (msg.what == MSG_WHAT_GetCorpFreeSpace) {
			String resp = msg.obj.toString();
			if (resp.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else {
				if (Utility.isQuerySuccess(resp)) {
					String data = Utility.getQueryResultData(resp);
					// A non-numeric reply throws NumberFormatException here.
					double freeSpaceSize = Double.parseDouble(data);
					File file = new File(et_docPath.getText().toString()
							.trim());
					// The byte count is converted to fractional megabytes before the comparison:
					// 1,992,294 bytes gives about 1.9.
					double fileSize = file.length() / 1024.0 / 1024.0;
					// The server figure is compared directly with the megabyte size, so both must
					// use the same unit. A missing local file has length 0 and always passes.
					if (freeSpaceSize >= fileSize) {
						Utility.confirmMessageBox(this, "您确定要提交该付款信息吗？",
								handler, MSG_WHAT_ConfirmSubmitDoc);
					} else {
						Utility.messageBox(this, "您企业的可用空间不足,不能上传文档！");
					}
				} else {
					Utility.messageBox(this, "提交失败，您的企业尚未分配空间");
				}
			}
		}
	}

	/**
	 * 对确认上传文档操作返回的结果
	 * 
	 * @param msg
	 */
	private void confirmSubmitDoc(Message msg) {
		if (msg.what == MSG_WHAT_ConfirmSubmitDoc) {
			if (msg.obj.toString().equals("Ok")) {
				// In edit mode the old server file is deleted before uploading; for a new record
				// the upload starts at once.
				if (requestCode == 3) {
					pd = ProgressDialog.show(this, "", "准备提交...");
					// 在上传文件之前如果有之前相同名称的文件，则应该首先删除
					Utility.deleteFile(str_docPath, Globle.curUser.Corp_ID, handler, MSG_WHAT_DeleteFile);
				} else if (requestCode == 2) {
					submitFile();
				}
			}
		}
	}

	/**
	 * 对删除服务器文档操作返回的结果
	 * 
	 * @param msg
	 */
	private void deleteFileResult(Message msg) {
		if (msg.what == MSG_WHAT_DeleteFile) {
			dismissPD(pd);
			// Any reply other than a timeout, including a failed delete, continues to the upload,
			// so a missing old file does not block it.
			if (msg.obj.toString().equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else {
				submitFile();
			}
		}
	}

	/**
	 * 文档上传
	 */
	private void submitFile() {
		pd = getProgressDialog("上传文档...");
		String pathStr = et_docPath.getText().toString().trim();
		// The server-side name is "payment" followed by the suffix that getPathEnd takes from the
		// local path.
		String end = FileUtil.getPathEnd(pathStr);
		FileUtil.cutFileUpload("文档", pathStr, "payment" + end, handler,
				MSG_WHAT_SubmitFile);
	}

	/**
	 * 文件分块上传结果响应
	 * 
	 * @param msg
	 */
	private void blockFileUploadResult(Message msg) {
		// Block upload replies use the literal code 0, not one of the fields.
		if (msg.what == 0) {
			LogUtil.e("文件块上传返回", msg.obj.toString() + "*******************");
			String resp = msg.obj.toString();
			if (resp.equals("timeout")) {
				dismissPD(pd);
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(resp)) {
				String fileName = Utility.getQueryResultData(resp);
				String pathStr = et_docPath.getText().toString().trim();
				// Each successful block returns a file name; that name and the local path give the
				// progress before the next block is sent. The next block's reply is asked to come
				// under MSG_WHAT_SubmitFile.
				int progress = FileUtil.getUploadProgress(fileName, pathStr);
				// This relies on the progress dialog created in submitFile still being assigned to
				// pd.
				pd.setProgress(progress);
				FileUtil.blockFileUpload("文档", pathStr, fileName, handler,
						MSG_WHAT_SubmitFile);
			} else {
				dismissPD(pd);
				Utility.messageBox(this, "文档上传失败，与服务器交互故障");
			}
		}
	}

	/**
	 * 对文档上传到服务器反应的结果
	 * 
	 * @param msg
	 */
	private void uploadFileResult(Message msg) {
		if (msg.what == MSG_WHAT_SubmitFile) {
			String resp = msg.obj.toString();
			if (resp.equals("timeout")) {
				dismissPD(pd);
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(resp)) {
				dismissPD(pd);
				// The returned data becomes the record's DocPath; the update or insert then
				// replies to updateResult or submitResult.
				if (requestCode == 3) {
					updateData(Utility.getQueryResultData(resp));
				} else if (requestCode == 2) {
					submitData(Utility.getQueryResultData(resp));
				}
			} else {
				dismissPD(pd);
				Utility.messageBox(this, "文档上传失败，与服务器交互故障");
			}
		}
	}

	/**
	 * 向服务器申请下载文档(分块下载)
	 */
	private void downloadFile() {
		if (str_docPath == null || str_docPath.trim().equals("")) {
			Utility.messageBox(this, "文件下载路径为空");
		} else {
			// Any earlier local copy is removed first because the received blocks are combined
			// into that file.
			new File(getPath()).delete();
			pd = getProgressDialog("正在下载...");
			// Requests block 0 with block size 204800; receiveFile requests each later block.
			Utility.downLoadFileByBlock(str_docPath, "文档",
					Globle.curUser.Corp_ID, 0, 204800, handler,
					MSG_WHAT_DownloadFile);
		}
	}

	/**
	 * 对文档下载操作返回的结果
	 * 
	 * @param msg
	 */
	private void receiveFile(Message msg) {
		if (msg.what == MSG_WHAT_DownloadFile) {
			String resp = msg.obj.toString();
			// The data is extracted before the timeout test because the failure branch matches on
			// its text.
			String data = Utility.getQueryResultData(resp);
			if (resp.equals("timeout")) {
				new File(getPath()).delete();
				dismissPD(pd);
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(resp)) {
				String localPath = getPath();
				// An empty path means the document path is missing or resolves outside the storage
				// folder.
				if (localPath.equals("")) {
					dismissPD(pd);
					Utility.messageBox(this, "下载失败,与服务器交互出现故障");
					return;
				}
				FileUtil.CombFileBlock(localPath, data);
				int totalBlock = Integer.parseInt(Utility
						.getDownloadFileTotalBlock(resp));
				int blockNum = Integer.parseInt(Utility
						.getDownloadFileBlockNum(resp));
				int progress = FileUtil.getDownloadProgress(totalBlock,
						blockNum);
				pd.setProgress(progress);
				// Blocks are numbered from 0. With totalBlock 3, blocks 0 and 1 each request the
				// next block, and block 2 equals totalBlock - 1, which ends the download and
				// switches the button to view.
				if ((totalBlock - 1) > blockNum) {
					Utility.downLoadFileByBlock(str_docPath,
							"文档", Globle.curUser.Corp_ID,
							blockNum + 1, 204800, handler, MSG_WHAT_DownloadFile);
				} else if ((totalBlock - 1) == blockNum) {
					dismissPD(pd);
					btn_DorS.setText("查看");
				}
			} else {
				dismissPD(pd);
				// The two specific failures are told apart by the exact server text.
				if (data.equals("文件内容为空.")) {
					Utility.messageBox(this, "下载失败，文件内容为空.");
				} else if (data.equals("文件不存在.")) {
					Utility.messageBox(this, "下载失败，文件不存在");
				} else {
					Utility.messageBox(this, "下载失败,与服务器交互出现故障");
				}
			}
		}
	}

	/**
	 * 更新付款辅助方法
	 * 
	 * @param docPath
	 */
	private void updateData(String docPath) {
		// Same as the no-document update, but DocPath comes from the upload reply.
		Payment p = getData();
		p.id = str_id;
		p.DocPath = docPath;
		p.Payment_ID = str_paymentID;
		p.CreateTime = str_createTime;
		String strData = Globle.gson.toJson(p);
		Utility.updateForData("a_payment", strData, handler,
				MSG_WHAT_UpdateData);
	}

	/**
	 * 新增付款辅助方法
	 * 
	 * @param docPath
	 */
	private void submitData(String docPath) {
		// Insert path after an upload; the record gets the server path returned for the new
		// document.
		Payment p = getData();
		p.DocPath = docPath;
		String strData = Globle.gson.toJson(p);
		Utility.createIdInsertForData("a_payment", strData, handler,
				MSG_WHAT_SubmitData);
	}
	
	/**
	 * 对删除服务器文档操作返回的结果
	 */
	private void deleteDocResult(Message msg) {
		if (msg.what == MSG_WHAT_DeleteDoc) {
			dismissPD(pd);
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(str_msg)) {
				// Success and failure both clear the document state, so the next submit takes a
				// no-document path and an update sends an empty DocPath.
				str_docPath = "";
				et_docPath.setText("");
				et_docPath.setHint("点击选择文档");
				Utility.messageBox(this, "删除成功。");
			} else {
				str_docPath = "";
				et_docPath.setText("");
				et_docPath.setHint("点击选择文档");
				Utility.messageBox(this, "删除失败，文件已不存在。");
			}
		}
	}
}
