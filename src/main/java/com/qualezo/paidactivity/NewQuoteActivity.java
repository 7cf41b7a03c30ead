/*
 * Drives a screen for creating or editing a sales quote, its line items and one attached document,
 * using Utility calls that reply asynchronously on the shared handler. The request code from the
 * launching intent picks the mode: 2 starts a blank quote, and 3 edits an existing one passed in
 * as a serialized Quote. Network calls and dialogs report back as a Message whose what code
 * selects one handler method. Most actions are therefore chains: a click starts a call, its reply
 * handler starts the next call, and so on until a final reply shows a message or closes the
 * screen. Fields such as the quote ids, the status string, the progress dialog and the line list
 * carry state from one step to the next.
 */
package com.qualezo.paidactivity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
import com.qualezo.model.Quote;
import com.qualezo.model.QuoteLine;
import com.qualezo.shujucaiji.FileExplorerActivity;
import com.qualezo.tool.FilePath;
import com.qualezo.tool.FileUtil;
import com.qualezo.tool.Globle;
import com.qualezo.tool.LogUtil;
import com.qualezo.tool.Utility;
import com.qualezo.yidongxiaoshou.ChanceManagerActivity;
import com.qualezo.yidongxiaoshou.ContactListActivity;
import com.qualezo.yidongxiaoshou.CustomerListActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewQuoteActivity extends BaseActivity implements View.OnClickListener {

	private TextView tv_title;

	private ImageView iv_quote;
	private ImageView iv_line;

	private ScrollView quoteLayout;
	private RelativeLayout lineLayout;

	private EditText et_chanceID;
	private EditText et_custName;
	private EditText et_contactName;
	private EditText et_quoteDate;
	private EditText et_docPath;
	private EditText et_totalAmount;
	private TextView tv_feadBack, tv_feadback_title;

	private ListView listView;
	private Button btn_add;
	private Button btn_DorS;
	private Button btn_deleteDoc;
	private TextView tv_docOperate;

	/**
	 * Row index of the most recent long-pressed line item. confirmDelete reads it after the user
	 * confirms, so nothing may change it between the menu and the confirmation.
	 */
	private int position;

	private MyListViewAdapter madapter;
	/**
	 * str_id is the row id, used as the key when reading the quote back for the total update.
	 * str_quoteID is the quote number that line items reference. For a new quote both start null
	 * and are filled by the insert round trip in getID and parserData.
	 */
	private String str_id, str_quoteID = null;
	private String str_status;
	/**
	 * Kept from the loaded or read-back record so that updates resend the original creation time
	 * instead of the expression that getData puts there.
	 */
	private String str_createTime;
	/**
	 * Server-side name of the attached document; null or empty means there is none. It feeds
	 * getPath, the download, the delete and confirmUpdate.
	 */
	private String str_docPath;

	/**
	 * Ids of the chosen customer and contact, set from the intent or from picker results; the
	 * display names live only in the text fields.
	 */
	private String cust_id, contact_id;

	/**
	 * One map per quote line, keyed by column name. The adapter is built over this same list, so
	 * it is cleared and refilled in place rather than replaced.
	 */
	private List<Map<String, String>> list_quoteline = new ArrayList<Map<String, String>>();

	/**
	 * Single slot for the progress dialog. Each step that shows a new dialog overwrites it, so
	 * dismissPD can only close the latest one.
	 */
	private ProgressDialog pd;

	/**
	 * Mode chosen by the launcher: 2 for a new quote, 3 for an edit. setResult also passes it back
	 * as the result code.
	 */
	private int requestcode;

	/**
	 * Reply codes for the handler. Each handler method receives every message and acts only on its
	 * own code, so these must stay distinct and must not be 0, which block upload replies use.
	 */
	private int MSG_WHAT_UpdateData = 1;
	private int MSG_WHAT_MyDialog = 2;
	private int MSG_WHAT_ConfirmDelete = 3;
	private int MSG_WAHT_DeleteByUser = 4;
	private int MSG_WHAT_ConfirmUpdate = 5;
	private int MSG_WHAT_SetResult = 6;
	private int MSG_WHAT_ConfirmSubmit = 7;
	private int MSG_WHAT_InitData = 10;
	private int MSG_WHAT_GetID = 11;
	private int MSG_WHAT_QueryQuote = 12;
	private int MSG_WHAT_ConfirmBack = 13;
	private int MSG_WHAT_DeleteQuote = 14;
	private int MSG_WHAT_DeleteQuoteLine = 15;
	private int MSG_WHAT_ContinueBack = 16;
	private int MSG_WHAT_SelectDate = 17;
	private int MSG_WHAT_GetCorpFreeSpace = 18;
	private int MSG_WHAT_ConfirmSubmitDoc = 19;
	private int MSG_WHAT_DeleteFile = 20;
	private int MSG_WHAT_SubmitFile = 21;
	private int MSG_WHAT_DownloadFile = 22;
	private int MSG_WHAT_DeleteDoc = 23;
	private int MSG_WHAT_GetQuoteData = 24;
	private int MSG_WHAT_UpdateTotalAmount = 25;

	/**
	 * Set when lines changed on the server. The next list reload then writes the recomputed total
	 * back to the quote, and getQuoteDataResult clears it.
	 */
	private boolean updateTotalAmount = false;


	/**
	 * Applies the untitled layout, runs Utility.checkLoadStatus, binds the views and then fills
	 * them from the intent. initView must run before loadIntentData, because the latter writes
	 * into the views the former looks up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_newquote);

		Utility.checkLoadStatus(NewQuoteActivity.this);

		initView();

		loadIntentData();

	}

	/**
	 * Passes each message to every handler method in turn. Each method checks msg.what and ignores
	 * other codes, so the order here matters only if two methods shared a code.
	 */
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			confirmSubmit(msg);
			updateResult(msg);
			setResult(msg);
			getID(msg);
			initListData(msg);
			parserData(msg);
			confirmBack(msg);
			deleteQuoteResult(msg);
			deleteQuotelineResult(msg);
			continueBack(msg);
			selectDate(msg);
			myDialog(msg);
			confirmDelete(msg);
			deleteByUser(msg);
			confirmUpdate(msg);
			getCorpFreeSpace(msg);
			confirmSubmitDoc(msg);
			deleteFileResult(msg);
			uploadFileResult(msg);
			receiveFile(msg);
			deleteDocResult(msg);
			getQuoteDataResult(msg);
			updateTotalAmountResult(msg);
			blockFileUploadResult(msg);
		};
	};

	/**
	 * Looks up every view and routes all clicks to onClick. The total amount field gets a
	 * MaxLengthWatcher with a limit of 20.
	 */
	private void initView() {
		tv_title = (TextView) findViewById(R.id.newquote_title);


		iv_quote = (ImageView) findViewById(R.id.newquote_quote);
		iv_line = (ImageView) findViewById(R.id.newquote_line);

		quoteLayout = (ScrollView) findViewById(R.id.newquote_layout_quote);
		lineLayout = (RelativeLayout) findViewById(R.id.newquote_layout_line);

		et_chanceID=(EditText) findViewById(R.id.newquote_chance_id);
		et_custName = (EditText) findViewById(R.id.newquote_cust_name);
		et_contactName = (EditText) findViewById(R.id.newquote_contactor_id);
		et_totalAmount = (EditText) findViewById(R.id.newquote_totalamount);
		et_quoteDate = (EditText) findViewById(R.id.newquote_quote_date);
		et_docPath=(EditText) findViewById(R.id.newquote_docpath);

		tv_feadBack = (TextView) findViewById(R.id.newquote_feedback);
		tv_feadback_title = (TextView) findViewById(R.id.newquote_feedback_title);

		listView = (ListView) findViewById(R.id.newquote_listView);

		btn_add = (Button) findViewById(R.id.newquote_add);
		btn_DorS= (Button) findViewById(R.id.newquote_downOrsee);
		btn_deleteDoc= (Button) findViewById(R.id.newquote_deleteDoc);
		tv_docOperate= (TextView) findViewById(R.id.newquote_docOperate);

		et_totalAmount.addTextChangedListener(new MaxLengthWatcher(this, 20, et_totalAmount, true));

		et_chanceID.setOnClickListener(this);
		et_custName.setOnClickListener(this);
		et_contactName.setOnClickListener(this);

		findViewById(R.id.newquote_back).setOnClickListener(this);
		findViewById(R.id.newquote_save).setOnClickListener(this);
		findViewById(R.id.newquote_submit).setOnClickListener(this);

		iv_quote.setOnClickListener(this);
		iv_line.setOnClickListener(this);
		btn_add.setOnClickListener(this);
		et_quoteDate.setOnClickListener(this);	
		btn_DorS.setOnClickListener(this);
		btn_deleteDoc.setOnClickListener(this);
		et_docPath.setOnClickListener(this);

	}

	/**
	 * Switches to the line-item tab and binds a fresh adapter over list_quoteline. It runs after
	 * every successful line reload, so both listeners are registered again each time.
	 */
	public void initListView() {
		iv_quote.setBackgroundResource(R.drawable.bjxx_b);
		iv_line.setBackgroundResource(R.drawable.mxxx);

		lineLayout.setVisibility(View.VISIBLE);
		quoteLayout.setVisibility(View.GONE);

		madapter = new MyListViewAdapter(NewQuoteActivity.this, list_quoteline,
				13);
		listView.setAdapter(madapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Passes the tapped row's columns to the line editor with request code 3; its
				// result code starts a reload through onActivityResult.
				Intent bjIntent = new Intent(NewQuoteActivity.this,
						NewQuoteLineActivity.class);
				bjIntent.putExtra("id", list_quoteline.get(arg2).get("id"));
				bjIntent.putExtra("Quote_ID",
						list_quoteline.get(arg2).get("Quote_ID"));
				bjIntent.putExtra("Product_ID",
						list_quoteline.get(arg2).get("Product_ID"));
				bjIntent.putExtra("UnitPrice",
						list_quoteline.get(arg2).get("UnitPrice"));
				bjIntent.putExtra("Number",
						list_quoteline.get(arg2).get("Number"));
				bjIntent.putExtra("Amount",
						list_quoteline.get(arg2).get("Amount"));
				bjIntent.putExtra("Rem", list_quoteline.get(arg2).get("Rem"));
				bjIntent.putExtra("CreateTime",
						list_quoteline.get(arg2).get("CreateTime"));
				bjIntent.putExtra("requestCode", 3);
				startActivityForResult(bjIntent, 3);
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					public boolean onItemLongClick(AdapterView<?> arg0,
							View arg1, int arg2, long arg3) {
						// Stores the row before the single-option menu appears, because the later
						// delete step reads the row from this field.
						position = arg2;
						Utility.selectMessageBox(NewQuoteActivity.this, new String[] { "删除" },handler, MSG_WHAT_MyDialog);
						return true;
					}
				});
	}

	/**
	 * Reads the mode and, for any mode other than 2, copies the passed Quote into fields and
	 * views. Mode 3 also shows the feedback and document controls.
	 */
	private void loadIntentData() {
		requestcode = getIntent().getExtras().getInt("requestCode");
		if (requestcode != 2) {
			Quote q = (Quote) getIntent().getSerializableExtra("Quote");
			str_id=q.id;
			str_quoteID = q.Quote_ID;
			str_createTime = q.CreateTime;
			str_docPath = q.DocPath;
			et_chanceID.setText(q.Chance_ID);
			et_totalAmount.setText(q.TotalAmount);
			et_quoteDate.setText(Utility.separateDate(q.Quote_Date));
			// A null or empty document name leaves the document field's hint as the layout defines
			// it.
			if (str_docPath == null || str_docPath.equals("")) {
			}
			else {
				et_docPath.setHint(str_docPath);
			}
			
			tv_feadBack.setText(q.Feadback);

			cust_id = q.Cust_ID;
			contact_id = q.Contactor_ID;

			et_custName.setText(q.Cust_Name);
			et_contactName.setText(q.Contactor_Name);
		}
		if (requestcode == 3) {
			tv_title.setText("编辑报价单");
			tv_feadBack.setVisibility(View.VISIBLE);
			tv_feadback_title.setVisibility(View.VISIBLE);
			tv_docOperate.setVisibility(View.VISIBLE);
			btn_deleteDoc.setVisibility(View.VISIBLE);
			btn_DorS.setVisibility(View.VISIBLE);

			// getPath returns an empty string when there is no document, and a File for that path
			// does not exist, so the button keeps its layout text. Otherwise the button switches
			// to the view label when a local copy is already present.
			File file = new File(getPath());
			if (file.exists()){
				btn_DorS.setText("查看");
			}
		}

	}

	/**
	 * Dispatches each clickable view by id. Pickers are started for a result, and their replies
	 * are handled in onActivityResult by result code.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.newquote_back:
			// Leaving a new quote whose row has already been created asks first, because
			// confirming deletes that row and its lines. An edit, or a new quote never inserted,
			// just closes.
			if (requestcode == 2 && str_quoteID!=null) {
				Utility.confirmMessageBox(NewQuoteActivity.this, "你还未保存报价信息，返回将取消已保存的报价信息，确定要返回吗？", handler, MSG_WHAT_ConfirmBack);
			}
			else {
				finish();
			}
			break;
		case R.id.newquote_quote:
			iv_quote.setBackgroundResource(R.drawable.bjxx);
			iv_line.setBackgroundResource(R.drawable.mxxx_b);
			quoteLayout.setVisibility(View.VISIBLE);
			lineLayout.setVisibility(View.GONE);
			break;
		case R.id.newquote_line:
			// Lines need a quote ID to point at. A new quote without one is first inserted from
			// the current form fields; getID and parserData then fetch its ids and load the list.
			if (str_quoteID == null || str_quoteID.equals("")) {
				pd = ProgressDialog.show(NewQuoteActivity.this, "", "正在获取明细信息...");
				Quote q = getData();
				String strData = Globle.gson.toJson(q);
				Utility.createIdInsertForData("a_quote", strData, handler, MSG_WHAT_GetID);

			} else {
				initList(str_quoteID);
			}
			break;
		case R.id.newquote_chance_id:
			Intent intent=new Intent(this, ChanceManagerActivity.class);
			intent.putExtra("requestCode", 10);
			startActivityForResult(intent, 10);
			break;
		case R.id.newquote_cust_name:
			Intent i=new Intent(this, CustomerListActivity.class);
			i.putExtra("requestCode", 8);
			startActivityForResult(i, 8);
			break;

		case R.id.newquote_contactor_id:
			Intent i2=new Intent(this, ContactListActivity.class);
			// Limits the contact picker to the chosen customer when one is set; otherwise an empty
			// string is passed.
			if (cust_id!=null) {
				i2.putExtra("Cust_ID", cust_id);
			}
			else
			{
				i2.putExtra("Cust_ID","");
			}
			i2.putExtra("requestCode",9);
			startActivityForResult(i2, 9);
			break;
		case R.id.newquote_quote_date:
			Utility.selectDate("", this, handler, MSG_WHAT_SelectDate);
			break;
			
		case R.id.newquote_docpath:
			Intent docIntent = new Intent();
			docIntent.putExtra("requestCode", 7);
			docIntent.setClass(this, FileExplorerActivity.class);
			startActivityForResult(docIntent, 7);
			break;
			
		case R.id.newquote_downOrsee:
			// The button label doubles as state: the view label means a local copy exists, and the
			// download label means the file must be fetched first.
			if (btn_DorS.getText().toString().equals("查看")) {
				File file = new File(getPath());
				FileUtil.openFile(this, file);
			}
			else if (btn_DorS.getText().toString().equals("下载")) {
				downloadFile();
			}
			break;

		case R.id.newquote_deleteDoc:
			// Deletes the server copy. deleteDocResult clears the stored name on any reply except
			// a timeout.
			pd = ProgressDialog.show(this, "", "正在刪除...");
			Utility.deleteFile(str_docPath, Globle.curUser.Corp_ID, handler, MSG_WHAT_DeleteDoc);
			break;
			
		case R.id.newquote_save:
			// getData stores this status on the quote, and it also picks the progress text and the
			// success message later on.
			str_status = "新建";
			if (checkInput()) {
				doSubmit();
			}

			break;
		case R.id.newquote_submit:
			str_status = "提交";
			if (checkInput()) {
				doSubmit();
			}

			break;

		case R.id.newquote_add:
			Intent addIntent = new Intent(NewQuoteActivity.this,
					NewQuoteLineActivity.class);
			addIntent.putExtra("requestCode", 2);
			// The line editor receives the current quote ID so that new lines attach to this
			// quote.
			addIntent.putExtra("Quote_ID",str_quoteID);
			startActivityForResult(addIntent, 2);
			break;
		}
	}

	/**
	 * Returns true only when the contact, total amount and quote date are all non-blank after
	 * trimming. Otherwise it shows the message for the first blank field in that order and returns
	 * false. Chance and customer are not checked here.
	 */
	private boolean checkInput() {
		boolean isEmpty = false;

		if (et_contactName.getText().toString().trim().equals("")) {
			Utility.messageBox(NewQuoteActivity.this, "请选择联系人");
		} else if (et_totalAmount.getText().toString().trim().equals("")) {
			Utility.messageBox(NewQuoteActivity.this, "请输入报价明细");
		} else if (et_quoteDate.getText().toString().trim().equals("")) {
			Utility.messageBox(NewQuoteActivity.this, "请输入报价日期");
		} else {
			isEmpty = true;
		}
		return isEmpty;
	}


	/**
	 * Queries v_quoteline for the given quote within the current user's company; initListData
	 * handles the reply.
	 */
	private void initList(String quoteID){
		Utility.checkLoadStatus(this);
		
		pd = ProgressDialog.show(NewQuoteActivity.this, "",
				"正在加载明细数据...");

		// For quote Q1 and company C1 the condition reads: Quote_ID ='Q1' and Corp_ID = 'C1'.
		String strCondition = "Quote_ID =" + "\'" + quoteID + "\' and Corp_ID = \'"+Globle.curUser.Corp_ID+"\' ";

		Utility.querryForData("v_quoteline", strCondition, handler,
				MSG_WHAT_InitData);

	}

	/**
	 * Any choice in the long-press menu leads to a delete confirmation.
	 */
	private void myDialog(Message msg) {
		if (msg.what == MSG_WHAT_MyDialog) {
				Utility.confirmMessageBox(NewQuoteActivity.this, "你确定要删除该条信息吗？",
						handler, MSG_WHAT_ConfirmDelete);
		}
	}

	/**
	 * Only an "Ok" reply deletes. The line is matched by the id of the row saved at long-press,
	 * within the company.
	 */
	private void confirmDelete(Message msg) {
		if (msg.what == MSG_WHAT_ConfirmDelete) {
			if (msg.obj.toString().equals("Ok")) {
				String strCondition = "id = \'" + list_quoteline.get(position).get("id")+"\' and Corp_ID = \'"+Globle.curUser.Corp_ID+"\'";
				Utility.deletesForData("a_quoteline", strCondition, handler,MSG_WAHT_DeleteByUser);
			}
		}
	}

	/**
	 * A successful delete sets updateTotalAmount before reloading, so the new sum is written back
	 * to the quote.
	 */
	private void deleteByUser(Message msg) {
		if (msg.what == MSG_WAHT_DeleteByUser) {
			String resp = msg.obj.toString();
			if (resp.equals("timeout")) {
				Utility.messageBox(NewQuoteActivity.this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(resp)) {
				updateTotalAmount = true;
				initList(str_quoteID);
				Utility.messageBox(NewQuoteActivity.this, "删除成功");
			} else {
				Utility.messageBox(NewQuoteActivity.this, "删除失败，与服务器交互故障");
			}
		}
	}

	/**
	 * Dates go through Utility.separateDate for display, and getData reverses this with
	 * combineDateString when building the Quote.
	 */
	private void selectDate(Message msg) {
		if (msg.what == MSG_WHAT_SelectDate) {
			String str_selectedDate = msg.obj.toString();
			String separatedTime = Utility.separateDate(str_selectedDate);
			et_quoteDate.setText(separatedTime);
		}
	}

	/**
	 * First reply when a new quote is created. It carries the new Quote_ID, which is then used to
	 * read back the whole row. The progress dialog stays open on success, and parserData closes
	 * it.
	 */
	private void getID(Message msg) {
		if (msg.what == MSG_WHAT_GetID) {
			String str_resp = msg.obj.toString();
			if (Utility.isQuerySuccess(str_resp)) {
				str_quoteID = Utility.getQueryResultData(str_resp);
				Utility.querryForData("a_quote", "Quote_ID = " + "\'"+ str_quoteID + "\' and Corp_ID = '"+Globle.curUser.Corp_ID+"' ", handler,
						MSG_WHAT_QueryQuote);

			} else {
				dismissPD(pd);
				Utility.messageBox(NewQuoteActivity.this, "获取明细失败。");
			}
		}
	}

	/**
	 * Reads back the inserted quote to learn its row id and CreateTime, which later updates need.
	 * An empty result leaves those fields unset and shows a toast.
	 */
	private void parserData(Message msg) {
		if (msg.what == MSG_WHAT_QueryQuote) {
			dismissPD(pd);
			String str_resp = msg.obj.toString();
			if (Utility.isQuerySuccess(str_resp)) {
				List<Quote> list=Globle.gson.fromJson(Utility.getQueryResultRowsStr(str_resp),new TypeToken<List<Quote>>() {
						}.getType());
				if (list.size()>0) {
					str_id=list.get(0).id;
					str_quoteID=list.get(0).Quote_ID;
					str_createTime=list.get(0).CreateTime;
					initList(str_quoteID);
				}
				else
				{
					Toast.makeText(this, "获取明细出错", Toast.LENGTH_LONG).show();
				}
			} else {
				Utility.messageBox(NewQuoteActivity.this, "获取明细失败。");
			}
		}
	}

	/**
	 * Rebuilds list_quoteline, shows the line tab and recomputes the total, in that order, because
	 * the total is summed from the rebuilt list.
	 */
	private void initListData(Message msg) {
		if (msg.what == MSG_WHAT_InitData) {
			String str_resp = msg.obj.toString();
			dismissPD(pd);
			if (str_resp.equals("timeout")) {
				Utility.messageBox(NewQuoteActivity.this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(str_resp)) {
				startParserQuoteLineData(str_resp);
				initListView();
				showAndupdateTotalAmount();
			} else {
				Utility.messageBox(NewQuoteActivity.this, "加载明细列表失败，与服务器交互故障");
			}
		}
	}
	
	/**
	 * Converts the QuoteLine rows into the string maps that the adapter and the row-click handler
	 * read. Clearing the list first keeps a reload from duplicating rows.
	 */
	private void startParserQuoteLineData(String data) {
		list_quoteline.clear();
		List<QuoteLine> list = Globle.gson.fromJson(Utility.getQueryResultRowsStr(data),new TypeToken<List<QuoteLine>>() {
		}.getType());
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
	}
	
	/**
	 * Sums each line's Amount; for example "120.5" and "79.5" give 200.0, shown as "200.0". A zero
	 * sum leaves the field alone unless updateTotalAmount is set. So a typed total survives when
	 * there are no lines, but a delete that empties the list writes 0.0. With the flag set, the
	 * quote row is fetched so the total can be saved on it.
	 */
	private void showAndupdateTotalAmount() {
		double sum = 0.00;
		for(int i = 0; i < list_quoteline.size(); i++) {
			sum = sum + Double.parseDouble(list_quoteline.get(i).get("Amount"));
		}
		if (sum != 0.00 || updateTotalAmount) {
			et_totalAmount.setText(sum+"");
			if (updateTotalAmount) {
				pd = ProgressDialog.show(NewQuoteActivity.this, "", "正在更新总金额...");
				Utility.querryForData("a_quote", "id = \'"+str_id+"\' and Corp_ID = '"+Globle.curUser.Corp_ID+"' " , handler, MSG_WHAT_GetQuoteData);
			}
		}
	}
	
	/**
	 * Clears the flag first, so a failed save is not retried on the next reload. When exactly one
	 * row matches, it copies the displayed total into that row and sends an update; any other
	 * count is reported as a failure.
	 */
	private void getQuoteDataResult(Message msg) {
		if (msg.what == MSG_WHAT_GetQuoteData) {
			updateTotalAmount = false;
			String str_resp = msg.obj.toString();
			if (Utility.isQuerySuccess(str_resp)) {
				List<Quote> list2 = Globle.gson.fromJson(
						Utility.getQueryResultRowsStr(str_resp),
						new TypeToken<List<Quote>>() {
						}.getType());
				if (list2.size() == 1) {
					Quote q = list2.get(0);
					q.TotalAmount = et_totalAmount.getText().toString();
					String strData = Globle.gson.toJson(q);
					Utility.updateForData("a_quote", strData, handler, MSG_WHAT_UpdateTotalAmount);
				}
				else {
					dismissPD(pd);
					Toast.makeText(NewQuoteActivity.this, "更新总金额失败", Toast.LENGTH_SHORT).show();
				}
			}
			else {
				dismissPD(pd);
				Toast.makeText(NewQuoteActivity.this, "更新总金额失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private void updateTotalAmountResult(Message msg) {
		if (msg.what == MSG_WHAT_UpdateTotalAmount) {
			dismissPD(pd);
			String str_resp = msg.obj.toString();
			if (Utility.isQuerySuccess(str_resp)) {
				Toast.makeText(NewQuoteActivity.this, "更新总金额成功", Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(NewQuoteActivity.this, "更新总金额失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Builds a Quote from the form and the current user. CreateTime and UpdateTime get a database
	 * expression as text, not a value. Callers that update an existing row replace CreateTime with
	 * the stored one. The id, Quote_ID and DocPath are not set here.
	 */
	private Quote getData() {
		Quote q = new Quote();
		q.Chance_ID = et_chanceID.getText().toString();
		q.Cust_ID = cust_id;
		q.Contactor_ID = contact_id;
		q.TotalAmount = et_totalAmount.getText().toString();
		q.Quote_Date = Utility.combineDateString(et_quoteDate.getText()+ "");
		q.Status = str_status;
		q.Operator_ID = Globle.curUser.User_ID;
		q.Review_ID = Globle.curUser.Superviser;
		q.Corp_ID = Globle.curUser.Corp_ID;

		q.CreateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		q.UpdateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		q.UpdaterID = Globle.curUser.User_ID;

		return q;
	}

	/**
	 * Saves a new quote that has no document over its already-created row, keeping the id,
	 * Quote_ID and CreateTime. Unlike confirmUpdate, it does not set DocPath.
	 */
	private void confirmSubmit(Message msg) {
		if (msg.what == MSG_WHAT_ConfirmSubmit) {
			if (msg.obj.toString().equals("Ok")) {
				if (str_status.equals("提交")) {
					pd = ProgressDialog.show(NewQuoteActivity.this, "", "正在提交...");
				} else {
					pd = ProgressDialog.show(NewQuoteActivity.this, "", "正在保存...");
				}
				Quote q = getData();
				q.id = str_id;
				q.Quote_ID=str_quoteID;
				q.CreateTime=str_createTime;
				String strData = Globle.gson.toJson(q);
				Utility.updateForData("a_quote", strData, handler, MSG_WHAT_UpdateData);
			}
		}
	}

	/**
	 * Saves an edit that has no newly chosen file. It matches confirmSubmit but also resends the
	 * existing DocPath.
	 */
	private void confirmUpdate(Message msg) {
		if (msg.what == MSG_WHAT_ConfirmUpdate) {
			if (msg.obj.toString().equals("Ok")) {
				if (str_status.equals("提交")) {
					pd = ProgressDialog.show(NewQuoteActivity.this, "", "正在提交...");
				} else {
					pd = ProgressDialog.show(NewQuoteActivity.this, "", "正在保存...");
				}
				Quote q = getData();
				q.id = str_id;
				q.DocPath=str_docPath;
				q.Quote_ID=str_quoteID;
				q.CreateTime=str_createTime;
				String strData = Globle.gson.toJson(q);
				Utility.updateForData("a_quote", strData, handler, MSG_WHAT_UpdateData);
			}
		}
	}

	/**
	 * Last reply for every save path, including submitData after an upload. Success shows a box
	 * whose reply code is MSG_WHAT_SetResult.
	 */
	private void updateResult(Message msg) {
		if (msg.what == MSG_WHAT_UpdateData) {
			dismissPD(pd);
			String str_resp = msg.obj.toString();
			if (str_resp.equals("timeout")) {
				Utility.messageBox(NewQuoteActivity.this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(str_resp)) {
				if (str_status.equals("提交")) {
					Utility.confirmMessageBox2(NewQuoteActivity.this, "提交报价单成功", handler, MSG_WHAT_SetResult);
				} else {
					Utility.confirmMessageBox2(NewQuoteActivity.this, "保存报价单成功", handler, MSG_WHAT_SetResult);
				}
			} else {
				Utility.messageBox(NewQuoteActivity.this, "与服务器交互出现故障");
			}
		}
	}

	/**
	 * Passes the request code back as the result code and then closes the screen.
	 */
	public void setResult(Message msg) {
		if (msg.what == MSG_WHAT_SetResult) {
			setResult(requestcode);
			finish();
		}
	}

	/**
	 * Discarding a new quote deletes its lines first and the quote row second; the second delete
	 * starts only after the first one succeeds.
	 */
	private void confirmBack(Message msg) {
		if (msg.what == MSG_WHAT_ConfirmBack) {
			if (msg.obj.toString().equals("Ok")) {
				String strCondition = "Quote_ID = " + "\'"+ str_quoteID + "\'"+" and Corp_ID = \'"+Globle.curUser.Corp_ID+"\'";
				Utility.deletesForData("a_quoteline", strCondition, handler, MSG_WHAT_DeleteQuoteLine);
			}
		}
	}

	/**
	 * If either delete fails, the user is asked whether to leave anyway, and continueBack handles
	 * the answer.
	 */
	private void deleteQuotelineResult(Message msg) {
		if (msg.what == MSG_WHAT_DeleteQuoteLine) {
			String str_resp=msg.obj.toString();
			if (Utility.isQuerySuccess(str_resp)) {
				String strCondition = "Quote_ID = " + "\'"+ str_quoteID + "\'"+" and Corp_ID = \'"+Globle.curUser.Corp_ID+"\'";
				Utility.deletesForData("a_quote", strCondition, handler, MSG_WHAT_DeleteQuote);
			} else {
				Utility.confirmMessageBox(NewQuoteActivity.this, "取消保存的报价明细失败，继续退出会出现数据故障，是否继续？",handler, MSG_WHAT_ContinueBack);
			}
		}
	}

	private void deleteQuoteResult(Message msg) {
		if (msg.what == MSG_WHAT_DeleteQuote) {
			String str_resp=msg.obj.toString();
			if (Utility.isQuerySuccess(str_resp)) {
				finish();
			} else {
				Utility.confirmMessageBox(NewQuoteActivity.this, "取消保存的报价失败，继续退出会出现数据故障，是否继续？",handler, MSG_WHAT_ContinueBack);
			}
		}
	}

	/**
	 * Leaving after a failed delete keeps the leftover rows on the server and only shows a
	 * warning.
	 */
	private void continueBack(Message msg) {
		if (msg.what == MSG_WHAT_ContinueBack) {
			if (msg.obj.toString().equals("Ok")) {
				Toast.makeText(NewQuoteActivity.this, "强制退出新增报价，请在下次进入时删除未取消的报价！",Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}

	/**
	 * Branches on the result code each picker returns, not on the request code. Chance (10) fills
	 * chance, customer and contact. Customer (8) clears chance and contact. Contact (9) clears
	 * chance and also sets the customer. File (7) shows the picked path. The line editor (2 or 3)
	 * reloads the lines and saves the total. Any other code, such as a cancel, does nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 10) {
			et_chanceID.setText(data.getExtras().getString("Chance_ID"));
			cust_id = data.getExtras().getString("Cust_ID");
			String custName = data.getExtras().getString("Cust_Name");
			et_custName.setText(custName);
			contact_id = data.getExtras().getString("Contact_ID");
			String contactName = data.getExtras().getString("Contactor_Name");
			et_contactName.setText(contactName);

		} else if (resultCode == 8) {
			et_chanceID.setText("");
			et_contactName.setText("");
			contact_id=null;
			cust_id = data.getExtras().getString("Cust_ID");
			String custName = data.getExtras().getString("Cust_Name");
			et_custName.setText(custName);

		} else if (resultCode == 9) {
			et_chanceID.setText("");
			contact_id = data.getExtras().getString("Contact_ID");
			String contactName = data.getExtras().getString("Contactor_Name");
			et_contactName.setText(contactName);
			cust_id = data.getExtras().getString("Cust_ID");
			et_custName.setText(data.getExtras().getString("Cust_Name"));
		} else if (resultCode == 7) {

			// A null path leaves the field text unchanged and shows the stored document name as
			// the hint.
			String path=data.getData().getPath();
			if (path!=null) {
				et_docPath.setText(path);
			}
			else
			{
				et_docPath.setHint(str_docPath);
			}

		} else if (resultCode == 3 || resultCode == 2) {

			// Reloading with the flag set writes the new line total back to the quote.
			if (str_quoteID != null && !str_quoteID.equals("")) {
				updateTotalAmount = true;
				initList(str_quoteID);
			}
		}
	}

	/**
	 * Sends the hardware back key through the back button, so the same discard confirmation
	 * applies.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			findViewById(R.id.newquote_back).performClick();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Picks the save path from the mode and whether a file path was entered. With a file, the
	 * company's free space is checked before the upload. Without one, a new quote goes through
	 * confirmSubmit and an edit through confirmUpdate. Any other mode value matches no branch, and
	 * nothing happens.
	 */
	private void doSubmit() {
		if (et_docPath.getText().toString().trim().equals("") && requestcode == 2) {
			if (str_status.equals("提交")) {
				Utility.confirmMessageBox(NewQuoteActivity.this, "你确定要提交该报价吗？", handler, MSG_WHAT_ConfirmSubmit);
			}
			else {
				Utility.confirmMessageBox(NewQuoteActivity.this, "你确定要保存该报价吗？", handler, MSG_WHAT_ConfirmSubmit);
			}
		} 
		else if (requestcode == 2 && !et_docPath.getText().toString().trim().equals("")) {
			queryCorpFreeSpace();
		}
		else if (requestcode == 3 && !et_docPath.getText().toString().trim().equals("")) {
			queryCorpFreeSpace();
		}
		else if (requestcode == 3 && et_docPath.getText().toString().trim().equals("")) {
			if (str_status.equals("提交")) {
				Utility.confirmMessageBox(NewQuoteActivity.this, "你确定要提交该报价吗？", handler, MSG_WHAT_ConfirmUpdate);
			}
			else {
				Utility.confirmMessageBox(NewQuoteActivity.this, "你确定要保存该报价吗？", handler, MSG_WHAT_ConfirmUpdate);
			}
		}
	}
	
	private void queryCorpFreeSpace() {
		Utility.checkLoadStatus(NewQuoteActivity.this);
		Utility.getCorpFreeSpace(Globle.curUser.Corp_ID, handler, MSG_WHAT_GetCorpFreeSpace);
	}
	
	/**
	 * Only a successful reply leads to the upload confirmation; a timeout or an error reply stops
	 * the save with a message.
	 */
	private void getCorpFreeSpace(Message msg) {
		if (msg.what == MSG_WHAT_GetCorpFreeSpace) {
			String resp = msg.obj.toString();
			if (resp.equals("timeout")) {
				Utility.messageBox(NewQuoteActivity.this,"操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(resp)) {
				String data = Utility.getQueryResultData(resp);
				double freeSpaceSize = Double.parseDouble(data);
				File file = new File(et_docPath.getText().toString().trim());
				// The file size is converted to MiB for the comparison: a 3,145,728-byte file is
				// 3.0, so a reply value of "2.5" blocks the upload. A path with no file has length
				// 0 and passes.
				double fileSize = file.length() / (1024.0 * 1024);
				if (freeSpaceSize >= fileSize) {
					Utility.confirmMessageBox(NewQuoteActivity.this,"您确定要提交该报价信息吗？", handler, MSG_WHAT_ConfirmSubmitDoc);
				} else {
					Utility.messageBox(NewQuoteActivity.this, "您企业的可用空间不足,不能上传文档！");
				}
			} else {
				Utility.messageBox(NewQuoteActivity.this, "提交失败，您的企业尚未分配空间");
			}
		}
	}
	
	/**
	 * On confirm, an edit first deletes the old server document and uploads in deleteFileResult,
	 * while a new quote uploads at once.
	 */
	private void confirmSubmitDoc(Message msg) {
		if (msg.what == MSG_WHAT_ConfirmSubmitDoc) {
			if (msg.obj.toString().equals("Ok")) {
				if (requestcode == 3) {
					pd = ProgressDialog.show(NewQuoteActivity.this, "","准备提交...");
					Utility.deleteFile(str_docPath, Globle.curUser.Corp_ID, handler, MSG_WHAT_DeleteFile);
					
				} else if (requestcode == 2) {
					submitFile();
				}
			}
		}
	}

	/**
	 * Any reply except a timeout, including a failed delete, continues to the upload.
	 */
	private void deleteFileResult(Message msg) {
		if (msg.what == MSG_WHAT_DeleteFile) {
			dismissPD(pd);
			if (msg.obj.toString().equals("timeout")) {
				Utility.messageBox(NewQuoteActivity.this,"操作超时，请检查网络后重试。");
			} else {
				submitFile();
			}
		}
	}

	/**
	 * Starts a block upload of the chosen file named "quote" plus the ending returned by
	 * FileUtil.getPathEnd. Replies with MSG_WHAT_SubmitFile are treated as the finished upload.
	 */
	private void submitFile() {
		pd = getProgressDialog("上传文档...");
			String pathStr=et_docPath.getText().toString().trim();
			Utility.checkLoadStatus(NewQuoteActivity.this);
			String end = FileUtil.getPathEnd(pathStr);
			FileUtil.cutFileUpload("文档", pathStr, "quote"+end, handler, MSG_WHAT_SubmitFile);
	}
	
	// Responses for each uploaded file block arrive with what == 0
	private void blockFileUploadResult(Message msg) {
		if (msg.what == 0) {
			LogUtil.e("文件块上传返回", msg.obj.toString() + "*******************");
			String resp = msg.obj.toString();
			if (resp.equals("timeout")) {
				dismissPD(pd);
				Utility.messageBox(NewQuoteActivity.this,"操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(resp)) {
				String fileName = Utility.getQueryResultData(resp);
				String filePath = et_docPath.getText().toString().trim();
				// The reply data is the file name used for the following blocks. Progress is taken
				// from FileUtil.getUploadProgress before the next block is sent.
				int progress = FileUtil.getUploadProgress(fileName, filePath);
				pd.setProgress(progress);
				FileUtil.blockFileUpload("文档", filePath, fileName, handler, MSG_WHAT_SubmitFile);

			}else{
				// A failed block is posted as an error reply under the upload code, so
				// uploadFileResult reports it and closes the dialog.
				Message errMsg = new Message();
				errMsg.what = MSG_WHAT_SubmitFile;
				errMsg.obj = "{'Err':'true','Data':'文档上传失败'}";
				handler.sendMessage(errMsg);
			}
		}
	}

	/**
	 * On success the reply data is the server document name, which submitData stores as DocPath.
	 * The dialog stays open until updateResult closes it.
	 */
	private void uploadFileResult(Message msg) {
		if (msg.what == MSG_WHAT_SubmitFile) {
			String resp = msg.obj.toString();
			if (resp.equals("timeout")) {
				dismissPD(pd);
				Utility.messageBox(NewQuoteActivity.this,"操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(resp)) {
				String link = Utility.getQueryResultData(resp);
				submitData(link);
			} else {
				dismissPD(pd);
				Utility.messageBox(NewQuoteActivity.this, "文档上传失败，与服务器交互出现故障");
			}
		}
	}

	/**
	 * Needs a stored document name. Any local copy is removed before block 0 is requested, so the
	 * combined file is rebuilt from scratch.
	 */
	private void downloadFile() {
		if (str_docPath == null || str_docPath.trim().equals("")) {
			Utility.messageBox(NewQuoteActivity.this, "文件下载路径为空");
		} else {
			new File(getPath()).delete();
			pd = getProgressDialog("正在下载...");

			Utility.downLoadFileByBlock(str_docPath, "文档",
					Globle.curUser.Corp_ID, 0, 204800, handler, MSG_WHAT_DownloadFile);

		}
	}

	/**
	 * Writes each received block to the local path and asks for the next index until the last
	 * block arrives. A timeout removes the partial file.
	 */
	private void receiveFile(Message msg) {
		if (msg.what == MSG_WHAT_DownloadFile) {
			String resp = msg.obj.toString();
			String data = Utility.getQueryResultData(resp);
			if (resp.equals("timeout")) {
				new File(getPath()).delete();
				dismissPD(pd);
				Utility.messageBox(NewQuoteActivity.this,"操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(resp)) {
				FileUtil.CombFileBlock(getPath(), data);
				int totalBlock = Integer.parseInt(Utility.getDownloadFileTotalBlock(resp));
				int blockNum = Integer.parseInt(Utility.getDownloadFileBlockNum(resp));
				int progress = FileUtil.getDownloadProgress(totalBlock, blockNum);
				pd.setProgress(progress);
				// With totalBlock 3, the replies for blocks 0 and 1 request blocks 1 and 2; block
				// 2 ends the loop and relabels the button.
				if (totalBlock - 1 > blockNum) {
					Utility.downLoadFileByBlock(str_docPath, "文档",
							Globle.curUser.Corp_ID, blockNum + 1, 204800, handler, MSG_WHAT_DownloadFile);

				} else if (totalBlock - 1 == blockNum) {
					dismissPD(pd);
					btn_DorS.setText("查看");
				}

			} else {
				dismissPD(pd);
				Log.i("data", data);
				// Two known server messages in the reply data get specific texts; anything else is
				// shown as a generic failure.
				if (data.equals("文件内容为空.")) {
					Utility.messageBox(NewQuoteActivity.this, "下载失败，文件内容为空.");
				} else if (data.equals("文件不存在.")) {
					Utility.messageBox(NewQuoteActivity.this, "下载失败，文件不存在");
				} else {
					Utility.messageBox(NewQuoteActivity.this, "下载失败,与服务器交互出现故障");
				}
			}

		}
	}


	/**
	 * Saves the form with the uploaded document name as DocPath, keeping the stored ids and
	 * CreateTime; the reply goes to updateResult.
	 */
	private void submitData(String docPath) {
		Quote q=getData();
		q.id=str_id;
		q.DocPath=docPath;
		q.Quote_ID=str_quoteID;
		q.CreateTime=str_createTime;
		String strData = Globle.gson.toJson(q);
		Utility.updateForData("a_quote", strData, handler, MSG_WHAT_UpdateData);
	}

	/**
	 * Local location of the document: the saved Path preference, or a default MCRM folder when
	 * that preference is empty, then a separator and the document name. For example, "dir" and
	 * "a.doc" give "dir/a.doc". With no document name it returns an empty string.
	 */
	private String getPath() {
		String str_filePath="";
		if (Utility.ReadPreference(NewQuoteActivity.this, "Path").equals("")) {
			str_filePath = FilePath.getFilePath(File.separator+"MCRM"+File.separator)+File.separator;
		}
		else {
			str_filePath=Utility.ReadPreference(NewQuoteActivity.this, "Path")+File.separator;
		}
		if (str_docPath == null || str_docPath.equals(""))
		{
			return "";
		}
		else{
			return str_filePath+str_docPath;
		}
	}
	
	/**
	 * Clears the stored name and the field on any reply except a timeout; only the message differs
	 * between success and failure.
	 */
	private void deleteDocResult(Message msg) {
		if (msg.what == MSG_WHAT_DeleteDoc) {
			dismissPD(pd);
			String str_msg=msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.messageBox(NewQuoteActivity.this,"操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(str_msg)) {
				str_docPath="";
				et_docPath.setText("");
				et_docPath.setHint("点击选择文档");
				Utility.messageBox(NewQuoteActivity.this, "删除成功。");
			}
			else{
				str_docPath="";
				et_docPath.setText("");
				et_docPath.setHint("点击选择文档");
				Utility.messageBox(NewQuoteActivity.this, "删除失败，文件不存在。");
			}
		}
	}

}
