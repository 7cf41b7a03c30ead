/*
 * Drives a screen that creates or edits a customer order, with its order lines and one attached
 * document, against a remote data service reached through Utility. The requestCode extra picks the
 * mode: 2 creates a draft "新建" order on the server at once to obtain an Order_ID, 3 edits an
 * existing Order passed in the intent. Every asynchronous reply comes back to the single handler,
 * which hands each message to every result method; each method acts only on its own msg.what, and
 * multi-step flows chain by issuing the next request from the previous result. State such as
 * str_orderID, str_id, str_createTime, str_downloadlink, pd and the line lists is shared across
 * these steps, so the order in which results arrive decides what is sent next.
 */
package com.qualezo.paidactivity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.activity.BaseActivity;
import com.qualezo.adpter.MaxLengthWatcher;
import com.qualezo.adpter.MyListViewAdapter;
import com.qualezo.model.Order;
import com.qualezo.model.Orderline;
import com.qualezo.model.QuoteLine;
import com.qualezo.shujucaiji.FileExplorerActivity;
import com.qualezo.tool.FilePath;
import com.qualezo.tool.FileUtil;
import com.qualezo.tool.Globle;
import com.qualezo.tool.LogUtil;
import com.qualezo.tool.Utility;
import com.qualezo.yidongxiaoshou.ContactListActivity;
import com.qualezo.yidongxiaoshou.QuoteManagerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All click listeners in initView point here, so onClick is the single router for buttons, tabs
 * and picker fields.
 */
public class NewOrderActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * et_CustID and et_ContactID show names only; the matching IDs sent to the server live in
	 * str_custID and str_contactID.
	 */
	private EditText et_QuoteID, et_CustID, et_ContactID, et_RequireDate, et_OrderDate, et_TotalAmount, et_DocPath,
			et_Rem;
	private Button btn_add, btn_DorS;
	private Button btn_deleteDoc;
	private ListView listView;
	private TextView tv_title;
	private ImageView iv_line, iv_order, iv_add;
	private RelativeLayout lineLayout;
	private ScrollView orderLayout;
	private TextView tv_docOperate;
	/**
	 * Name or link of the order's document on the server; it also becomes the local file name in
	 * getPath, and is set to "" after the document is deleted.
	 */
	private String str_downloadlink;
	/**
	 * One dialog reference shared by every async step; each new show replaces it, so dismissPD
	 * always closes the most recent one.
	 */
	private ProgressDialog pd;
	/**
	 * Stays null until the server assigns an order number (loadIntentData for edits, getID for
	 * drafts); back, line loading and quote copying all test it.
	 */
	private String str_orderID = null;
	private String str_custID;
	private String str_contactID;
	/**
	 * Row id of the order record, needed by the whole-row updates and by the total-amount query.
	 */
	private String str_id;
	/**
	 * Either "新建" (save) or "提交" (submit); onClick sets it before checkInput, and the confirm and
	 * submit steps read it later.
	 */
	private String str_status;
	private String str_createTime;
	/**
	 * Backing list for the line adapter; each map uses the same keys that onItemClick copies into
	 * intent extras.
	 */
	private List<Map<String, String>> list_orderline = new ArrayList<>();
	/**
	 * Index of the long-pressed line, kept across two dialogs until confirmDelete uses it.
	 */
	private int position;
	private MyListViewAdapter madapter;
	/**
	 * Lines of the chosen quote, filled by getQuoteLine and read by clearOrderLineResult to copy
	 * them into the order.
	 */
	List<QuoteLine> list_quoteline;
	private String quote_id;
	/**
	 * 2 for a new order, 3 for editing; also passed back as the result code whenever the screen
	 * finishes.
	 */
	private int requestcode;

	/**
	 * Message codes; each must stay distinct from the others and from 0, which
	 * blockFileUploadResult handles.
	 */
	private int MSG_WHAT_SubmitData = 1;
	private int MSG_WHAT_ConfirmSubmit = 2;
	private int MSG_WHAT_SetResult = 3;
	private int MSG_WHAT_InitData = 4;
	private int MSG_WHAT_GetID = 5;
	private int MSG_WHAT_QueryOrder = 6;
	private int MSG_WHAT_ConfirmBack = 7;
	private int MSG_WHAT_DeleteOrder = 8;
	private int MSG_WHAT_DeleteOrderLine = 9;
	private int MSG_WHAT_tDeleteOrder = 10;
	private int MSG_WHAT_ContinueBack = 12;
	private int MSG_WHAT_QueryQuoteLine = 13;
	private int MSG_WHAT_SubmitOrderLine = 14;
	private int MSG_WHAT_SelectDate = 15;
	private int MSG_WHAT_SelectRequireDate = 16;
	private int MSG_WHAT_Mydialog = 17;
	private int MSG_WHAT_ConfirmDelete = 18;
	private int MSG_WHAT_DeleteByUser = 19;
	private int MSG_WHAT_GetCorpFreeSpace = 20;
	private int MSG_WHAT_ConfirmSubmitDoc = 21;
	private int MSG_WHAT_DeleteFile = 22;
	private int MSG_WHAT_SubmitFile = 23;
	private int MSG_WHAT_DownloadFile = 24;
	private int MSG_WHAT_ConfirmUpdate = 25;
	private int MSG_WHAT_DeleteDoc = 26;
	private int MSG_WAHT_InitFailed = 27;
	private int MSG_WHAT_GetQuoteData = 28;
	private int MSG_WHAT_UpdateTotalAmount = 29;
	private int MSG_WHAT_ClearOrderLine = 30;
	/**
	 * Set after a line is added, edited or deleted so that showTotalAmount writes the new sum to
	 * the server even when it is zero; cleared in getQuoteDataResult.
	 */
	private boolean updateTotalAmount = false;

	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Each call below returns at once unless msg.what matches its own code.
			getQuoteLine(msg);
			confirmSubmit(msg);
			submitResult(msg);
			setResult(msg);
			getID(msg);
			initListData(msg);
			parserData(msg);
			confirmBack(msg);
			deleteQuoteResult(msg);
			deleteOrderlineResult(msg);
			continueBack(msg);
			submitOrderlineResult(msg);
			deleteOrder(msg);
			selectOrderDate(msg);
			selectRequireDate(msg);
			myDialog(msg);
			confirmDelete(msg);
			deleteByUser(msg);

			getCorpFreeSpace(msg);
			confirmSubmitDoc(msg);
			deleteFileResult(msg);
			uploadFileResult(msg);
			receiveFile(msg);
			confirmUpdate(msg);
			deleteDocResult(msg);
			
			initFailed(msg);
			getQuoteDataResult(msg);
			updateTotalAmountResult(msg);
			blockFileUploadResult(msg);
			clearOrderLineResult(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, as Android requires window features to be requested
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_neworder);
		// Views must exist before loadIntentData writes into them.
		initView();
		loadIntentData();
	}

	private void initView() {
		et_QuoteID = (EditText) findViewById(R.id.neworder_quote_id);
		et_CustID = (EditText) findViewById(R.id.neworder_customer);
		et_ContactID = (EditText) findViewById(R.id.neworder_contactor_id);
		et_RequireDate = (EditText) findViewById(R.id.neworder_require_date);
		et_OrderDate = (EditText) findViewById(R.id.neworder_order_date);
		et_TotalAmount = (EditText) findViewById(R.id.neworder_totalamount);
		et_DocPath = (EditText) findViewById(R.id.neworder_docpath);
		et_Rem = (EditText) findViewById(R.id.neworder_rem);
		listView = (ListView) findViewById(R.id.neworder_listView);
		btn_add = (Button) findViewById(R.id.neworder_add);
		btn_DorS = (Button) findViewById(R.id.neworder_downOrsee);
		tv_title = (TextView) findViewById(R.id.neworder_title);
		iv_line = (ImageView) findViewById(R.id.neworder_line);
		iv_order = (ImageView) findViewById(R.id.neworder_order);
		lineLayout = (RelativeLayout) findViewById(R.id.neworder_layout_line);
		orderLayout = (ScrollView) findViewById(R.id.neworder_layout_order);
		iv_add = (ImageView) findViewById(R.id.neworder_addDOC);
		tv_docOperate = (TextView) findViewById(R.id.neworder_docOperate);
		btn_deleteDoc = (Button) findViewById(R.id.neworder_deleteDoc);

		// 限制金额输入框的长度
		et_TotalAmount.addTextChangedListener(new MaxLengthWatcher(this, 20, et_TotalAmount, true));

		// Caps the remark at 500 characters.
		et_Rem.addTextChangedListener(new MaxLengthWatcher(this, 500, et_Rem));

		findViewById(R.id.neworder_back).setOnClickListener(this);
		findViewById(R.id.neworder_submit).setOnClickListener(this);
		findViewById(R.id.neworder_save).setOnClickListener(this);
		iv_add.setOnClickListener(this);
		et_DocPath.setOnClickListener(this);
		et_QuoteID.setOnClickListener(this);
		iv_line.setOnClickListener(this);
		iv_order.setOnClickListener(this);
		btn_add.setOnClickListener(this);
		btn_DorS.setOnClickListener(this);
		btn_deleteDoc.setOnClickListener(this);

		// These fields open a date picker or the contact list when tapped.
		et_OrderDate.setOnClickListener(this);
		et_RequireDate.setOnClickListener(this);
		et_ContactID.setOnClickListener(this);
	}

	/**
	 * Switches to the line tab and builds a new adapter over list_orderline; it runs after every
	 * successful load, so listeners are set again each time.
	 */
	public void initListView() {
		iv_order.setBackgroundResource(R.drawable.ddxx_b);
		iv_line.setBackgroundResource(R.drawable.mxxx);
		lineLayout.setVisibility(View.VISIBLE);
		orderLayout.setVisibility(View.GONE);
		madapter = new MyListViewAdapter(this, list_orderline, 13);
		listView.setAdapter(madapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Opens the line editor in mode 3 with this line's fields; a result code of 2 or 3
				// makes onActivityResult reload the lines and save the total.
				Intent bjIntent = new Intent(NewOrderActivity.this, NewOrderLineActivity.class);
				bjIntent.putExtra("id", list_orderline.get(arg2).get("id"));
				bjIntent.putExtra("Order_ID", list_orderline.get(arg2).get("Order_ID"));
				bjIntent.putExtra("Product_ID", list_orderline.get(arg2).get("Product_ID"));
				bjIntent.putExtra("UnitPrice", list_orderline.get(arg2).get("UnitPrice"));
				bjIntent.putExtra("Number", list_orderline.get(arg2).get("Number"));
				bjIntent.putExtra("Amount", list_orderline.get(arg2).get("Amount"));
				bjIntent.putExtra("Rem", list_orderline.get(arg2).get("Rem"));
				bjIntent.putExtra("CreateTime", list_orderline.get(arg2).get("CreateTime"));
				bjIntent.putExtra("requestCode", 3);
				startActivityForResult(bjIntent, 3);
			}
		});
		// 监听订单明细长按事件
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The one-item menu replies with MSG_WHAT_Mydialog, which leads to the delete
				// confirmation.
				position = arg2;
				String[] arrType = new String[] { "删除" };
				Utility.selectMessageBox(NewOrderActivity.this, arrType, handler, MSG_WHAT_Mydialog);
				return true;
			}
		});
	}

	private void loadIntentData() {

		// The requestCode extra is required; a missing extras bundle would fail here.
		requestcode = getIntent().getExtras().getInt("requestCode");
		// Every mode other than 2 expects a serialized Order extra; mode 2 instead creates a draft
		// on the server.
		if (requestcode != 2) {
			// 获得传递过来的数据，并进行显示
			Order o = (Order) getIntent().getSerializableExtra("Order");
			str_id = o.id;
			str_orderID = o.Order_ID;
			quote_id = o.Quote_ID;
			str_createTime = o.CreateTime;
			str_downloadlink = o.DocPath;
			et_QuoteID.setText(o.Quote_ID);
			et_TotalAmount.setText(o.TotalAmount);
			et_Rem.setText(o.Rem);
			str_contactID = o.Contact_ID;
			str_custID = o.Cust_ID;

			et_CustID.setText(o.Cust_Name);
			et_ContactID.setText(o.Contactor_Name);
			// Dates are stored combined and shown separated; getData reverses this with
			// combineDateString.
			et_OrderDate.setText(Utility.separateDate(o.Order_Date));
			et_RequireDate.setText(Utility.separateDate(o.Require_Date));

			// 如果文档的下载路径不为空，则显示具体的下载路径
			if (str_downloadlink != null && !str_downloadlink.equals("")) {
				// The stored path goes into the hint, not the text, so et_DocPath text stays empty
				// and doSubmit sees no new document to upload.
				et_DocPath.setHint(o.DocPath);
			}

		} else {
			todoInput();
		}

		// Document controls appear only in edit mode; an existing local copy at getPath turns the
		// button into "查看".
		if (requestcode == 3) {
			// 对视图的修改
			tv_title.setText("编辑订单");
			btn_DorS.setVisibility(View.VISIBLE);
			btn_deleteDoc.setVisibility(View.VISIBLE);
			tv_docOperate.setVisibility(View.VISIBLE);

			File file = new File(getPath());
			if (file.exists()) {
				btn_DorS.setText("查看");
			}

		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回
		case R.id.neworder_back:
			// A new order whose draft already exists on the server must be removed on exit; the
			// confirmation starts confirmBack, then deleteOrderlineResult, then deleteQuoteResult.
			if (requestcode == 2 && str_orderID != null) {
				Utility.confirmMessageBox(NewOrderActivity.this, "你还未保存订单信息，返回将取消已保存的订单信息，确定要返回吗？",
						handler, MSG_WHAT_ConfirmBack);
			} else {
				finish();
			}
			break;

		// 订单信息
		case R.id.neworder_order:
			orderLayout.setVisibility(View.VISIBLE);
			lineLayout.setVisibility(View.GONE);
			iv_order.setBackgroundResource(R.drawable.ddxx);
			iv_line.setBackgroundResource(R.drawable.mxxx_b);
			break;
		// The line tab reloads from the server on every tap; initListView shows it only if the
		// load succeeds.
		case R.id.neworder_line:
			initList(str_orderID);
			break;

		// Quote-derived fields are cleared before the quote list opens; result code 4 in
		// onActivityResult fills them again.
		case R.id.neworder_quote_id:
			et_QuoteID.setText("");
			et_CustID.setText("");
			et_ContactID.setText("");
			et_TotalAmount.setText("");
			Intent intent = new Intent(this, QuoteManagerActivity.class);
			intent.putExtra("requestCode", 4);
			startActivityForResult(intent, 4);
			break;

		case R.id.neworder_contactor_id:
			Intent cIntent = new Intent(this, ContactListActivity.class);
			cIntent.putExtra("requestCode", 7);
			startActivityForResult(cIntent, 7);
			break;

		case R.id.neworder_order_date:
			Utility.selectDate("", this, handler, MSG_WHAT_SelectDate);
			break;

		case R.id.neworder_require_date:
			Utility.selectDate("", this, handler, MSG_WHAT_SelectRequireDate);
			break;

		// Both the path field and the add icon open the file explorer; result code 1 writes the
		// chosen path.
		case R.id.neworder_docpath:
		case R.id.neworder_addDOC:
			Intent docIntent = new Intent();
			docIntent.putExtra("requestCode", 1);
			docIntent.setClass(this, FileExplorerActivity.class);
			startActivityForResult(docIntent, 1);
			break;

		// The button label holds the state: "查看" opens the local file, any other label starts a
		// block download.
		case R.id.neworder_downOrsee:
			if (btn_DorS.getText().toString().equals("查看")) {
				File file = new File(getPath());
				FileUtil.openFile(this, file);
			} else {
				downloadFile();
			}
			break;

		case R.id.neworder_deleteDoc:
			// Removes the server document named by str_downloadlink; deleteDocResult handles the
			// reply.
			Utility.deleteFile(str_downloadlink, Globle.curUser.Corp_ID, handler, MSG_WHAT_DeleteDoc);
			break;

		// 保存订单信息
		case R.id.neworder_save:
			// The status is set before checkInput because the later confirmation steps read
			// str_status.
			str_status = "新建";
			if (checkInput()) {
				doSubmit();
			}
			break;
		// 提交订单信息
		case R.id.neworder_submit:
			str_status = "提交";
			if (checkInput()) {
				doSubmit();
			}
			break;

		// 添加明细
		case R.id.neworder_add:
			Intent addIntent = new Intent(NewOrderActivity.this, NewOrderLineActivity.class);
			addIntent.putExtra("requestCode", 2);
			// Passes the current Order_ID, which is null if draft creation has not yet returned.
			addIntent.putExtra("Order_ID", str_orderID);
			startActivityForResult(addIntent, 2);
			break;

		default:
			break;
		}

	}

	/**
	 * Checks contact, total, order date and require date in that order; the first field that is
	 * empty after trimming shows its message and makes the method return false. An empty total is
	 * reported as missing order lines, since the total comes from the lines.
	 */
	private boolean checkInput() {
		boolean flag = false;

		if (et_ContactID.getText().toString().trim().equals("")) {
			Utility.messageBox(NewOrderActivity.this, "请选择联系人");
		} else if (et_TotalAmount.getText().toString().trim().equals("")) {
			Utility.messageBox(NewOrderActivity.this, "请输入订单明细");
		} else if (et_OrderDate.getText().toString().trim().equals("")) {
			Utility.messageBox(NewOrderActivity.this, "请输入订单日期");
		} else if (et_RequireDate.getText().toString().trim().equals("")) {
			Utility.messageBox(NewOrderActivity.this, "请输入交货日期");
		} else {
			flag = true;
		}
		return flag;
	}

	// 返回系统将要存放下载订单的路径
	private String getPath() {
		// Base folder is the "Path" preference when non-empty, else the MCRM folder from FilePath;
		// the file name is str_downloadlink, or "order" when there is no link. E.g. preference
		// "/sdcard/x" and link "a.doc" give "/sdcard/x/a.doc".
		String str_filePath;
		if (Utility.ReadPreference(this, "Path").equals("")) {
			str_filePath = FilePath.getFilePath(File.separator + "MCRM" + File.separator) + File.separator;
		} else {

			str_filePath = Utility.ReadPreference(this, "Path") + File.separator;
		}
		if (str_downloadlink != null && !str_downloadlink.equals("")) {
			str_filePath = str_filePath + str_downloadlink;
		} else {
			str_filePath = str_filePath + "order";
		}
		return str_filePath;
	}

	/**
	 * 返回客户订单对象
	 */
	private Order getData() {
		// Builds an Order from the form and the current user; callers set id, Order_ID, Status and
		// CreateTime themselves when updating.
		Order o = new Order();
		o.Quote_ID = quote_id;
		o.Cust_ID = str_custID;
		o.Contact_ID = str_contactID;
		o.Order_Date = Utility.combineDateString(et_OrderDate.getText().toString());
		o.Require_Date = Utility.combineDateString(et_RequireDate.getText().toString());
		o.TotalAmount = Utility.ReplaceString(et_TotalAmount.getText().toString());
		o.Operator_ID = Globle.curUser.User_ID;
		o.Review_ID = Globle.curUser.Superviser;
		o.Rem = Utility.ReplaceString(et_Rem.getText().toString());
		o.Corp_ID = Globle.curUser.Corp_ID;
		// The timestamps are the text of a MySQL DATE_FORMAT(NOW()) expression, not a client-side
		// time.
		o.CreateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		o.UpdateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		o.UpdaterID = Globle.curUser.User_ID;

		return o;
	}

	private Orderline getLineData(int i, String str_orderID) {
		// Copies quote line i into a new order line tied to the given order number.
		Orderline ol = new Orderline();
		ol.Order_ID = str_orderID;
		ol.Product_ID = list_quoteline.get(i).Product_ID;
		ol.Number = list_quoteline.get(i).Number;
		ol.UnitPrice = list_quoteline.get(i).UnitPrice;
		ol.Amount = list_quoteline.get(i).Amount;
		ol.Rem = list_quoteline.get(i).Rem;
		ol.Corp_ID = Globle.curUser.Corp_ID;
		ol.CreateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		ol.UpdateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		ol.UpdaterID = Globle.curUser.User_ID;
		return ol;
	}

	/**
	 * Queries the v_orderline view by order number and company; initListData handles the reply.
	 */
	private void initList(String orderID) {
		Utility.checkLoadStatus(this);
		pd = ProgressDialog.show(this, "", "正在加载明细数据...");
		// 加载明细数据
		String strCondition = "Order_ID ='" + orderID + "'" + " and Corp_ID = '" + Globle.curUser.Corp_ID + "' ";
		Utility.querryForData("v_orderline", strCondition, handler, MSG_WHAT_InitData);
	}

	private void myDialog(Message msg) {
		// Any choice from the one-item menu leads to the delete confirmation; the chosen index is
		// not checked.
		if (msg.what == MSG_WHAT_Mydialog) {
			Utility.confirmMessageBox(this, "你确定要删除该条信息吗？", handler, MSG_WHAT_ConfirmDelete);
		}
	}

	private void confirmDelete(Message msg) {
		// Confirm dialogs reply with "Ok" in msg.obj; any other reply cancels.
		if (msg.what == MSG_WHAT_ConfirmDelete && msg.obj.toString().equals("Ok")) {
			pd = ProgressDialog.show(this, "", "正在删除...");
			// Deletes the a_orderline row whose id is at the remembered position.
			String strCondition = "id = '" + list_orderline.get(position).get("id") + "'"
					+ "and Corp_ID = '" + Globle.curUser.Corp_ID + "'";
			Utility.deletesForData("a_orderline", strCondition, handler, MSG_WHAT_DeleteByUser);
		}
	}

	private void deleteByUser(Message msg) {
		if (msg.what == MSG_WHAT_DeleteByUser) {
			dismissPD(pd);
			String resp = msg.obj.toString();
			if (resp.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else {
				if (Utility.isQuerySuccess(resp)) {
					// After a delete the lines are reloaded, and the flag makes that reload
					// persist the new total.
					updateTotalAmount = true;
					initList(str_orderID);
					Utility.messageBox(this, "删除成功");
				} else {
					Utility.messageBox(this, "加载明细列表失败，与服务器交互故障");
				}
			}
		}
	}

	private void selectOrderDate(Message msg) {
		if (msg.what == MSG_WHAT_SelectDate) {
			String str_selectedDate = msg.obj.toString();
			String separated = Utility.separateDate(str_selectedDate);
			et_OrderDate.setText(separated);
		}
	}

	private void selectRequireDate(Message msg) {
		if (msg.what == MSG_WHAT_SelectRequireDate) {
			String str_selectedDate = msg.obj.toString();
			String separated = Utility.separateDate(str_selectedDate);
			et_RequireDate.setText(separated);
		}
	}

	/**
	 * On success the list is parsed, the line tab shown and the total recomputed.
	 */
	private void initListData(Message msg) {
		if (msg.what == MSG_WHAT_InitData) {
			String str_resp = msg.obj.toString();
			dismissPD(pd);
			if (str_resp.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else {
				if (Utility.isQuerySuccess(str_resp)) {
					startParserOrderLineData(str_resp);
					// 初始化界面List
					initListView();
					showTotalAmount();
				} else {
					Utility.messageBox(this, "加载明细列表失败，与服务器交互故障");
				}
			}
		}
	}

	private void startParserOrderLineData(String data) {
		// The list is cleared first so a reload replaces rows rather than appending them.
		list_orderline.clear();
		List<Orderline> list = Globle.gson.fromJson(Utility.getQueryResultRowsStr(data),
				new TypeToken<List<Orderline>>() {
				}.getType());

		for (int i = 0; i < list.size(); i++) {
			Map<String, String> map = new HashMap<>();
			map.put("id", list.get(i).id);
			map.put("Product_ID", list.get(i).Product_ID);
			// Product_Name is kept for display only; onItemClick does not pass it on.
			map.put("Product_Name", list.get(i).Product_Name);
			map.put("Order_ID", list.get(i).Order_ID);
			map.put("Number", list.get(i).Number);
			map.put("UnitPrice", list.get(i).UnitPrice);
			map.put("Amount", list.get(i).Amount);
			map.put("Rem", list.get(i).Rem);
			map.put("CreateTime", list.get(i).CreateTime);
			list_orderline.add(map);

		}

	}

	/**
	 * Sums the Amount of every line; a null or non-numeric Amount throws NumberFormatException.
	 * E.g. 100.5 and 20 give 120.5, shown as "120.5".
	 */
	private void showTotalAmount() {
		double sum = 0;
		// 获得请求列表的总金额
		for (int i = 0; i < list_orderline.size(); i++) {
			double amount = Double.parseDouble(list_orderline.get(i).get("Amount"));
			sum = sum + amount;
		}
		// A zero sum with no pending update leaves the field unchanged, so a loaded order with no
		// lines keeps its stored total.
		if (sum != 0 || updateTotalAmount) {
			et_TotalAmount.setText(sum + "");
			if (updateTotalAmount) {
				pd = ProgressDialog.show(this, "", "正在更新总金额...");
				// Reads the order row before writing, because the update sends a whole row.
				Utility.querryForData("a_order", "id = '" + str_id + "' and Corp_ID = '" + Globle.curUser.Corp_ID + "' ",
						handler, MSG_WHAT_GetQuoteData);
			}
		}
	}
	
	/**
	 * Expects exactly one order row; it writes the displayed total into that row and sends it
	 * back. The flag is cleared first, so a failed update is not retried.
	 */
	private void getQuoteDataResult(Message msg) {
		if (msg.what == MSG_WHAT_GetQuoteData) {
			updateTotalAmount = false;
			String str_resp = msg.obj.toString();
			if (Utility.isQuerySuccess(str_resp)) {
				List<Order> list = Globle.gson.fromJson(Utility.getQueryResultRowsStr(str_resp),
						new TypeToken<List<Order>>() {
						}.getType());

				if (list != null && list.size() == 1) {
					Order o = list.get(0);
					o.TotalAmount = et_TotalAmount.getText().toString();
					String strData = Globle.gson.toJson(o);
					Utility.updateForData("a_order", strData, handler, MSG_WHAT_UpdateTotalAmount);
				} else {
					dismissPD(pd);
					Toast.makeText(this, "更新总金额失败", Toast.LENGTH_SHORT).show();
				}
			} else {
				dismissPD(pd);
				Toast.makeText(this, "更新总金额失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private void updateTotalAmountResult(Message msg) {
		if (msg.what == MSG_WHAT_UpdateTotalAmount) {
			dismissPD(pd);
			String str_resp = msg.obj.toString();
			if (Utility.isQuerySuccess(str_resp)) {
				Toast.makeText(this, "更新总金额成功", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "更新总金额失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Used for a new order with no document: the draft row already exists, so this is an update
	 * carrying the draft's id, Order_ID and CreateTime; DocPath is not set.
	 */
	private void confirmSubmit(Message msg) {
		if (msg.what == MSG_WHAT_ConfirmSubmit) {
			if (msg.obj.toString().equals("Ok")) {
				Order o = getData();
				o.id = str_id;
				o.Order_ID = str_orderID;// 将获得ID赋给订单ID字段
				o.Status = str_status;
				o.CreateTime = str_createTime;
				String strData = Globle.gson.toJson(o);
				Utility.updateForData("a_order", strData, handler, MSG_WHAT_SubmitData);
			}
		}
	}

	/**
	 * Used for an edit with no new document; the current str_downloadlink is kept as DocPath, or
	 * "" after a deletion.
	 */
	private void confirmUpdate(Message msg) {
		if (msg.what == MSG_WHAT_ConfirmUpdate) {
			if (msg.obj.toString().equals("Ok")) {
				submitData(str_downloadlink);
			}
		}
	}

	/**
	 * Shared by confirmUpdate and uploadFileResult; docPath is either the existing link or the one
	 * returned by the upload.
	 */
	private void submitData(String docPath) {
		Order o = getData();
		o.id = str_id;
		o.Order_ID = str_orderID;
		o.Status = str_status;
		o.DocPath = docPath;
		o.CreateTime = str_createTime;
		String strData = Globle.gson.toJson(o);
		Utility.updateForData("a_order", strData, handler, MSG_WHAT_SubmitData);
	}

	private void submitResult(Message msg) {
		if (msg.what == MSG_WHAT_SubmitData) {
			// This dismisses the dialog left open by the upload path as well.
			dismissPD(pd);
			String str_resp = msg.obj.toString();
			if (str_resp.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else {

				if (Utility.isQuerySuccess(str_resp)) {
					// Finishing waits for the user to acknowledge the success dialog, which sends
					// MSG_WHAT_SetResult.
					Utility.confirmMessageBox2(this, "提交订单成功", handler, MSG_WHAT_SetResult);
				} else {
					Utility.messageBox(this, "与服务器交互出现故障");
				}
			}

		}
	}

	/**
	 * The call inside is the framework's setResult(int), not this overload, so it does not
	 * recurse.
	 */
	public void setResult(Message msg) {
		if (msg.what == MSG_WHAT_SetResult) {
			setResult(requestcode);
			finish();
		}
	}

	/**
	 * Lines are deleted before the order; deleteOrderlineResult deletes the order only if that
	 * step succeeds.
	 */
	private void confirmBack(Message msg) {
		if (msg.what == MSG_WHAT_ConfirmBack) {
			if (msg.obj.toString().equals("Ok")) {
				String strCondition = "Order_ID = '" + str_orderID + "' and Corp_ID = '" +
						Globle.curUser.Corp_ID + "'";
				Utility.deletesForData("a_orderline", strCondition, handler, MSG_WHAT_DeleteOrderLine);
			}
		}

	}

	/**
	 * Reached from initFailed; the screen closes whatever the delete returned.
	 */
	private void deleteOrder(Message msg) {
		if (msg.what == MSG_WHAT_tDeleteOrder) {
			setResult(requestcode);
			finish();

		}
	}

	private void deleteOrderlineResult(Message msg) {
		if (msg.what == MSG_WHAT_DeleteOrderLine) {
			String str_resp = msg.obj.toString();
			if (Utility.isQuerySuccess(str_resp)) {
				String strCondition = "Order_ID = '" + str_orderID + "' and Corp_ID = '" +
						Globle.curUser.Corp_ID + "'";
				Utility.deletesForData("a_order", strCondition, handler, MSG_WHAT_DeleteOrder);
			} else {
				// On failure the user can still leave through continueBack, leaving the draft on
				// the server.
				Utility.confirmMessageBox(this, "取消保存的订单明细失败，继续退出会出现数据故障，是否继续？", handler,
						MSG_WHAT_ContinueBack);
			}
		}

	}

	/**
	 * Final step of the back flow: a successful order delete closes the screen.
	 */
	private void deleteQuoteResult(Message msg) {
		if (msg.what == MSG_WHAT_DeleteOrder) {
			String str_resp = msg.obj.toString();
			if (Utility.isQuerySuccess(str_resp)) {
				setResult(requestcode);
				finish();
			} else {
				Utility.confirmMessageBox(this, "取消保存的订单失败，继续退出会出现数据故障，是否继续？", handler,
						MSG_WHAT_ContinueBack);
			}
		}

	}

	/**
	 * Forced exit after a failed cleanup; the toast asks the user to remove the leftover order
	 * later.
	 */
	private void continueBack(Message msg) {
		if (msg.what == MSG_WHAT_ContinueBack) {
			if (msg.obj.toString().equals("Ok")) {
				Toast.makeText(this, "强制退出新增订单，请在下次进入时删除异常的订单信息！", Toast.LENGTH_LONG).show();
				setResult(requestcode);
				finish();
			}
		}

	}

	/**
	 * Parses the chosen quote's lines and shows their summed Amount as the total. If the order
	 * already has a number, its old lines are deleted before the quote lines are copied in; a
	 * failed query other than a timeout shows nothing.
	 */
	private void getQuoteLine(Message msg) {
		if (msg.what == MSG_WHAT_QueryQuoteLine) {
			String str_resp = msg.obj.toString();
			if (str_resp.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else {
				if (Utility.isQuerySuccess(str_resp)) {
					list_quoteline = Globle.gson.fromJson(Utility.getQueryResultRowsStr(str_resp),
							new TypeToken<List<QuoteLine>>() {
							}.getType());
					double sum = 0;
					// 获得报价明细的总金额
					for (int i = 0; i < list_quoteline.size(); i++) {
						double amount = Double.parseDouble(list_quoteline.get(i).Amount);
						sum = sum + amount;
					}
					et_TotalAmount.setText(sum + "");

					// 如果已有订单ID，先清除原有订单明细，再将报价明细保存到订单明细中去
					if (str_orderID != null) {
						String strCondition = "Order_ID = '" + str_orderID + "' and Corp_ID = '" +
								Globle.curUser.Corp_ID + "'";
						Utility.deletesForData("a_orderline", strCondition, handler, MSG_WHAT_ClearOrderLine);
					}
				}
			}
		}

	}

	/**
	 * Inserts one order line per quote line, each with its own request; with 3 quote lines, 3
	 * replies reach submitOrderlineResult and each shows a toast.
	 */
	private void clearOrderLineResult(Message msg) {
		if (msg.what == MSG_WHAT_ClearOrderLine) {
			if (Utility.isQuerySuccess(msg.obj.toString())) {
				for (int i = 0; i < list_quoteline.size(); i++) {
					Orderline ol = getLineData(i, str_orderID);

					String strData = Globle.gson.toJson(ol);
					Utility.createIdInsertForData("a_orderline", strData, handler, MSG_WHAT_SubmitOrderLine);
				}
			} else {
				Toast.makeText(this, "读取明细失败，与服务器交互出现故障", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * New-order mode stores a draft built from the still-empty form at once, so the order has a
	 * server number before lines are added.
	 */
	private void todoInput() {
		pd = ProgressDialog.show(this, "", "正在加载...");
		Order o = getData();
		o.Status = "新建";
		String strData = Globle.gson.toJson(o);
		Utility.createIdInsertForData("a_order", strData, handler, MSG_WHAT_GetID);
	}

	/**
	 * The insert reply carries the new Order_ID; a second query then fetches the row's id and
	 * CreateTime, and the dialog stays open until parserData.
	 */
	private void getID(Message msg) {
		if (msg.what == MSG_WHAT_GetID) {
			// 获得保存到服务器的数据的ID
			String str_resp = msg.obj.toString();
			if (Utility.isQuerySuccess(str_resp)) {
				str_orderID = Utility.getQueryResultData(str_resp);
				Utility.querryForData("a_order", "Order_ID = '" + str_orderID + "'" + " and Corp_ID = '"
						+ Globle.curUser.Corp_ID + "' ", handler, MSG_WHAT_QueryOrder);
			} else {
				dismissPD(pd);
				LogUtil.e("Tag", "获得订单ID失败");
				Utility.confirmMessageBox2(this, "加载失败，与服务器交互出现故障", handler, MSG_WAHT_InitFailed);
			}
		}

	}

	/**
	 * An empty result leaves str_id and str_createTime unchanged.
	 */
	private void parserData(Message msg) {
		if (msg.what == MSG_WHAT_QueryOrder) {
			dismissPD(pd);
			String str_resp = msg.obj.toString();
			if (Utility.isQuerySuccess(str_resp)) {
				// 进行json数据解析
				List<Order> list = Globle.gson.fromJson(Utility.getQueryResultRowsStr(str_resp),
						new TypeToken<List<Order>>() {
						}.getType());
				if (list.size() > 0) {
					str_id = list.get(0).id;
					str_orderID = list.get(0).Order_ID;
					str_createTime = list.get(0).CreateTime;
				}
			} else {
				LogUtil.e("Tag", "获取订单信息失败");
				Utility.confirmMessageBox2(this, "加载失败，与服务器交互出现故障", handler, MSG_WAHT_InitFailed);
			}
		}
	}

	/**
	 * If the draft got a number it is deleted before closing (via deleteOrder); otherwise the
	 * screen closes at once.
	 */
	private void initFailed(Message msg) {
		if (msg.what == MSG_WAHT_InitFailed) {
			if (str_orderID != null) {
				String strCondition = "Order_ID = '" + str_orderID + "' and Corp_ID = '" +
						Globle.curUser.Corp_ID + "'";
				Utility.deletesForData("a_order", strCondition, handler, MSG_WHAT_tDeleteOrder);
			}else{
				setResult(requestcode);
				finish();
			}
		}
	}

	/**
	 * Reports each copied quote line separately.
	 */
	private void submitOrderlineResult(Message msg) {
		if (msg.what == MSG_WHAT_SubmitOrderLine) {
			if (msg.obj.toString().equals("timeout")) {
				Toast.makeText(this, "操作超时，从报价单读取明细失败", Toast.LENGTH_LONG).show();
			} else {
				if (Utility.isQuerySuccess(msg.obj.toString())) {
					Toast.makeText(this, "从报价单读取明细成功", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, "读取明细失败，与服务器交互出现故障", Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 4) {
			quote_id = data.getExtras().getString("Quote_ID");
			str_custID = data.getExtras().getString("Cust_ID");
			str_contactID = data.getExtras().getString("Contact_ID");

			String custName = data.getExtras().getString("Cust_Name");
			String contactName = data.getExtras().getString("Contactor_Name");

			et_CustID.setText(custName);
			et_QuoteID.setText(quote_id);
			et_ContactID.setText(contactName);

			// 将报价单明细拉到订单明细中
			String strCondition = "Quote_ID = '" + quote_id + "' and Corp_ID = '" + Globle.curUser.Corp_ID + "'";
			// The quote's lines are fetched so getQuoteLine can recompute the total and copy them.
			Utility.querryForData("a_quoteline", strCondition, handler, MSG_WHAT_QueryQuoteLine);

		} else if (resultCode == 1) {
			// A null path falls back to showing the old link as a hint.
			String path = data.getData().getPath();
			if (path != null) {
				et_DocPath.setText(path);
			} else {
				et_DocPath.setHint(str_downloadlink);
			}
		} else if (resultCode == 2 || resultCode == 3) {// 新增或修改明细回调函数，更新总金额
			// Reload and total update happen only once the order has a number.
			if (str_orderID != null && !str_orderID.equals("")) {
				updateTotalAmount = true;
				initList(str_orderID);
			}
		} else if (resultCode == 7) {// 选择联系人回调函数，获取客户信息
			// IDs are overwritten even when null, while a null name leaves the shown text
			// unchanged.
			str_custID = data.getExtras().getString("Cust_ID");
			String custName = data.getExtras().getString("Cust_Name");
			if (custName != null) {
				et_CustID.setText(custName);
			}
			str_contactID = data.getExtras().getString("Contact_ID");
			String contactName = data.getExtras().getString("Contactor_Name");
			if (contactName != null) {
				et_ContactID.setText(contactName);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes through the same logic as the back button, so a new draft is cleaned
		// up.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			findViewById(R.id.neworder_back).performClick();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Four cases by mode and whether a new document path was entered: mode 2 without a document
	 * asks for ConfirmSubmit, mode 2 or 3 with a document checks company space first, and mode 3
	 * without a document asks for ConfirmUpdate. Any other mode does nothing.
	 */
	private void doSubmit() {
		if (et_DocPath.getText().toString().trim().equals("") && requestcode == 2) {
			if (str_status.equals("提交")) {
				Utility.confirmMessageBox(this, "你确定要提交该订单吗？", handler, MSG_WHAT_ConfirmSubmit);
			} else {
				Utility.confirmMessageBox(this, "你确定要保存该订单吗？", handler, MSG_WHAT_ConfirmSubmit);
			}

		} else if (requestcode == 2 && !et_DocPath.getText().toString().trim().equals("")) {
			// 首先要判断该企业是否分配了空间
			queryCorpFreeSpace();

		} else if (requestcode == 3 && !et_DocPath.getText().toString().trim().equals("")) {
			// 如果修改订单，并添加了文档，首先要判断该企业是否分配了空间
			queryCorpFreeSpace();

		} else if (requestcode == 3 && et_DocPath.getText().toString().trim().equals("")) {
			if (str_status.equals("提交")) {
				Utility.confirmMessageBox(this, "你确定要提交该订单吗？", handler, MSG_WHAT_ConfirmUpdate);
			} else {
				Utility.confirmMessageBox(this, "你确定要保存该订单吗？", handler, MSG_WHAT_ConfirmUpdate);
			}

		}

	}

	/**
	 * The reply is handled by getCorpFreeSpace.
	 */
	private void queryCorpFreeSpace() {
		Utility.checkLoadStatus(this);
		Utility.getCorpFreeSpace(Globle.curUser.Corp_ID, handler, MSG_WHAT_GetCorpFreeSpace);
	}

	/**
	 * Compares the free space figure with the file size in megabytes; e.g. a 3,145,728-byte file
	 * is 3.0 and passes when the free value is at least 3.0. A missing file has length 0 and so
	 * always fits.
	 */
	private void getCorpFreeSpace(Message msg) {
		if (msg.what == MSG_WHAT_GetCorpFreeSpace) {
			String resp = msg.obj.toString();
			if (resp.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else {
				if (Utility.isQuerySuccess(resp)) {
					String data = Utility.getQueryResultData(resp);
					double freeSpaceSize = Double.parseDouble(data);
					// 要上传的订单文档
					File file = new File(et_DocPath.getText().toString().trim());
					// 获取文件的大小（MB）
					double fileSize = file.length() / (1024.0 * 1024);

					if (freeSpaceSize >= fileSize) {
						if (str_status.equals("提交")) {
							Utility.confirmMessageBox(this, "您确定要提交改订单吗？", handler, MSG_WHAT_ConfirmSubmitDoc);
						} else {
							Utility.confirmMessageBox(this, "你确定要保存该订单吗？", handler, MSG_WHAT_ConfirmSubmitDoc);
						}
					} else {
						Utility.messageBox(this, "您企业的可用空间不足,不能上传文档！");
					}
				} else {
					// Any unsuccessful reply is shown as the company having no space.
					Utility.messageBox(this, "提交失败，您的企业尚未分配空间");
				}
			}
		}
	}

	/**
	 * Editing first deletes the old server document and then uploads; a new order uploads
	 * directly.
	 */
	private void confirmSubmitDoc(Message msg) {
		if (msg.what == MSG_WHAT_ConfirmSubmitDoc) {
			if (msg.obj.toString().equals("Ok")) {
				if (requestcode == 3) {
					pd = ProgressDialog.show(this, "", "准备提交...");
					// 先删除该订单原有的文档
					Utility.deleteFile(str_downloadlink, Globle.curUser.Corp_ID, handler, MSG_WHAT_DeleteFile);
				} else if (requestcode == 2) {
					// 上传文档到服务器
					submitFile();
				}
			}
		}
	}

	/**
	 * The upload goes ahead on any reply that is not a timeout, including a failed delete, for
	 * example when there was no old document.
	 */
	private void deleteFileResult(Message msg) {
		if (msg.what == MSG_WHAT_DeleteFile) {
			dismissPD(pd);
			if (msg.obj.toString().equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else {
				// 删除之后上传文档到服务器
				submitFile();
			}
		}
	}

	/**
	 * Uploads under the name "order" plus the suffix FileUtil.getPathEnd takes from the path; the
	 * final reply arrives as MSG_WHAT_SubmitFile.
	 */
	private void submitFile() {
		pd = getProgressDialog("上传文档...");
		String pathStr = et_DocPath.getText().toString().trim();
		Utility.checkLoadStatus(NewOrderActivity.this);

		String end = FileUtil.getPathEnd(pathStr);
		FileUtil.cutFileUpload("文档", pathStr, "order" + end, handler, MSG_WHAT_SubmitFile);

	}

	/**
	 * Replies with code 0 carry the server-side name used to send the next block and to compute
	 * progress; a failure is turned into a MSG_WHAT_SubmitFile error so uploadFileResult reports
	 * it.
	 */
	private void blockFileUploadResult(Message msg) {
		if(msg.what == 0){
			LogUtil.e("文件块上传返回", msg.obj.toString() + "*******************");
			String resp = msg.obj.toString();
			if (resp.equals("timeout")) {
				dismissPD(pd);
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else {
				if (Utility.isQuerySuccess(resp)) {
					String fileName = Utility.getQueryResultData(resp);
					String filePath = et_DocPath.getText().toString().trim();
					int progress = FileUtil.getUploadProgress(fileName, filePath);
					pd.setProgress(progress);
					FileUtil.blockFileUpload("文档", filePath, fileName, handler, MSG_WHAT_SubmitFile);
				}else{
					Message errMsg = new Message();
					errMsg.what = MSG_WHAT_SubmitFile;
					errMsg.obj = "{'Err':'true','Data':'文档上传失败'}";
					handler.sendMessage(errMsg);
				}
			}
		}
	}
	
	/**
	 * A successful final reply carries the document link, which goes straight into submitData; the
	 * dialog stays open until submitResult.
	 */
	private void uploadFileResult(Message msg) {
		if (msg.what == MSG_WHAT_SubmitFile) {
			LogUtil.i("提交文档返回", msg.obj.toString());
			String resp = msg.obj.toString();
			if (resp.equals("timeout")) {
				dismissPD(pd);
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else {
				if (Utility.isQuerySuccess(resp)) {
					String link = Utility.getQueryResultData(resp);
					submitData(link);
				} else {
					dismissPD(pd);
					Utility.messageBox(this, "文档上传失败，与服务器交互出现故障");
				}
			}
		}
	}

	/************************ 文档分块下载 *************************************************/
	private void downloadFile() {
		if (str_downloadlink != null && !str_downloadlink.trim().equals("")) {
			new File(getPath()).delete();
			pd = getProgressDialog("正在下载...");
			Utility.downLoadFileByBlock(str_downloadlink, "文档", Globle.curUser.Corp_ID, 0, 204800, handler,
					MSG_WHAT_DownloadFile);
		} else {
			Utility.messageBox(NewOrderActivity.this, "文件下载路径为空");
		}
	}

	private void receiveFile(Message msg) {
		if (msg.what == MSG_WHAT_DownloadFile) {
			String resp = msg.obj.toString();
			// The data part is extracted before the timeout check and used only in the failure
			// branch.
			String data = Utility.getQueryResultData(resp);
			if (resp.equals("timeout")) {
				new File(getPath()).delete();
				dismissPD(pd);
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else {

				if (Utility.isQuerySuccess(resp)) {
					FileUtil.CombFileBlock(getPath(), data);
					int totalBlock = Integer.parseInt(Utility.getDownloadFileTotalBlock(resp));
					int blockNum = Integer.parseInt(Utility.getDownloadFileBlockNum(resp));
					int progress = FileUtil.getDownloadProgress(totalBlock, blockNum);
					pd.setProgress(progress);
					// 还有剩余块时继续下载下一块，否则下载完成
					if (totalBlock - 1 > blockNum) {
						Utility.downLoadFileByBlock(str_downloadlink, "文档", Globle.curUser.Corp_ID, blockNum + 1, 204800,
								handler, MSG_WHAT_DownloadFile);
					} else if (totalBlock - 1 == blockNum) {
						dismissPD(pd);
						btn_DorS.setText("查看");
					}
				} else {
					dismissPD(pd);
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
	}

	/**
	 * Both outcomes clear the link and path, so a later edit save sends an empty DocPath.
	 */
	private void deleteDocResult(Message msg) {
		if (msg.what == MSG_WHAT_DeleteDoc) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else {
				if (Utility.isQuerySuccess(str_msg)) {
					str_downloadlink = "";
					et_DocPath.setText("");
					et_DocPath.setHint("点击选择文档");
					Utility.messageBox(this, "删除成功。");
				} else {
					str_downloadlink = "";
					et_DocPath.setText("");
					et_DocPath.setHint("点击选择文档");
					Utility.messageBox(this, "删除失败，文件不存在。");
				}
			}
		}
	}
}
