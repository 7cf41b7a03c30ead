/*
 * Drives the product, quote, order, payment and receive screens of a sales user and of the
 * approving manager under Robolectric, then checks the backend rows each action leaves. The
 * private helpers stand in for things the test runner does not do on its own. They answer a
 * started picker with a result, press the positive button of a message box found by its text, pick
 * an entry of a list dialog and fire a list's long-click listener directly. Where one screen opens
 * another, the test peeks at the started intent, follows it to the new activity and later hands
 * that activity's result code back to the first screen by hand. Because several tests edit the
 * same seed rows, each test asserts on rows it creates or on seed rows it alone touches.
 */
package com.qualezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.qualezo.activity.MainActivity;
import com.qualezo.model.MainPageItem;
import com.qualezo.paidactivity.NewOrderActivity;
import com.qualezo.paidactivity.NewOrderLineActivity;
import com.qualezo.paidactivity.NewPaymentActivity;
import com.qualezo.paidactivity.NewProductActivity;
import com.qualezo.paidactivity.NewQuoteActivity;
import com.qualezo.paidactivity.NewQuoteLineActivity;
import com.qualezo.paidactivity.NewReceiveActivity;
import com.qualezo.paidactivity.PaymentDetailActivity;
import com.qualezo.paidactivity.ProductDetailActivity;
import com.qualezo.paidactivity.ReceiveDetailActivity;
import com.qualezo.tool.FilePath;
import com.qualezo.yidongxiaoshou.ApprovalOrderActivity;
import com.qualezo.yidongxiaoshou.ApprovalOrderListActivity;
import com.qualezo.yidongxiaoshou.ApprovalQuoteActivity;
import com.qualezo.yidongxiaoshou.ApprovalQuoteListActivity;
import com.qualezo.yidongxiaoshou.OrderManagerActivity;
import com.qualezo.yidongxiaoshou.PaymentManagerActivity;
import com.qualezo.yidongxiaoshou.ProductManagerActivity;
import com.qualezo.yidongxiaoshou.QuoteManagerActivity;
import com.qualezo.yidongxiaoshou.ReceiveManagerActivity;

/** Products, quotes, orders and their approval, payments and receives (seed rows in seed.sql's orders block). */
public class OrdersTest extends AppTest {

	/** Answers the picker that a tap on `field` starts with the picker's result, as the picker would. */
	private static void pick(Activity screen, int field, int resultCode, String... extras) {
		// Clicking the field makes the screen start its picker, and nextStarted then yields that
		// intent so the result can be matched to it.
		screen.findViewById(field).performClick();
		Intent data = new Intent();
		// Extras are read as key/value pairs, so an odd count throws on the last key; for example
		// ("Cust_ID", "CU9001") becomes one extra.
		for (int i = 0; i < extras.length; i += 2)
			data.putExtra(extras[i], extras[i + 1]);
		// The result code is what the screen's onActivityResult switches on, so it must equal the
		// code the real picker would return (4, 8, 9 or 10 in these tests).
		shadowOf(screen).receiveResult(nextStarted(screen), resultCode, data);
	}

	/** Waits for a message box with this text (a progress dialog may have opened after it) and presses its first button. */
	private static void confirmShown(String message) {
		// A one-element array holds the match because a lambda can only capture an effectively
		// final local.
		AlertDialog[] box = { null };
		waitUntil(() -> {
			// Every shown dialog is scanned and the last showing match is kept, so a progress
			// dialog that opened after the message box does not hide it.
			for (Dialog dialog : ShadowDialog.getShownDialogs())
				if (dialog instanceof AlertDialog && dialog.isShowing()
						&& message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())))
					box[0] = (AlertDialog) dialog;
			// String.valueOf turns a null message into "null", which never equals the expected
			// text, so a box with no message is skipped instead of throwing.
			return box[0] != null;
		});
		// Only BUTTON_POSITIVE is pressed, so each prompt this helper meets is accepted or
		// acknowledged, never cancelled.
		box[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> true);
	}

	/** Picks an item of the selection box that is showing. */
	private static void choose(String item) {
		// The dialog counts as a selection box only once its items are set, since a plain message
		// box also shows as the latest alert dialog.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems() != null);
		ShadowAlertDialog box = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The item text must equal an entry exactly; its index in the shown items is what
		// clickOnItem receives.
		box.clickOnItem(Arrays.asList(box.getItems()).indexOf(item));
		waitUntil(() -> true);
	}

	/**
	 * Calls the long-click listener itself with a null row view and id 0, so the listener may rely
	 * only on the position it is given.
	 */
	private static void longClick(Activity screen, int list, int position) {
		ListView view = (ListView) screen.findViewById(list);
		view.getOnItemLongClickListener().onItemLongClick(view, null, position, 0);
	}

	@Test
	public void productsAreBrowsedSearchedEditedViewedAndPicked() throws Exception {
		// Runs as the sales user; the later edit then opens from a long press and its menu, and a
		// second screen started with requestCode 4 acts as a picker.
		login("sales");
		ProductManagerActivity list = start(ProductManagerActivity.class, new Intent());
		row(list, R.id.productmanager_listView, "产品：笔记本电脑");
		type(list, R.id.productmanager_inputText, "打印");
		list.findViewById(R.id.productmanager_search).performClick();
		// The search is on the product name; only one seed product matches, so the list shrinks to
		// one row before the supplier text is read.
		waitUntil(() -> ((ListView) list.findViewById(R.id.productmanager_listView)).getCount() == 1);
		assertEquals(0, row(list, R.id.productmanager_listView, "生产企业：远达贸易"));

		((ListView) list.findViewById(R.id.productmanager_listView)).performItemClick(null, 0, 0);
		ProductDetailActivity detail = follow(list, ProductDetailActivity.class);
		assertEquals("激光打印机", text(detail, R.id.productdetail_product_name));
		assertEquals("远达贸易", text(detail, R.id.productdetail_supplier_id));

		longClick(list, R.id.productmanager_listView, 0);
		choose("编辑");
		// The editor opened from the long-press menu edits PD9002, the product left at position 0
		// by the search.
		NewProductActivity edit = follow(list, NewProductActivity.class);
		type(edit, R.id.newproduct_price, "1300");
		// Result code 10 is what the editor takes as the supplier pick, and the new supplier id is
		// written to Supplier_ID.
		pick(edit, R.id.newproduct_supplier_id, 10, "Cust_ID", "CU9001", "Cust_Name", "华信科技");
		edit.findViewById(R.id.newproduct_save).performClick();
		// Two boxes follow each save here: the confirmation prompt, then the success notice.
		confirmShown("你确定编辑该产品信息吗？");
		confirmShown("修改产品信息成功");
		Map<String, String> saved = onlyRow("select * from a_product where Product_ID = 'PD9002'");
		assertEquals("1300", saved.get("Price"));
		assertEquals("CU9001", saved.get("Supplier_ID"));

		// With requestCode 4 the list returns the tapped product instead of opening its detail,
		// and sets that same 4 as its result code.
		ProductManagerActivity picker = start(ProductManagerActivity.class, new Intent().putExtra("requestCode", 4));
		click(picker, R.id.productmanager_listView, "产品：投影仪");
		assertEquals(4, shadowOf(picker).getResultCode());
		Intent picked = shadowOf(picker).getResultIntent();
		assertEquals("PD9003", picked.getStringExtra("Product_ID"));
		assertEquals("3000", picked.getStringExtra("Price"));
	}

	@Test
	public void quoteIsCreatedWithALineSubmittedBrowsedViewedAndDeleted() throws Exception {
		// Creates a quote with one line, submits it, then views an approved quote and deletes a
		// new one, all from the same manager screen.
		login("sales");
		QuoteManagerActivity quotes = start(QuoteManagerActivity.class, new Intent());
		quotes.findViewById(R.id.quotemanager_insert).performClick();
		NewQuoteActivity quote = follow(quotes, NewQuoteActivity.class);
		// Result code 9 is the contact pick; it carries the contact's customer as well, which is
		// how Cust_ID reaches the saved quote.
		pick(quote, R.id.newquote_contactor_id, 9, "Contact_ID", "CT9002", "Contactor_Name", "李丽", "Cust_ID", "CU9002",
				"Cust_Name", "远达贸易");
		pickDate(quote, R.id.newquote_quote_date, 2014, 5, 6);
		quote.findViewById(R.id.newquote_line).performClick();
		// The line panel is hidden until its tab is clicked, and the add button lives in that
		// panel.
		waitUntil(() -> quote.findViewById(R.id.newquote_layout_line).getVisibility() == View.VISIBLE);
		quote.findViewById(R.id.newquote_add).performClick();
		// The started intent is peeked before follow consumes it, so the line screen's result can
		// later be routed back to this same request.
		Intent add = shadowOf(quote).peekNextStartedActivity();
		NewQuoteLineActivity line = follow(quote, NewQuoteLineActivity.class);
		pick(line, R.id.newquoteline_product_id, 4, "Product_ID", "PD9003", "Product_Name", "投影仪", "Price", "3000");
		// The unit price is filled from the picked product's Price extra, here 3000.
		waitUntil(() -> text(line, R.id.newquoteline_unitprice).equals("3000"));
		type(line, R.id.newquoteline_number, "2");
		line.findViewById(R.id.newquoteline_amount).performClick();
		line.findViewById(R.id.newquoteline_submit).performClick();
		confirmShown("你确定要提交该明细信息吗？");
		confirmShown("新增报价明细信息成功");
		// Robolectric does not deliver one activity's result to another, so the quote screen gets
		// the line screen's result code by hand; that result is what makes it recompute the total.
		shadowOf(quote).receiveResult(add, shadowOf(line).getResultCode(), null);
		waitUntil(() -> ShadowToast.showedToast("更新总金额成功"));
		// The total is the one line's amount: 3000 × 2 = 6000, shown as a double.
		assertEquals("6000.0", text(quote, R.id.newquote_totalamount));
		quote.findViewById(R.id.newquote_submit).performClick();
		confirmShown("你确定要提交该报价吗？");
		confirmShown("提交报价单成功");
		Map<String, String> saved = onlyRow("select * from a_quote where Cust_ID = 'CU9002' and Quote_Date = '20140506'");
		assertEquals("提交", saved.get("Status"));
		assertEquals("6000.0", saved.get("TotalAmount"));
		// The reviewer is set on submit to the manager user, the one who later approves in review.
		assertEquals("manager", saved.get("Review_ID"));
		assertEquals("PD9003", onlyRow("select * from a_quoteline where Quote_ID = ?", saved.get("Quote_ID")).get("Product_ID"));

		// The approved tab lists finished quotes; clicking a row opens the read-only view, whose
		// line panel should hold one line.
		quotes.findViewById(R.id.quotemanager_approved).performClick();
		click(quotes, R.id.quotemanager_listView, "报价日期：2014-03-10");
		ApprovalQuoteActivity view = follow(quotes, ApprovalQuoteActivity.class);
		assertEquals("报价详情", text(view, R.id.approvalquote_title));
		assertEquals("下达", text(view, R.id.approvalquote_status));
		waitUntil(() -> ((ViewGroup) view.findViewById(R.id.approvalquote_line)).getChildCount() == 1);
		assertEquals("产品名称：笔记本电脑", text(view, R.id.line_title));

		// The new tab holds the unsubmitted quotes, among them QT9004, which is deleted together
		// with its lines.
		quotes.findViewById(R.id.quotemanager_new).performClick();
		longClick(quotes, R.id.quotemanager_listView, row(quotes, R.id.quotemanager_listView, "报价日期：2014-03-16"));
		choose("删除");
		confirmShown("你确定删除该报价吗？");
		confirmShown("删除成功");
		assertTrue(backend.rows("select * from a_quote where Quote_ID = 'QT9004'").isEmpty());
		assertTrue(backend.rows("select * from a_quoteline where Quote_ID = 'QT9004'").isEmpty());
	}

	/** The manager opens a submitted quote or order from the approval list for approval. */
	private static <T extends Activity> T review(Class<? extends Activity> listScreen, int list, String rowText,
			Class<T> screen) {
		// Logs in as the manager, whose approval list shows quotes or orders submitted for review;
		// a row click opens the action menu.
		login("manager");
		Activity approvals = start(listScreen, new Intent());
		click(approvals, list, rowText);
		choose("审批");
		return follow(approvals, screen);
	}

	@Test
	public void submittedQuoteIsApproved() throws Exception {
		// Approving keeps the quote's date, create time and reviewer while its status moves to the
		// issued state.
		ApprovalQuoteActivity approval = review(ApprovalQuoteListActivity.class, R.id.quotelist_listView,
				"报价日期：2014-03-12", ApprovalQuoteActivity.class);
		approval.findViewById(R.id.approvalquote_xiada).performClick();
		confirmShown("确定要下达该报价吗？");
		confirmShown("审批报价单成功");
		Map<String, String> saved = onlyRow("select * from a_quote where Quote_ID = 'QT9002'");
		assertEquals("下达", saved.get("Status"));
		assertEquals("20140312", saved.get("Quote_Date"));
		assertEquals("20140312090000", saved.get("CreateTime"));
		assertEquals("manager", saved.get("Review_ID"));
	}

	@Test
	public void submittedQuoteIsRejectedWithFeedback() throws Exception {
		// Rejecting sends the quote back to the new state and stores the typed feedback in the
		// Feadback column.
		ApprovalQuoteActivity approval = review(ApprovalQuoteListActivity.class, R.id.quotelist_listView,
				"报价日期：2014-03-15", ApprovalQuoteActivity.class);
		type(approval, R.id.approvalquote_et_feedback, "价格偏高，请重新报价");
		approval.findViewById(R.id.approvalquote_bohui).performClick();
		confirmShown("确定要驳回该报价吗？");
		confirmShown("审批报价单成功");
		Map<String, String> saved = onlyRow("select * from a_quote where Quote_ID = 'QT9003'");
		assertEquals("新建", saved.get("Status"));
		assertEquals("价格偏高，请重新报价", saved.get("Feadback"));
	}

	@Test
	public void orderIsMadeFromAQuotePlusALineThenBrowsedViewedAndDeleted() throws Exception {
		// Opens a new order, fills it from a quote, adds a line, saves it, then searches, views
		// and deletes other orders.
		login("sales");
		OrderManagerActivity orders = start(OrderManagerActivity.class, new Intent());
		orders.findViewById(R.id.ordermanager_insert).performClick();
		NewOrderActivity order = follow(orders, NewOrderActivity.class);
		// The new order screen inserts a draft a_order row when it opens, so its data must load
		// before the quote pick is answered.
		loaded();
		String[] quote = { "Quote_ID", "QT9001", "Cust_ID", "CU9001", "Contact_ID", "CT9001", "Cust_Name", "华信科技",
				"Contactor_Name", "王明" };
		pick(order, R.id.neworder_quote_id, 4, quote);
		// The draft is found as the only new order with empty Quote_ID and Cust_ID, since those
		// fields are written only on save.
		String orderId = onlyRow("select Order_ID from a_order where Quote_ID = '' and Status = '新建' and Cust_ID = ''")
				.get("Order_ID");
		waitUntil(() -> rows("select * from a_orderline where Order_ID = ?", orderId) == 1);
		// Picking a quote copies its lines into a_orderline for the draft; the seed quote has one
		// line.
		waitUntil(() -> ShadowToast.showedToast("从报价单读取明细成功"));
		int toasts = ShadowToast.shownToastCount();
		// Picking the same quote again shows another toast but must not copy its lines a second
		// time, so the count stays at 1.
		pick(order, R.id.neworder_quote_id, 4, quote);
		waitUntil(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals(1, rows("select * from a_orderline where Order_ID = ?", orderId));
		pickDate(order, R.id.neworder_order_date, 2014, 6, 1);
		pickDate(order, R.id.neworder_require_date, 2014, 7, 1);
		order.findViewById(R.id.neworder_line).performClick();
		waitUntil(() -> order.findViewById(R.id.neworder_layout_line).getVisibility() == View.VISIBLE);
		order.findViewById(R.id.neworder_add).performClick();
		Intent add = shadowOf(order).peekNextStartedActivity();
		NewOrderLineActivity line = follow(order, NewOrderLineActivity.class);
		pick(line, R.id.neworderline_product_id, 4, "Product_ID", "PD9002", "Product_Name", "激光打印机", "Price", "1200");
		waitUntil(() -> text(line, R.id.neworderline_unitprice).equals("1200"));
		type(line, R.id.neworderline_number, "1");
		line.findViewById(R.id.neworderline_amount).performClick();
		line.findViewById(R.id.neworderline_submit).performClick();
		confirmShown("你确定要提交该明细信息吗？");
		confirmShown("新增订单明细信息成功");
		// The order screen recomputes its total only after it gets the line screen's result,
		// delivered here by hand.
		shadowOf(order).receiveResult(add, shadowOf(line).getResultCode(), null);
		waitUntil(() -> ShadowToast.showedToast("更新总金额成功"));
		// The total adds the copied quote line to the new 1200 × 1 = 1200 line.
		assertEquals("11200.0", text(order, R.id.neworder_totalamount));
		order.findViewById(R.id.neworder_save).performClick();
		confirmShown("你确定要保存该订单吗？");
		confirmShown("提交订单成功");
		Map<String, String> saved = onlyRow("select * from a_order where Order_ID = ?", orderId);
		assertEquals("QT9001", saved.get("Quote_ID"));
		assertEquals("新建", saved.get("Status"));
		assertEquals("11200.0", saved.get("TotalAmount"));
		assertEquals("20140601", saved.get("Order_Date"));
		// The saved order keeps the draft's id and now has two lines, the copied one and the added
		// one.
		assertEquals(2, rows("select * from a_orderline where Order_ID = ?", orderId));

		// Searching by order id leaves the seed order whose detail shows a balance and one line.
		type(orders, R.id.ordermanager_inputText, "OR9001");
		orders.findViewById(R.id.ordermanager_search).performClick();
		click(orders, R.id.ordermanager_listView, "订单日期：2014-03-20");
		ApprovalOrderActivity view = follow(orders, ApprovalOrderActivity.class);
		waitUntil(() -> text(view, R.id.approvalorder_balance).equals("6000.0元"));
		waitUntil(() -> ((ViewGroup) view.findViewById(R.id.approvalorder_line)).getChildCount() == 1);
		assertEquals("订单详情", text(view, R.id.approvalorder_title));

		orders.findViewById(R.id.ordermanager_new).performClick();
		// OR9003 is in the new tab; deleting it removes the order and its lines.
		longClick(orders, R.id.ordermanager_listView, row(orders, R.id.ordermanager_listView, "订单日期：2014-03-24"));
		choose("删除");
		confirmShown("你确定删除该订单吗？");
		confirmShown("删除成功");
		assertEquals(0, rows("select * from a_order where Order_ID = 'OR9003'"));
		assertEquals(0, rows("select * from a_orderline where Order_ID = 'OR9003'"));
	}

	@Test
	public void submittedOrderIsApprovedKeepingItsDates() throws Exception {
		// The manager approves a submitted order; its order, require and create dates must stay as
		// seeded.
		ApprovalOrderActivity approval = review(ApprovalOrderListActivity.class, R.id.orderlist_listView,
				"订单日期：2014-03-22", ApprovalOrderActivity.class);
		// Waits until the detail has loaded the operator name, so the approve button acts on a
		// filled-in order.
		waitUntil(() -> text(approval, R.id.approvalorder_operatorid).equals("销售员"));
		approval.findViewById(R.id.approvalorder_xiada).performClick();
		confirmShown("确定要下达改订单吗？");
		confirmShown("审批订单成功");
		Map<String, String> saved = onlyRow("select * from a_order where Order_ID = 'OR9002'");
		assertEquals("下达", saved.get("Status"));
		assertEquals("20140322", saved.get("Order_Date"));
		assertEquals("20140422", saved.get("Require_Date"));
		assertEquals("20140322090000", saved.get("CreateTime"));
	}

	@Test
	public void lineRefusesADuplicateProductAndAnEmptyNumber() {
		login("sales");
		// Opens the line screen on its own for order OR9001 with requestCode 2, the add mode.
		NewOrderLineActivity line = start(NewOrderLineActivity.class,
				new Intent().putExtra("requestCode", 2).putExtra("Order_ID", "OR9001"));
		// PD9001 is already a line of OR9001, so the pick is refused and the product field stays
		// empty.
		pick(line, R.id.neworderline_product_id, 4, "Product_ID", "PD9001", "Product_Name", "笔记本电脑", "Price", "5000");
		confirmShown("不能重复添加产品");
		type(line, R.id.neworderline_unitprice, "5000");
		type(line, R.id.neworderline_number, "1");
		line.findViewById(R.id.neworderline_amount).performClick();
		// Even with price and number typed, submit is refused because no product was accepted.
		line.findViewById(R.id.neworderline_submit).performClick();
		confirmShown("请选择产品");
		pick(line, R.id.neworderline_product_id, 4, "Product_ID", "PD9003", "Product_Name", "投影仪", "Price", "3000");
		waitUntil(() -> text(line, R.id.neworderline_unitprice).equals("3000"));
		// A lone "." is not a number, so the amount button leaves the amount empty instead of
		// failing.
		type(line, R.id.neworderline_number, ".");
		line.findViewById(R.id.neworderline_amount).performClick();
		assertEquals("", text(line, R.id.neworderline_amount));
		// An empty number is refused on submit with its own message.
		type(line, R.id.neworderline_number, "");
		line.findViewById(R.id.neworderline_submit).performClick();
		confirmShown("请输入数量");
	}

	@Test
	public void paymentIsRecordedViewedEditedAndDeleted() throws Exception {
		// Adds a payment, views and edits a seed payment, then deletes the added one, all from the
		// payment list.
		login("sales");
		PaymentManagerActivity payments = start(PaymentManagerActivity.class, new Intent());
		payments.findViewById(R.id.paymentmanager_insert).performClick();
		Intent add = shadowOf(payments).peekNextStartedActivity();
		NewPaymentActivity payment = follow(payments, NewPaymentActivity.class);
		// Result code 4 is the customer pick on this screen.
		pick(payment, R.id.newpayment_cust_id, 4, "Cust_ID", "CU9001", "Cust_Name", "华信科技");
		((Spinner) payment.findViewById(R.id.newpayment_paymenttype)).setSelection(1);
		type(payment, R.id.newpayment_amount, "1500");
		pickDate(payment, R.id.newpayment_paymentdate, 2014, 6, 2);
		type(payment, R.id.newpayment_invoiceno, "FP9002");
		payment.findViewById(R.id.newpayment_submit).performClick();
		confirmShown("你确定要提交该付款信息吗？");
		confirmShown("提交成功");
		Map<String, String> saved = onlyRow("select * from a_payment where InvoiceNo = 'FP9002'");
		assertEquals("按订单付款", saved.get("Payment_Type"));
		assertEquals("20140602", saved.get("Payment_Date"));
		assertEquals("manager", saved.get("Review_ID"));
		// Handing the new payment's result to the list reloads it, so the new row can be found by
		// its date for the delete below.
		shadowOf(payments).receiveResult(add, shadowOf(payment).getResultCode(), null);

		click(payments, R.id.paymentmanager_listView, "付款日期：2014-03-25");
		PaymentDetailActivity detail = follow(payments, PaymentDetailActivity.class);
		// The detail shows the seed payment's amount, 2000, before the edit raises it to 2500.
		assertEquals("2000元", text(detail, R.id.paymentdetail_amount));

		longClick(payments, R.id.paymentmanager_listView, row(payments, R.id.paymentmanager_listView, "付款日期：2014-03-25"));
		choose("编辑");
		NewPaymentActivity edit = follow(payments, NewPaymentActivity.class);
		type(edit, R.id.newpayment_amount, "2500");
		edit.findViewById(R.id.newpayment_submit).performClick();
		confirmShown("你确定要提交该付款信息吗？");
		confirmShown("更新成功");
		assertEquals("2500", onlyRow("select * from a_payment where Payment_ID = 'PM9001'").get("Amount"));

		longClick(payments, R.id.paymentmanager_listView, row(payments, R.id.paymentmanager_listView, "付款日期：2014-06-02"));
		choose("删除");
		confirmShown("你确定删除该条付款信息吗？");
		confirmShown("删除成功");
		assertEquals(0, rows("select * from a_payment where InvoiceNo = 'FP9002'"));
	}

	@Test
	public void receiveIsRecordedAgainstAnOrderWithItsBalanceEditedAndViewed() throws Exception {
		// Reaches the receive list from the main screen's tile grid, then adds a receive against
		// an order and edits a seed one.
		MainActivity main = login("sales");
		GridView tiles = (GridView) main.findViewById(R.id.gridView_daily_work);
		waitUntil(() -> tiles.getCount() > 0);
		int tile = 0;
		// Walks the tile adapter until the tile named for receive management; a missing tile ends
		// in an index error.
		while (!((MainPageItem) tiles.getAdapter().getItem(tile)).getName().equals("收款管理"))
			tile++;
		tiles.performItemClick(null, tile, 0);
		ReceiveManagerActivity receives = follow(main, ReceiveManagerActivity.class);
		// The receive list reuses the payment list's view ids.
		receives.findViewById(R.id.paymentmanager_insert).performClick();
		NewReceiveActivity receive = follow(receives, NewReceiveActivity.class);
		pick(receive, R.id.newreceive_orderID, 4, "Order_ID", "OR9004", "Cust_ID", "CU9002", "Cust_Name", "远达贸易",
				"TotalAmount", "3000");
		// The balance shown for OR9004 equals the TotalAmount extra of the picked order, 3000.
		waitUntil(() -> text(receive, R.id.newreceive_balance).equals("3000.0"));
		type(receive, R.id.newreceive_amount, "1000");
		pickDate(receive, R.id.newreceive_receivedate, 2014, 6, 3);
		type(receive, R.id.newreceive_invoiceno, "SK9002");
		receive.findViewById(R.id.newreceive_submit).performClick();
		confirmShown("你确定要提交收款信息吗？");
		confirmShown("提交成功。");
		Map<String, String> saved = onlyRow("select * from a_receive where InvoiceNo = 'SK9002'");
		assertEquals("OR9004", saved.get("Order_ID"));
		assertEquals("CU9002", saved.get("Cust_ID"));
		assertEquals("20140603", saved.get("Receive_Date"));

		longClick(receives, R.id.paymentmanager_listView, row(receives, R.id.paymentmanager_listView, "收款日期：2014-04-01"));
		choose("编辑");
		NewReceiveActivity edit = follow(receives, NewReceiveActivity.class);
		// Editing RV9001 shows its order's balance, 6000.0, before the remark is changed.
		waitUntil(() -> text(edit, R.id.newreceive_balance).equals("6000.0"));
		type(edit, R.id.newreceive_rem, "首付款");
		edit.findViewById(R.id.newreceive_submit).performClick();
		confirmShown("你确定要提交收款信息吗？");
		confirmShown("提交成功。");
		assertEquals("首付款", onlyRow("select * from a_receive where Receive_ID = 'RV9001'").get("Rem"));

		click(receives, R.id.paymentmanager_listView, "收款日期：2014-04-01");
		ReceiveDetailActivity detail = follow(receives, ReceiveDetailActivity.class);
		assertEquals("2014-04-01", text(detail, R.id.receivedetail_receivedate));
		// The detail shows the seed receive's amount, 4000, which the edit left unchanged.
		assertEquals("4000元", text(detail, R.id.receivedetail_amount));
	}

	/** Documents and photos go through the file web methods. */
	@Test
	public void documentsAndPhotosAreUploadedWithTheirRecordsAndDownloaded() throws Exception {
		// Uploads a document with a new payment, downloads it through an order that points at the
		// same stored file, then saves a product with a camera photo.
		login("sales");
		File doc = new File(Environment.getExternalStorageDirectory(), "contract.doc");
		// 2 × 204800 + 100 = 409700 bytes, just over two blocks of 204800 bytes; the fixed seed
		// keeps the content the same on every run.
		byte[] content = new byte[2 * 204800 + 100];
		new Random(9).nextBytes(content);
		Files.write(doc.toPath(), content);

		NewPaymentActivity payment = start(NewPaymentActivity.class, new Intent().putExtra("requestCode", 2));
		pick(payment, R.id.newpayment_cust_id, 4, "Cust_ID", "CU9001", "Cust_Name", "华信科技");
		type(payment, R.id.newpayment_amount, "800");
		pickDate(payment, R.id.newpayment_paymentdate, 2014, 6, 5);
		type(payment, R.id.newpayment_invoiceno, "FP9100");
		payment.findViewById(R.id.newpayment_docpath).performClick();
		// Result code 7 is the document pick; the file is passed as a file Uri.
		shadowOf(payment).receiveResult(nextStarted(payment), 7, new Intent().setData(Uri.fromFile(doc)));
		payment.findViewById(R.id.newpayment_submit).performClick();
		confirmShown("您确定要提交该付款信息吗？");
		confirmShown("提交成功");
		// DocPath holds the name the upload stored the file under, and the order is pointed at
		// that same name.
		String link = onlyRow("select * from a_payment where InvoiceNo = 'FP9100'").get("DocPath");
		backend.rows("update a_order set DocPath = ? where Order_ID = 'OR9001'", link);
		OrderManagerActivity orders = start(OrderManagerActivity.class, new Intent());
		approved(orders, R.id.ordermanager_listView, R.id.ordermanager_approved, "订单日期：2014-03-20");
		ApprovalOrderActivity order = follow(orders, ApprovalOrderActivity.class);
		order.findViewById(R.id.approvalorder_downOrsee).performClick();
		// The download button's label changes once the file is on disk, so the bytes are compared
		// only after that.
		waitUntil(() -> text(order, R.id.approvalorder_downOrsee).equals("查看"));
		// The downloaded file is written under the MCRM folder by its stored name and must match
		// the uploaded bytes exactly.
		assertArrayEquals(content, Files.readAllBytes(new File(FilePath.getFilePath("/MCRM/"), link).toPath()));

		NewProductActivity product = start(NewProductActivity.class, new Intent().putExtra("requestCode", 2));
		type(product, R.id.newproduct_product_name, "扫描仪");
		type(product, R.id.newproduct_price, "800");
		pick(product, R.id.newproduct_productor, 8, "Cust_ID", "CU9001", "Cust_Name", "华信科技");
		product.findViewById(R.id.newproduct_camera).performClick();
		// The camera result carries a 40 × 30 bitmap in the "data" extra, as the camera returns
		// its thumbnail.
		shadowOf(product).receiveResult(nextStarted(product), Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
		product.findViewById(R.id.newproduct_save).performClick();
		confirmShown("你确定提交该产品信息吗？");
		confirmShown("新增产品信息成功");
		assertTrue(onlyRow("select * from a_product where Product_Name = '扫描仪'").get("ImagePath").endsWith("product.jpg"));
	}

	@Test
	public void aDocumentDownloadThatFailsMidwayLeavesNoPartFile() throws Exception {
		// Points an order and a quote at one stored file, then lets the download of each break
		// after its first block.
		login("sales");
		String link = "2024010100000033334444_file.doc";
		backend.rows("update a_order set DocPath = ? where Order_ID = 'OR9001'", link);
		backend.rows("update a_quote set DocPath = ? where Quote_ID = 'QT9001'", link);
		OrderManagerActivity orders = start(OrderManagerActivity.class, new Intent());
		approved(orders, R.id.ordermanager_listView, R.id.ordermanager_approved, "订单日期：2014-03-20");
		// The number passed along is the handler message code that the order screen uses for this
		// download.
		failMidway(follow(orders, ApprovalOrderActivity.class), R.id.approvalorder_downOrsee, 8, link);
		QuoteManagerActivity quotes = start(QuoteManagerActivity.class, new Intent());
		approved(quotes, R.id.quotemanager_listView, R.id.quotemanager_approved, "报价日期：2014-03-10");
		failMidway(follow(quotes, ApprovalQuoteActivity.class), R.id.approvalquote_downOrsee, 5, link);
	}

	/** Opens the approved tab once the first tab has loaded, and clicks the row. */
	private static void approved(Activity screen, int list, int tab, String rowText) {
		// The first tab must have loaded before the approved tab is clicked, or the first tab's
		// load could replace the approved rows.
		waitUntil(() -> ((ListView) screen.findViewById(list)).getAdapter() != null);
		screen.findViewById(tab).performClick();
		click(screen, list, rowText);
	}

	private static void failMidway(Activity screen, int button, int what, String link) throws Exception {
		// The file is written into the backend's store for the demo company, at 300000 bytes, so
		// data is still left when the first block is lost.
		Files.write(backend.files("demo").resolve(link), content(300000));
		screen.findViewById(button).performClick();
		// The screen's private myHandler is read by reflection so the helper can drop the
		// download's later messages.
		loseAfterFirstBlock(ReflectionHelpers.getField(screen, "myHandler"), what, link);
		waitForMessage("下载失败，文件不存在");
		// A failed download must not leave a partial file behind in the MCRM folder.
		assertFalse(new File(FilePath.getFilePath("/MCRM/"), link).exists());
	}

	/**
	 * Turns the backend's checked exception into an AssertionError so the count can be used inside
	 * waitUntil lambdas.
	 */
	private static int rows(String sql, Object... params) {
		try {
			return backend.rows(sql, params).size();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
