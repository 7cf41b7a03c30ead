/*
 * Adds, edits or shows one quote line, chosen by the "requestCode" extra: 2 is a new line, 3 is an
 * edit with its own title, and 4 is read-only with input and submit disabled. Every code other
 * than 2 fills the fields from the intent and queries the product name. Every network reply and
 * confirmation comes back through the one handler, which routes it by its what code. A product
 * pick is checked for duplicates before it fills the form. Submitting runs checkInput, a confirm
 * box, then an insert or update, a success box, and finally setResult and finish.
 */
package com.qualezo.paidactivity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.adpter.MaxLengthWatcher;
import com.qualezo.model.Product;
import com.qualezo.model.QuoteLine;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;
import com.qualezo.yidongxiaoshou.ProductManagerActivity;

import java.util.List;

public class NewQuoteLineActivity extends Activity implements View.OnClickListener{

	private EditText et_quoteID, et_product_ID, et_unitPrice, et_number, et_amount, et_rem;
	//系统消息
	private int MSG_WHAT_UpdateData = 1, MSG_WHAT_SubmitData = 2, MSG_WHAT_ConfirmSubmit = 4, 
			MSG_WHAT_ConfirmUpdate = 5, MSG_WHAT_SetResult = 6, MSG_WHAT_QueryProduct = 7,
			MSG_WHAT_ProductExsit = 8;
	private int requestcode;
	/**
	 * str_productID starts as "" so checkInput refuses to submit until a product is picked; it
	 * goes back to null when a pick is rejected as a duplicate.
	 */
	private String str_quoteID, str_productID="", str_id, str_createtime;
	private ProgressDialog pd;
	private TextView tv_title;
	/**
	 * These hold the picked product's name and price between onActivityResult and the
	 * duplicate-check reply that shows them.
	 */
	private String productName, price;
	
	/**
	 * The handler runs on the main thread, so the result methods below can touch views directly.
	 */
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			// Every message closes the current progress dialog first, even a confirm-box reply.
			// confirmSubmit and confirmUpdate run after this and open a new dialog; in the other
			// order the new dialog would be closed at once.
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
			// Each method returns at once unless msg.what matches its own code, so only one of
			// them acts per message.
			confirmSubmit(msg);
			confirmUpdate(msg);
			updateResult(msg);
			submitResult(msg);
			setResult(msg);
			setProductName(msg);
			productExistResult(msg);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_newquoteline);
		initView();
		loadIntentData();
	}

	private void initView(){
		tv_title = (TextView) findViewById(R.id.newquoteline_title);
		et_quoteID = (EditText) findViewById(R.id.newquoteline_quote_id);
		et_product_ID = (EditText) findViewById(R.id.newquoteline_product_id);
		et_unitPrice = (EditText) findViewById(R.id.newquoteline_unitprice);
		et_number = (EditText) findViewById(R.id.newquoteline_number);
		et_amount = (EditText) findViewById(R.id.newquoteline_amount);
		et_rem = (EditText) findViewById(R.id.newquoteline_rem);
		
		//最大输入长度
		et_rem.addTextChangedListener(new MaxLengthWatcher(this, 500, et_rem));
		et_amount.addTextChangedListener(new MaxLengthWatcher(this, 20, et_amount, true));
		et_number.addTextChangedListener(new MaxLengthWatcher(this, 20, et_number));
		et_unitPrice.addTextChangedListener(new MaxLengthWatcher(this, 20, et_unitPrice, true));
		findViewById(R.id.newquoteline_back).setOnClickListener(this);
		findViewById(R.id.newquoteline_submit).setOnClickListener(this);
		et_product_ID.setOnClickListener(this);
		// Tapping the amount field computes it from number and price, as handled in onClick.
		et_amount.setOnClickListener(this);
		// These watchers blank the amount whenever price or number changes, so a stale total is
		// never submitted.
		et_unitPrice.addTextChangedListener(new myWatcher());
		et_number.addTextChangedListener(new myWatcher());
	}
	private void loadIntentData(){
		// The intent must carry extras, or getExtras() returns null and this line throws.
		requestcode = getIntent().getExtras().getInt("requestCode");
		str_quoteID = getIntent().getExtras().getString("Quote_ID");
		et_quoteID.setText(str_quoteID);
		if (requestcode != 2) {
			// This dialog closes when the product query reply arrives at the handler.
			pd = ProgressDialog.show(this, "", "正在加载...");
			str_id = getIntent().getExtras().getString("id");
			str_productID = getIntent().getExtras().getString("Product_ID");
			str_createtime = getIntent().getExtras().getString("CreateTime");
			// Price and number are set before the amount. Each of them clears the amount through
			// myWatcher, so setting the amount last keeps the loaded value.
			et_unitPrice.setText(getIntent().getExtras().getString("UnitPrice"));
			et_number.setText(getIntent().getExtras().getString("Number"));
			et_amount.setText(getIntent().getExtras().getString("Amount"));
			et_rem.setText(getIntent().getExtras().getString("Rem"));
			String strCondition = "Product_ID = '" + str_productID + "' and Corp_ID = '"
					+ Globle.curUser.Corp_ID + "'";
			Utility.querryForData("a_product", strCondition, handler, MSG_WHAT_QueryProduct);
		}
		if (requestcode == 3) {
			tv_title.setText("编辑报价明细");
		}
		if (requestcode == 4) {
			// Unfocusable fields can't be typed in, but a click still reaches onClick; the product
			// picker is blocked separately by the check on requestcode there.
			et_product_ID.setFocusable(false);
			et_unitPrice.setFocusable(false);
			et_number.setFocusable(false);
			et_amount.setFocusable(false);
			et_rem.setFocusable(false);
			((Button)findViewById(R.id.newquoteline_submit)).setVisibility(View.GONE);
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.newquoteline_back:
			finish();
			break;
		case R.id.newquoteline_submit:
			if (checkInput()) {
				if (requestcode == 2) {
					Utility.confirmMessageBox(this, "你确定要提交该明细信息吗？", handler, MSG_WHAT_ConfirmSubmit);
				}
				else{
					Utility.confirmMessageBox(this, "你确定要编辑该明细信息吗？", handler, MSG_WHAT_ConfirmUpdate);
				}
			}
			break;
		case R.id.newquoteline_product_id:
			if (requestcode != 4) {
				Intent intent = new Intent(this, ProductManagerActivity.class);
				intent.putExtra("requestCode", 4);
				startActivityForResult(intent, 4);
			}
			break;
		case R.id.newquoteline_amount:
			String n = et_number.getText().toString();
			String u = et_unitPrice.getText().toString();
			// For example, number "3" and price "2.5" give "7.5"; an empty or non-numeric field
			// leaves the amount blank.
			if (!(n.equals(""))&&(!(u.equals("")))) {
				try {
					double num = Double.parseDouble(n);
					double unit = Double.parseDouble(u);
					et_amount.setText(""+(num*unit));
				} catch (NumberFormatException e) {
					et_amount.setText("");
				}
			}
			else {
				et_amount.setText("");
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Checks run in order and only the first failing one is reported. The text fields are never
	 * null, so only Product_ID needs a null check.
	 */
	private boolean checkInput(){
		boolean res = false;
		QuoteLine ql = getData();
		if (ql.Product_ID == null|| ql.Product_ID.equals("")) {
			Utility.messageBox(this, "请选择产品");
		}
		else if (ql.UnitPrice.equals("")) {
			Utility.messageBox(this, "请输入单价");
		}
		else if (ql.Number.equals("")) {
			Utility.messageBox(this, "请输入数量");
		}
		else if (ql.Amount.equals("")) {
			Utility.messageBox(this, "请输入金额");
		}
		else {
			res = true;
		}
		return res;
	}
	//单价或数量变化时清空金额
	private class myWatcher implements TextWatcher{

		@Override
		public void afterTextChanged(Editable s) {
			et_amount.setText("");
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {				
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {		
		}		
	}	
	private QuoteLine getData(){
		QuoteLine ql = new QuoteLine();
		ql.Quote_ID = et_quoteID.getText().toString();
		ql.Product_ID = str_productID;
		ql.UnitPrice = et_unitPrice.getText().toString();
		ql.Number = et_number.getText().toString();
		ql.Amount = et_amount.getText().toString();
		ql.Rem = Utility.ReplaceString(et_rem.getText().toString());
		ql.Corp_ID = Globle.curUser.Corp_ID;
		// Both time fields carry the text of a MySQL DATE_FORMAT(NOW()) expression, not a
		// formatted time. confirmUpdate replaces CreateTime with the loaded one.
		ql.CreateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		ql.UpdateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		ql.UpdaterID = Globle.curUser.User_ID;
		return ql;
	}
	private void setProductName(Message msg){
		if (msg.what == MSG_WHAT_QueryProduct) {
			String resp = msg.obj.toString();
			if(resp.equals("timeout")){
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			}
			else if(Utility.isQuerySuccess(resp)){
				String str = Utility.getQueryResultRowsStr(resp);
				List<Product> list = Globle.gson.fromJson(str, 
						new TypeToken<List<Product>>(){}.getType());
				// An empty result leaves the product field blank without any message.
				if (list.size() > 0) {
					et_product_ID.setText(list.get(0).Product_Name);
				}
			}
			else{
				Utility.messageBox(this, "加载失败，与服务器交互出现故障");
			}
		}
	}
	private void confirmSubmit(Message msg){
		// Only an "Ok" reply from the confirm box goes on to insert.
		if (msg.what == MSG_WHAT_ConfirmSubmit && msg.obj.toString().equals("Ok")) {
			pd = ProgressDialog.show(this, "", "正在提交...");
			String strData = Globle.gson.toJson(getData());
			Utility.insertForData("a_quoteline", strData, handler, MSG_WHAT_SubmitData);
		}
	}
	private void submitResult(Message msg){
		if (msg.what == MSG_WHAT_SubmitData) {
			String str_resp = msg.obj.toString();
			if(str_resp.equals("timeout")){
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			}
			else if(Utility.isQuerySuccess(str_resp)){
				// The success box answers with MSG_WHAT_SetResult, which closes the activity in
				// setResult.
				Utility.confirmMessageBox2(this, "新增报价明细信息成功", handler, MSG_WHAT_SetResult);
			}
			else{
				Utility.messageBox(this, "新增失败，与服务器交互出现故障");
			}
		}
	}
	private void confirmUpdate(Message msg){
		if (msg.what == MSG_WHAT_ConfirmUpdate && msg.obj.toString().equals("Ok")) {
			pd = ProgressDialog.show(this, "", "正在提交...");
			QuoteLine ql = getData();
			// Restoring the loaded create time and id makes the update target the existing row
			// instead of stamping a new creation time.
			ql.CreateTime = str_createtime;
			ql.id = str_id;
			String strData = Globle.gson.toJson(ql);
			Utility.updateForData("a_quoteline", strData, handler, MSG_WHAT_UpdateData);
		}
	}
	private void updateResult(Message msg){
		if (msg.what == MSG_WHAT_UpdateData) {
			String str_resp = msg.obj.toString();
			if(str_resp.equals("timeout")){
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			}
			else if(Utility.isQuerySuccess(str_resp)){
				Utility.confirmMessageBox2(this, "编辑报价明细信息成功", handler, MSG_WHAT_SetResult);
			}
			else{
				Utility.messageBox(this, "编辑失败，与服务器交互出现故障");
			}
		}
	}
	private void setResult(Message msg){
		if (msg.what == MSG_WHAT_SetResult) {
			// The result code sent back equals the request code, so the caller sees 2 after an
			// insert and 3 after an edit.
			setResult(requestcode);
			finish();
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 4 is the one this activity expects from the product picker it opened with
		// request code 4.
		if (resultCode == 4) {
			str_productID = data.getExtras().getString("Product_ID");
			productName = data.getExtras().getString("Product_Name");
			price = data.getExtras().getString("Price");
			String strCondition = "Quote_ID = '" + str_quoteID + "' ";
			strCondition += "and Product_ID = '" + str_productID + "' ";
			strCondition += "and Corp_ID = '" + Globle.curUser.Corp_ID + "'";
			// When editing, this line's own row is excluded, so keeping its current product
			// doesn't count as a duplicate; for a new line str_id is null and nothing is excluded.
			if (str_id != null) {
				strCondition += "and id != '" + str_id + "'";
			}
			Utility.ExistOrNot("a_quoteline", strCondition, handler, MSG_WHAT_ProductExsit);
		}
	}
	private void productExistResult(Message msg){
		if (msg.what == MSG_WHAT_ProductExsit) {
			String resp = msg.obj.toString();
			if(resp.equals("timeout")){
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			}
			else if(Utility.isQuerySuccess(resp)){
				str_productID = null;
				et_product_ID.setText("");
				et_unitPrice.setText("");
				Utility.messageBox(this, "不能重复添加产品");
			}
			else{
				et_product_ID.setText(productName);
				et_unitPrice.setText(price);
			}
		}
	}
}
