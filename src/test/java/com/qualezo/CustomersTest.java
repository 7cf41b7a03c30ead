/*
 * Drives the customer and contact screens against the backend, and supplies the list and dialog
 * helpers that ChancesTest imports. Lists are read by the first text line of each adapter row,
 * operations are picked from the box a long press opens, and clicks idle the main looper so posted
 * work runs before the next wait. Stored rows are checked with backend.rows. Photos are compared
 * byte for byte between the JPEG the screen keeps locally and the file the backend holds.
 */
package com.qualezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import com.qualezo.tool.FilePath;
import com.qualezo.yidongxiaoshou.ContactDetailActivity;
import com.qualezo.yidongxiaoshou.ContactListActivity;
import com.qualezo.yidongxiaoshou.CustomerContentActivity;
import com.qualezo.yidongxiaoshou.CustomerListActivity;
import com.qualezo.yidongxiaoshou.InsertUserActivity;
import com.qualezo.yidongxiaoshou.NewContactActivity;
import com.qualezo.yidongxiaoshou.SendSMSActivity;
import com.qualezo.yidongxiaoshou.TongXunLuActivity;
import com.qualezo.yidongxiaoshou.UserContentLocationActivity;
import com.qualezo.yidongxiaoshou.UserManagerActivity;

/** Customers (list, search, detail, add/edit, delete), the customer and contact pickers, and contacts. */
public class CustomersTest extends AppTest {

	/**
	 * Ids of seeded customers and contacts, used in extras, queries and foreign-key checks.
	 */
	static final String HUADONG = "CU201401020900000001", DONGFANG = "CU201401020900000004";
	static final String ZHANGWEI = "CT201401020900000001", LINA = "CT201401020900000002";

	/** The first line of each list row on the current page. */
	static List<String> rows(ListView list) {
		// With no adapter yet, this returns an empty list rather than failing, so waits can start
		// before data arrives.
		List<String> rows = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			rows.add(text(adapter.getView(i, null, list), R.id.listview_content_t1));
		return rows;
	}

	/** A camera picture of noise: its JPEG takes two 200 KB blocks. */
	static Bitmap picture() {
		// 400×400 random ARGB pixels from seed 7, the same on every run; noise compresses badly,
		// which keeps the JPEG large.
		return Bitmap.createBitmap(new Random(7).ints(400 * 400).toArray(), 400, 400, Bitmap.Config.ARGB_8888);
	}

	/** The customer photo the screen keeps, once its image view shows it. */
	static byte[] shownPhoto(Activity screen, int image) throws Exception {
		waitUntil(() -> ((ImageView) screen.findViewById(image)).getDrawable() != null);
		// The screen keeps its copy of the photo as customer.jpg under the pics folder, and that
		// file is read once the image view shows it.
		return Files.readAllBytes(new File(FilePath.getFilePath("/MCRM/pics/"), "customer.jpg").toPath());
	}

	static ListView list(Activity activity, int id) {
		return (ListView) activity.findViewById(id);
	}

	static void waitRows(ListView list, String... expected) {
		waitUntil(() -> rows(list).equals(List.of(expected)));
	}

	/** Long-presses a row, then picks the operation in the list box that opens. */
	static void operate(ListView list, String row, String operation) {
		// The row must be on the current page; a missing row gives position -1.
		int position = rows(list).indexOf(row);
		// The long-click listener is called directly with a null view, the same way the click
		// helpers pass a null row.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		// The operation box is the latest dialog, because the listener just opened it.
		AlertDialog box = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = box.getListView().getAdapter();
		// Items are matched by equals, so only the entry whose text is exactly operation is
		// clicked.
		for (int i = 0; i < items.getCount(); i++)
			if (items.getItem(i).equals(operation))
				box.getListView().performItemClick(null, i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the view and lets the main looper run what the click posted. */
	static void clickAndIdle(Activity activity, int id) {
		click(activity, id);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The search dialog: subordinate in charge and customer type. */
	private static void preciseSearch(Activity manager, String user, String type) {
		// This icon opens the precise-search dialog with the user and type spinners.
		manager.findViewById(R.id.usermanager_icon_f).performClick();
		AlertDialog search = (AlertDialog) ShadowDialog.getLatestDialog();
		Spinner users = (Spinner) search.findViewById(R.id.multisearch_et_userid);
		// The user spinner gets its entries from the backend, so it may still be empty when the
		// dialog opens.
		waitUntil(() -> users.getAdapter() != null);
		select(users, user);
		select((Spinner) search.findViewById(R.id.multisearch_sp_type), type);
		search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void customersAreListedSearchedAndShownWithContactsAndPlace() throws Exception {
		// The manager's list also shows customers of other users, including the salesman's.
		login("manager");
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		picture().compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
		// Writing the file into the backend's folder and setting ImageID makes the content screen
		// fetch the photo from the server.
		String link = "2014010209000012345678_customer.jpg";
		Files.write(backend.files("demo").resolve(link), jpeg.toByteArray());
		backend.rows("update a_customer set ImageID=? where Cust_ID=?", link, HUADONG);
		UserManagerActivity manager = Robolectric.buildActivity(UserManagerActivity.class).setup().get();
		ListView list = list(manager, R.id.usermanager_listView);
		waitUntil(() -> rows(list).containsAll(List.of("客户：华东机械有限公司", "客户：北方电子厂")));

		// Filtering by the salesman and the customer type leaves exactly one customer.
		preciseSearch(manager, "销售员", "重要客户");
		waitRows(list, "客户：华东机械有限公司");
		// The placeholder entry with the same type gives an empty list, which waitRows with no
		// rows expects.
		preciseSearch(manager, "请选择经办人", "重要客户");
		waitRows(list);
		type(manager, R.id.usermanager_inputText, "机械");
		clickAndIdle(manager, R.id.usermanager_icon_s);
		waitRows(list, "客户：华东机械有限公司");
		list.performItemClick(null, 0, 0);

		Intent shown = nextStarted(manager);
		assertEquals(HUADONG, shown.getStringExtra("Cust_ID"));
		CustomerContentActivity content = Robolectric.buildActivity(CustomerContentActivity.class, shown).setup().get();
		waitUntil(() -> text(content, R.id.customercontent_jbxx_cust_name).equals("华东机械有限公司"));
		assertEquals("重要客户", text(content, R.id.customercontent_jbxx_custtype));
		assertEquals("021-50001111", text(content, R.id.customercontent_jbxx_tel));
		// Equal bytes show the download put the whole multi-block JPEG back together unchanged.
		assertArrayEquals(jpeg.toByteArray(), shownPhoto(content, R.id.customercontent_jbxx_photoreview));
		clickAndIdle(content, R.id.customercontent_jbxx_map);
		Intent map = nextStarted(content);
		assertEquals(UserContentLocationActivity.class.getName(), map.getComponent().getClassName());
		// The seeded location string is split into two double extras, lon and LAT, for the map
		// screen.
		assertEquals(121.5447, map.getDoubleExtra("lon", 0), 1e-9);
		assertEquals(31.2226, map.getDoubleExtra("LAT", 0), 1e-9);

		clickAndIdle(content, R.id.customercontent_lxr);
		ListView contacts = list(content, R.id.usercontent_lxr_listView);
		waitRows(contacts, "姓名：张伟", "姓名：李娜");
		// Position 1 is the second contact, whose id comes back as Contact_ID.
		contacts.performItemClick(null, 1, 1);
		assertEquals(LINA, nextStarted(content).getStringExtra("Contact_ID"));
	}

	@Test
	public void customerIsAddedWithItsPlaceAndEdited() throws Exception {
		login("sales");
		UserManagerActivity manager = Robolectric.buildActivity(UserManagerActivity.class).setup().get();
		ListView list = list(manager, R.id.usermanager_listView);
		waitUntil(() -> list.getAdapter() != null);
		clickAndIdle(manager, R.id.usermanager_insert);
		Intent add = nextStarted(manager);
		InsertUserActivity insert = Robolectric.buildActivity(InsertUserActivity.class, add).setup().get();
		type(insert, R.id.insertuser_basicinfo_cust_name, "南方船舶");
		select(insert, R.id.insertuser_basicinfo_custtype, "潜在客户");
		// The image button starts a camera intent; the result below answers it with a bitmap in
		// the data extra.
		click(insert, R.id.insertuser_basicinfo_imagec);
		shadowOf(insert).receiveResult(nextStarted(insert), Activity.RESULT_OK, new Intent().putExtra("data", picture()));
		// The screen compresses the returned bitmap into its own JPEG; those bytes are compared
		// with the uploaded file.
		byte[] photo = shownPhoto(insert, R.id.insertuser_basicinfo_image);
		clickAndIdle(insert, R.id.insertuser_basicinfo_location_cj);
		// The place button fills the coordinates as lon,lat and the address text.
		assertEquals("121.4737,31.2304", text(insert, R.id.insertuser_basicinfo_location));
		assertEquals("上海市黄浦区", text(insert, R.id.insertuser_basicinfo_address));
		clickAndIdle(insert, R.id.insertuser_save);
		confirm("你确定提交该客户吗？");
		confirm("新增客户成功");
		// The form finishes after the second box, so the manager can be handed its result.
		assertTrue(insert.isFinishing());
		Map<String, String> added = onlyRow("select * from a_customer where Cust_Name='南方船舶'");
		assertEquals("121.4737,31.2304", added.get("Location"));
		assertEquals("潜在客户", added.get("CustType"));
		assertEquals("sales", added.get("User_ID"));
		// The stored upload under ImageID must match the screen's local JPEG exactly.
		assertArrayEquals(photo, Files.readAllBytes(backend.files("demo").resolve(added.get("ImageID"))));

		shadowOf(manager).receiveResult(add, shadowOf(insert).getResultCode(), null);
		waitUntil(() -> rows(list).contains("客户：南方船舶"));
		operate(list, "客户：南方船舶", "编辑");
		InsertUserActivity edit = Robolectric.buildActivity(InsertUserActivity.class, nextStarted(manager)).setup()
				.get();
		assertEquals("编辑客户", text(edit, R.id.insertuser_title));
		// Opening the edit form downloads the stored photo, and it must match the one first
		// uploaded.
		assertArrayEquals(photo, shownPhoto(edit, R.id.insertuser_basicinfo_image));
		type(edit, R.id.insertuser_basicinfo_tel, "020-1234567");
		clickAndIdle(edit, R.id.insertuser_save);
		confirm("你确定编辑该客户吗？");
		confirm("修改客户信息成功");
		Map<String, String> edited = onlyRow("select * from a_customer where Cust_Name='南方船舶'");
		assertEquals("020-1234567", edited.get("Tel"));
		assertEquals("潜在客户", edited.get("CustType"));
		// CreateTime and ImageID are unchanged, so an edit that touches only the phone keeps the
		// creation time and the photo link.
		assertEquals(added.get("CreateTime"), edited.get("CreateTime"));
		assertEquals(added.get("ImageID"), edited.get("ImageID"));
	}

	@Test
	public void customerDeleteIsRefusedWhileChancesOrContactsHangOnIt() throws Exception {
		login("sales");
		UserManagerActivity manager = Robolectric.buildActivity(UserManagerActivity.class).setup().get();
		ListView list = list(manager, R.id.usermanager_listView);
		waitUntil(() -> rows(list).contains("客户：江南贸易公司"));
		// Both seeded customers have linked records, and each refusal comes without a question
		// first.
		for (String linked : new String[] { "客户：华东机械有限公司", "客户：东方物流" }) {
			operate(list, linked, "删除");
			confirm("该客户已关联其它信息，不可删除");
		}
		operate(list, "客户：江南贸易公司", "删除");
		// An unlinked customer gets only the question; the test then waits for the list to drop
		// it.
		confirm("你确定删除该客户吗？");
		waitUntil(() -> !rows(list).contains("客户：江南贸易公司"));
		assertEquals(0, backend.rows("select * from a_customer where Cust_Name='江南贸易公司'").size());
		// The refused customer DONGFANG is still stored after the deletion that went through.
		assertEquals(1, backend.rows("select * from a_customer where Cust_ID=?", DONGFANG).size());
	}

	@Test
	public void pickersReturnTheChosenCustomerAndContact() {
		login("sales");
		// The requestCode extra makes the list act as a picker, and its value comes back as the
		// result code.
		Intent pickCustomer = new Intent().putExtra("requestCode", 1);
		CustomerListActivity customers = Robolectric.buildActivity(CustomerListActivity.class, pickCustomer).setup()
				.get();
		ListView list = list(customers, R.id.customerlist_listView);
		waitUntil(() -> rows(list).contains("客户：华东机械有限公司"));
		type(customers, R.id.customerlist_inputText, "华东");
		clickAndIdle(customers, R.id.customerlist_search);
		waitRows(list, "客户：华东机械有限公司");
		list.performItemClick(null, 0, 0);
		// The result code equals the requestCode extra, 1 here and 9 for the contact picker.
		assertEquals(1, shadowOf(customers).getResultCode());
		assertEquals(HUADONG, shadowOf(customers).getResultIntent().getStringExtra("Cust_ID"));
		assertEquals("华东机械有限公司", shadowOf(customers).getResultIntent().getStringExtra("Cust_Name"));

		// Cust_ID limits the contact picker to DONGFANG's contacts, which leaves exactly one row.
		Intent pickContact = new Intent().putExtra("requestCode", 9).putExtra("Cust_ID", DONGFANG);
		ContactListActivity contacts = Robolectric.buildActivity(ContactListActivity.class, pickContact).setup().get();
		ListView contactList = list(contacts, R.id.contactlist_listView);
		waitRows(contactList, "姓名：王强");
		contactList.performItemClick(null, 0, 0);
		Intent picked = shadowOf(contacts).getResultIntent();
		assertEquals(9, shadowOf(contacts).getResultCode());
		assertEquals("CT201401020900000003", picked.getStringExtra("Contact_ID"));
		assertEquals("王强", picked.getStringExtra("Contactor_Name"));
		assertEquals("东方物流", picked.getStringExtra("Cust_Name"));
	}

	@Test
	public void contactsAreSearchedShownCalledAndTexted() throws Exception {
		login("sales");
		// Ten more contacts give the book a second page, so the down button has a page to move to.
		for (int i = 0; i < 10; i++)
			backend.rows("insert into a_contacts (Contact_ID, Name, Corp_ID) values (?, ?, 'demo')", "CTX" + i, "客人" + i);
		TongXunLuActivity book = Robolectric.buildActivity(TongXunLuActivity.class).setup().get();
		ListView list = list(book, R.id.tongxunlu_listView);
		waitUntil(() -> rows(list).contains("姓名：张伟"));
		clickAndIdle(book, R.id.tongxunlu_down);
		type(book, R.id.tongxunlu_inputText, "经理");
		clickAndIdle(book, R.id.tongxunlu_search);
		// The search result starts on page 1 again, even though the book was on page 2 before it.
		waitRows(list, "姓名：张伟", "姓名：赵敏");
		assertEquals("1", text(book, R.id.tongxunlu_currentpage));
		list.performItemClick(null, 0, 0);

		ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class, nextStarted(book))
				.setup().get();
		waitUntil(() -> text(detail, R.id.contactdetail_contactName).equals("张伟"));
		assertEquals("华东机械有限公司", text(detail, R.id.contactdetail_custID));
		assertEquals("销售部", text(detail, R.id.contactdetail_bumen));
		clickAndIdle(detail, R.id.contactdetail_take_tel);
		Intent call = nextStarted(detail);
		// The call intent dials at once with ACTION_CALL and a tel: URI of the contact's phone.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:021-50001112", call.getDataString());
		clickAndIdle(detail, R.id.contactdetail_pushmsg);
		Intent sms = nextStarted(detail);
		// The SMS screen takes the contact's mobile number in the number extra.
		assertEquals("13900000001", sms.getStringExtra("number"));

		SendSMSActivity send = Robolectric.buildActivity(SendSMSActivity.class, sms).setup().get();
		type(send, R.id.sendsms_sms, "明天上午拜访");
		clickAndIdle(send, R.id.sendsms_sure);
		// Robolectric's SmsManager shadow records the last text sent, with its destination and
		// body.
		assertEquals("13900000001",
				shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("明天上午拜访", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		assertTrue(send.isFinishing());
	}

	@Test
	public void contactIsAddedFromItsCustomerEditedAndDeleted() throws Exception {
		login("sales");
		// The content screen opens straight from a Cust_ID extra, without going through the list.
		Intent show = new Intent().putExtra("Cust_ID", HUADONG);
		CustomerContentActivity content = Robolectric.buildActivity(CustomerContentActivity.class, show).setup().get();
		waitUntil(() -> text(content, R.id.customercontent_jbxx_cust_name).equals("华东机械有限公司"));
		clickAndIdle(content, R.id.customercontent_lxr);
		ListView contacts = list(content, R.id.usercontent_lxr_listView);
		waitUntil(() -> rows(contacts).contains("姓名：张伟"));
		clickAndIdle(content, R.id.usercontent_lxr_add);
		Intent add = nextStarted(content);
		NewContactActivity insert = Robolectric.buildActivity(NewContactActivity.class, add).setup().get();
		// The new-contact form starts with the customer of the screen that opened it.
		assertEquals("华东机械有限公司", text(insert, R.id.newcontact_custID));
		type(insert, R.id.newcontact_contactName, "陈静");
		// The sex button is a click target, and it is stored as the value checked below.
		clickAndIdle(insert, R.id.newcontact_sex_woman);
		select(insert, R.id.newcontact_zhiwu, "主管");
		select(insert, R.id.newcontact_bumen, "技术部");
		type(insert, R.id.newcontact_cellphone, "13900000009");
		clickAndIdle(insert, R.id.newcontact_save);
		confirm("你确定提交该联系人吗？");
		confirm("新增联系人成功");
		Map<String, String> added = onlyRow("select * from a_contacts where Name='陈静'");
		assertEquals(HUADONG, added.get("CustID"));
		assertEquals("女", added.get("Sex"));
		assertEquals("主管", added.get("ContactPosition"));
		assertEquals("技术部", added.get("ContactDepartment"));
		// Returning the form's result makes the customer's contact list reload, so the new contact
		// shows.
		shadowOf(content).receiveResult(add, shadowOf(insert).getResultCode(), null);
		waitUntil(() -> rows(contacts).contains("姓名：陈静"));

		// Editing goes through the contact book, a second path to the same form.
		TongXunLuActivity book = Robolectric.buildActivity(TongXunLuActivity.class).setup().get();
		ListView list = list(book, R.id.tongxunlu_listView);
		waitUntil(() -> list.getAdapter() != null);
		type(book, R.id.tongxunlu_inputText, "陈静");
		clickAndIdle(book, R.id.tongxunlu_search);
		waitRows(list, "姓名：陈静");
		operate(list, "姓名：陈静", "编辑");
		NewContactActivity edit = Robolectric.buildActivity(NewContactActivity.class, nextStarted(book)).setup().get();
		assertEquals("编辑联系人", text(edit, R.id.newcontact_title));
		type(edit, R.id.newcontact_phone, "021-50001119");
		clickAndIdle(edit, R.id.newcontact_save);
		confirm("你确定编辑该联系人吗？");
		confirm("编辑联系人信息成功");
		Map<String, String> edited = onlyRow("select * from a_contacts where Name='陈静'");
		assertEquals("021-50001119", edited.get("Tel"));
		assertEquals("技术部", edited.get("ContactDepartment"));
		// An equal Contact_ID shows the edit updated the contact in place.
		assertEquals(added.get("Contact_ID"), edited.get("Contact_ID"));

		operate(list, "姓名：陈静", "删除");
		confirm("你确定删除联系人吗？");
		confirm("删除成功");
		assertEquals(0, backend.rows("select * from a_contacts where Name='陈静'").size());
	}

	@Test
	public void contactDeleteIsRefusedWhileAChanceOrAnActionIsLinked() throws Exception {
		login("sales");
		TongXunLuActivity book = Robolectric.buildActivity(TongXunLuActivity.class).setup().get();
		ListView list = list(book, R.id.tongxunlu_listView);
		waitUntil(() -> rows(list).contains("姓名：张伟"));
		// Both seeded contacts are linked, so each delete attempt gets the refusal box.
		for (String linked : new String[] { "姓名：张伟", "姓名：李娜" }) {
			operate(list, linked, "删除");
			confirm("该联系人已关联其它信息，不可删除");
		}
		assertEquals(2, backend.rows("select * from a_contacts where Contact_ID in (?, ?)", ZHANGWEI, LINA).size());
		// A refusal leaves the book open.
		assertFalse(book.isFinishing());
	}
}
