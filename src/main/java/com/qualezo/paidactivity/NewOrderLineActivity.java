/*
 * Edits one order line on a form, in one of three modes chosen by the launching intent's request
 * code: new, edit, or read-only view. Every server call and confirmation dialog is given the
 * shared handler plus a message code, and each answer comes back to that handler. The handler
 * dismisses any progress dialog and offers the message to each result method, which acts only on
 * its own code. A product picked from the product list is checked for duplicates in the same order
 * before it is shown. Saving runs confirm, then insert or update, then a success dialog, then
 * setResult and finish.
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
import com.qualezo.model.Orderline;
import com.qualezo.model.Product;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;
import com.qualezo.yidongxiaoshou.ProductManagerActivity;

import java.lang.reflect.Type;
import java.util.List;

/**
 * 订单子表信息编辑页面
 * 
 */
public class NewOrderLineActivity extends Activity implements View.OnClickListener{
	private EditText et_orderID,et_product_ID,et_unitPrice,et_number,et_amount,et_rem;
	private TextView tv_title;
	private int requestcode;
	private String str_createtime,str_id,str_orderID,str_productID,str_productName,str_price;
	private ProgressDialog pd;// 进度框
	/**
	 * Each result method compares msg.what against one of these codes, so the values must stay
	 * distinct.
	 */
	private int MSG_WHAT_UpdateData = 1,MSG_WHAT_SubmitData = 2,MSG_WHAT_ConfirmSubmit = 4,MSG_WHAT_ConfirmUpdate = 5,MSG_WHAT_SetResult = 6;
	private int MSG_WHAT_QueryProduct = 7,MSG_WHAT_ProductExist = 8;
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {// 用于接收其他线程发来的信息
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Dismissing comes first because confirmSubmit and confirmUpdate open a new dialog
			// during routing, and that dialog must stay up until the server reply arrives.
			if(pd!=null){
				pd.dismiss();
				pd = null;
			}
			
			// Every message passes through all seven methods, but each method filters on msg.what,
			// so only one of them acts.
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
		setContentView(R.layout.activity_neworderline);
		initView();
		loadIntentData();
	}
	
	private void initView(){
		tv_title = (TextView) findViewById(R.id.neworderline_title);
		et_orderID = (EditText) findViewById(R.id.neworderline_order_id);
		et_product_ID = (EditText) findViewById(R.id.neworderline_product_id);
		et_unitPrice = (EditText) findViewById(R.id.neworderline_unitprice);
		et_number = (EditText) findViewById(R.id.neworderline_number);
		et_amount = (EditText) findViewById(R.id.neworderline_amount);
		et_rem = (EditText) findViewById(R.id.neworderline_rem);
		et_number.addTextChangedListener(new MaxLengthWatcher(this,20,et_number));
		et_unitPrice.addTextChangedListener(new MaxLengthWatcher(this,20,et_unitPrice,true));
		et_amount.addTextChangedListener(new MaxLengthWatcher(this,20,et_amount,true));
		et_rem.addTextChangedListener(new MaxLengthWatcher(this,500,et_rem));
		findViewById(R.id.neworderline_back).setOnClickListener(this);
		findViewById(R.id.neworderline_submit).setOnClickListener(this);
		et_product_ID.setOnClickListener(this);
		et_amount.setOnClickListener(this);
		// These watchers are added after the MaxLengthWatcher ones. Any edit to price or number
		// clears the amount, so the user must tap the amount field to recompute it.
		et_unitPrice.addTextChangedListener(new myWatcher());
		et_number.addTextChangedListener(new myWatcher());
	}
	
	/**
	 *	加载上个页面传递的数据，并把订单id输入到指定位置
	 *	非新增（requestCode不为2）时：接收子表id，产品id，创建记录时间，单价，数量，金额，备注并显示，产品名称通过查询获取
	 *	requestCode为3时显示标题为“编辑订单明细”；为4时只读，隐藏提交按钮
	 */
	private void loadIntentData(){
		// A value of 2 means a new line, 3 means edit, and 4 means read-only. Any value other than
		// 2 loads the existing line's fields.
		requestcode = getIntent().getExtras().getInt("requestCode");
		str_orderID = getIntent().getExtras().getString("Order_ID");
		et_orderID.setText(str_orderID);
		if(requestcode!=2){
			// This dialog is dismissed when the product query's reply reaches the handler.
			pd = ProgressDialog.show(this, "", "正在加载...");
			Utility.checkLoadStatus(NewOrderLineActivity.this);
			str_id = getIntent().getExtras().getString("id");
			str_productID = getIntent().getExtras().getString("Product_ID");
			String strCondition ="";
			// The query looks up the product by id within the current user's Corp_ID. Its name
			// then replaces the product field text.
			strCondition += "Product_ID = '" + str_productID  + "' and Corp_ID = '" + Globle.curUser.Corp_ID +"'";//查询语句
			Utility.querryForData("a_product",strCondition,handler,MSG_WHAT_QueryProduct);
			str_createtime = getIntent().getExtras().getString("CreateTime");
			// Order matters here: setting unit price and number fires myWatcher, which clears the
			// amount, so the amount must be set last to survive.
			et_unitPrice.setText(getIntent().getExtras().getString("UnitPrice"));
			et_number.setText(getIntent().getExtras().getString("Number"));
			et_amount.setText(getIntent().getExtras().getString("Amount"));
			et_rem.setText(getIntent().getExtras().getString("Rem"));
		}
		if(requestcode==3){
			tv_title.setText("编辑订单明细");
		}
		if(requestcode==4){
			et_product_ID.setFocusable(false);
			et_unitPrice.setFocusable(false);
			et_number.setFocusable(false);
			et_amount.setFocusable(false);
			et_rem.setFocusable(false);
			((Button) findViewById(R.id.neworderline_submit)).setVisibility(View.GONE);
		}
	} 
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.neworderline_back:// 返回关闭页面
			finish();
			break;
		case R.id.neworderline_submit:// 处理新增订单明细信息和编辑订单明细信息的提交
			if(checkInput()){
				if(requestcode==2){
					Utility.confirmMessageBox(NewOrderLineActivity.this,"你确定要提交该明细信息吗？",handler,MSG_WHAT_ConfirmSubmit);
				}else{
					Utility.confirmMessageBox(NewOrderLineActivity.this,"你确定要编辑该明细信息吗？",handler,MSG_WHAT_ConfirmUpdate);
				}
			}
			break;
		case R.id.neworderline_product_id:
			// In read-only mode the picker is not opened. The picker is launched with request code
			// 4, and its result is handled in onActivityResult.
			if(requestcode!=4){
				Intent intent = new Intent(this,ProductManagerActivity.class);
				intent.putExtra("requestCode", 4);
				startActivityForResult(intent, 4);
			}
			break;
		case R.id.neworderline_amount:
			String n = et_number.getText().toString();
			String u = et_unitPrice.getText().toString();
			// The amount is number times unit price. For example, "3" and "2.5" give "7.5", and
			// "3" and "2" give "6.0" because a double is concatenated. Empty or non-numeric input
			// clears the field instead.
			if(n.equals("") || u.equals("")){
				et_amount.setText("");
			}else{
				try{
					double num = Double.parseDouble(n);
					double unit  = Double.parseDouble(u);
					et_amount.setText(num*unit+"");
				}catch(NumberFormatException e){
					et_amount.setText("");
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 单价或数量变化时清空金额
	 */
	private class myWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		@Override
		public void afterTextChanged(Editable s) {
			// Clearing the amount makes checkInput reject the form until the amount is recomputed
			// from the new values.
			et_amount.setText("");
		}
	}

	/**
	 * @ return true表示输入正确
	 * 必须选择产品、单价、数量、金额
	 */
	private boolean checkInput(){
		Orderline ol = getData();
		// The product id is read from str_productID, not from the text field, which shows the
		// name. It is null when nothing was picked or when the duplicate check rejected the pick.
		if(ol.Product_ID ==null || ol.Product_ID.equals("")){
			Utility.messageBox(NewOrderLineActivity.this,"请选择产品");
			return false;
		}
		if(ol.UnitPrice.equals("")){
			Utility.messageBox(NewOrderLineActivity.this,"请输入单价");
			return false;
		}
		if(ol.Number.equals("")){
			Utility.messageBox(NewOrderLineActivity.this,"请输入数量");
			return false;
		}
		if(ol.Amount.equals("")){
			Utility.messageBox(NewOrderLineActivity.this,"请输入金额");
			return false;
		}
		return true;
	}
	
	/**
	 * 从控件中获取输入的值
	 * @return
	 */
	private Orderline getData(){
		Orderline ol = new Orderline();
		ol.Order_ID = et_orderID.getText().toString();
		ol.Product_ID = str_productID;
		ol.UnitPrice = et_unitPrice.getText().toString();
		ol.Number = et_number.getText().toString();
		ol.Amount = et_amount.getText().toString();
		ol.Rem = et_rem.getText().toString();
		ol.Rem = Utility.ReplaceString(ol.Rem);
		ol.Corp_ID = Globle.curUser.Corp_ID;
		// Both times hold SQL expression text, not a timestamp. confirmUpdate replaces CreateTime
		// with the stored value when editing.
		ol.CreateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		ol.UpdateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		ol.UpdaterID = Globle.curUser.User_ID;
		return ol;
	}
	
	/**
	 * 获取产品名称
	 */
	private void setProductName(Message msg){
		if(msg.what==MSG_WHAT_QueryProduct){
			String resp = msg.obj.toString();
			if( resp.equals("timeout")){
				Utility.messageBox(NewOrderLineActivity.this,"操作超时，请检查网络后重试。");
			}else{
				if(Utility.isQuerySuccess(resp)){
					Type type = new TypeToken<List<Product>>(){}.getType();
					List<Product> list = Globle.gson.fromJson(Utility.getQueryResultRowsStr(resp), type);
					// Only the first matching row is used. An empty result leaves the field
					// unchanged.
					if(list.size()>0){// 如果查询到记录
						et_product_ID.setText(list.get(0).Product_Name);
					}
				}else{
					Utility.messageBox(NewOrderLineActivity.this,"与服务器交互出现故障");
				}
			}
		}
	}
	
	/**
	 * 确定提交按钮时
	 * @param msg
	 */
	private void confirmSubmit(Message msg){
		// Only an "Ok" answer proceeds. getData runs again here, so the submitted values are the
		// form's contents at confirm time.
		if (msg.what == MSG_WHAT_ConfirmSubmit && msg.obj.toString().equals("Ok")){
			pd = ProgressDialog.show(this, "", "正在提交...");
			Utility.checkLoadStatus(this);
			String strData = Globle.gson.toJson(getData());
			Utility.insertForData("a_orderline", strData, handler, MSG_WHAT_SubmitData);
		}
	}
	
	/**
	 * 提交数据返回结果
	 * @param msg
	 */
	private void submitResult(Message msg){
		if(msg.what==MSG_WHAT_SubmitData){
			String str_resp = msg.obj.toString();
			if(str_resp.equals("timeout")){
				Utility.messageBox(NewOrderLineActivity.this,"操作超时，请检查网络后重试。");
			}else if(Utility.isQuerySuccess(str_resp)){
				Utility.confirmMessageBox2(NewOrderLineActivity.this,"新增订单明细信息成功", handler, MSG_WHAT_SetResult);
			}else{
				Utility.messageBox(NewOrderLineActivity.this,"新增失败，与服务器交互出现故障");
			}
		}
	}
	
	/**
	 * 点击编辑时
	 * @param msg
	 */
	private void confirmUpdate(Message msg){
		if(msg.what == MSG_WHAT_ConfirmUpdate && msg.obj.toString().equals("Ok")){
			pd = ProgressDialog.show(this, "", "正在提交...");
			Utility.checkLoadStatus(this);
			Orderline ol = getData();
			// Carrying the original creation time and row id makes the update keep the first
			// timestamp and target the existing row.
			ol.CreateTime = str_createtime;// 使用前页传递的创建时间
			ol.id = str_id;
			String strData = Globle.gson.toJson(ol);
			Utility.updateForData("a_orderline", strData, handler, MSG_WHAT_UpdateData);
		}
	}
	
	/**
	 * 编辑返回结果
	 * @param msg
	 */
	private void updateResult(Message msg){
		if(msg.what==MSG_WHAT_UpdateData){
			String str_resp = msg.obj.toString();
			if(str_resp.equals("timeout")){
				Utility.messageBox(NewOrderLineActivity.this,"操作超时，请检查网络后重试。");
			}else if(Utility.isQuerySuccess(str_resp)){
				Utility.confirmMessageBox2(NewOrderLineActivity.this,"编辑订单明细信息成功", handler, MSG_WHAT_SetResult);
			}else{
				Utility.messageBox(NewOrderLineActivity.this,"编辑失败，与服务器交互出现故障");
			}
		}
	}
	
	/**
	 * 设置回传的Result
	 * @param msg
	 */
	private void setResult(Message msg){
		if(msg.what==MSG_WHAT_SetResult){
			// The result code equals the request code, for example 2 after an insert or 3 after an
			// edit, so the caller can tell which action finished.
			setResult(requestcode);
			finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the picker's result code 4 signals a pick; other codes are ignored. str_productID
		// is overwritten right away, before the duplicate check replies.
		if(resultCode == 4){
			str_productName = data.getExtras().getString("Product_Name");
			str_price = data.getExtras().getString("Price");
			str_productID = data.getExtras().getString("Product_ID");
			String strCondition ="";
			strCondition += "Order_ID = '" + str_orderID  + "' ";
			strCondition += "and Product_ID = '" + str_productID + "' ";
			strCondition +="and Corp_ID = '" + Globle.curUser.Corp_ID + "'";
			// When editing, this line's own row is excluded, so picking its current product again
			// does not count as a duplicate.
			if(str_id!=null) strCondition += "and id != '" + str_id +"'";
			Utility.ExistOrNot("a_orderline", strCondition, handler, MSG_WHAT_ProductExist);
		}
	}
	
	/**
	 * 查看产品是否存在
	 * @param msg
	 */
	private void productExistResult(Message msg){
		if(msg.what==MSG_WHAT_ProductExist){
			String resp = msg.obj.toString();
			if(resp.equals("timeout")){
				Utility.messageBox(NewOrderLineActivity.this,"操作超时，请检查网络后重试。");
			}else if(Utility.isQuerySuccess(resp)){
				str_productID = null;
				Utility.messageBox(NewOrderLineActivity.this,"不能重复添加产品");
			}else{
				// Setting the unit price fires myWatcher, so the amount is cleared and must be
				// recomputed for the new product.
				et_unitPrice.setText(str_price);
				et_product_ID.setText(str_productName);
			}
		}
	}
}
