/*
 * Drives the sales-chance and sales-action screens end to end against the backend that AppTest
 * starts, after logging in as the sales user. Each test opens a manager screen and waits for its
 * seeded rows. It then follows each intent that screen starts into content and form screens,
 * answers every message box in the order it appears, and reads a_chance or a_action through
 * backend.rows to check what was stored. After a form saves, the test hands the form's result code
 * back to the manager with receiveResult, and only then waits for the new row to appear for the
 * edit and delete steps. The list, row and click helpers are shared from CustomersTest.
 */
package com.qualezo;

import static com.qualezo.CustomersTest.HUADONG;
import static com.qualezo.CustomersTest.LINA;
import static com.qualezo.CustomersTest.ZHANGWEI;
import static com.qualezo.CustomersTest.clickAndIdle;
import static com.qualezo.CustomersTest.list;
import static com.qualezo.CustomersTest.operate;
import static com.qualezo.CustomersTest.rows;
import static com.qualezo.CustomersTest.waitRows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import com.qualezo.yidongxiaoshou.ActionContentActivity;
import com.qualezo.yidongxiaoshou.ActionManagerActivity;
import com.qualezo.yidongxiaoshou.ChanceContentActivity;
import com.qualezo.yidongxiaoshou.ChanceManagerActivity;
import com.qualezo.yidongxiaoshou.ContactListActivity;
import com.qualezo.yidongxiaoshou.NewActionActivity;
import com.qualezo.yidongxiaoshou.NewChanceActivity;

/** Sales chances and sales actions: list, search, view, add, edit, delete. */
public class ChancesTest extends AppTest {

	/** Taps a field that opens the contact picker and picks this contact there. */
	static void pickContact(Activity form, int field, String name) {
		// Idling after the click runs the work the click posted, including startActivity, so
		// nextStarted finds the picker's intent.
		clickAndIdle(form, field);
		Intent pick = nextStarted(form);
		// The picker is built from the very intent the form started, so it gets whatever extras
		// the form attached to the request.
		ContactListActivity contacts = Robolectric.buildActivity(ContactListActivity.class, pick).setup().get();
		ListView list = list(contacts, R.id.contactlist_listView);
		// Rows arrive from a worker thread, so this waits for the name first; indexOf on a
		// half-filled list would return -1.
		waitUntil(() -> rows(list).contains(name));
		// rows(list) holds only the first text line of each row, so name must match that line in
		// full, label prefix included.
		list.performItemClick(null, rows(list).indexOf(name), 0);
		// Delivers the picker's own result code and intent to the form's onActivityResult, as a
		// finished picker would; the caller then checks the customer field that this fills.
		shadowOf(form).receiveResult(pick, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
	}

	@Test
	public void chancesAreSearchedShownAddedEditedAndDeleted() throws Exception {
		// The later checks expect Operator_ID to be sales, which is why this user logs in before
		// any screen opens.
		login("sales");
		ChanceManagerActivity manager = Robolectric.buildActivity(ChanceManagerActivity.class).setup().get();
		ListView list = list(manager, R.id.chancemanager_listView);
		// Waiting for a seeded topic proves the first page has loaded before search text is typed
		// over it.
		waitUntil(() -> rows(list).contains("主题：生产线改造"));
		type(manager, R.id.chancemanager_inputText, "维护");
		clickAndIdle(manager, R.id.chancemanager_search);
		// waitRows compares the whole row list, so this also proves the search dropped every other
		// chance.
		waitRows(list, "主题：设备维护合同");
		// Position 0 is the one match, because the search left a single row.
		list.performItemClick(null, 0, 0);
		ChanceContentActivity content = Robolectric.buildActivity(ChanceContentActivity.class, nextStarted(manager))
				.setup().get();
		assertEquals("华东机械有限公司", text(content, R.id.chancecontent_customer));
		assertEquals("张伟", text(content, R.id.chancecontent_contactor_id));
		assertEquals("80000 元", text(content, R.id.chancecontent_est_amount));
		assertEquals("2014-06-01", text(content, R.id.chancecontent_chance_date));
		clickAndIdle(content, R.id.chancecontent_contact_detail);
		// The contact button passes the chance's contact on as Contact_ID, and ZHANGWEI is that
		// seeded contact's id.
		assertEquals(ZHANGWEI, nextStarted(content).getStringExtra("Contact_ID"));

		clickAndIdle(manager, R.id.chancemanager_insert);
		Intent add = nextStarted(manager);
		NewChanceActivity insert = Robolectric.buildActivity(NewChanceActivity.class, add).setup().get();
		type(insert, R.id.newchance_topic, "仓储系统");
		// Picking the contact also fills the customer field, checked next, so the chance gets
		// DONGFANG without a separate customer pick.
		pickContact(insert, R.id.newchance_contactor_id, "姓名：王强");
		assertEquals("东方物流", text(insert, R.id.newchance_customer));
		select(insert, R.id.newchance_chancestatus, "需求确认");
		select(insert, R.id.newchance_est_success, "低");
		type(insert, R.id.newchance_est_amount, "120000");
		clickAndIdle(insert, R.id.newchance_chance_date);
		// pickDate takes a 1-based month and subtracts one for DatePickerDialog, so 7 gives July
		// and the field reads 2014-07-01.
		pickDate(2014, 7, 1);
		assertEquals("2014-07-01", text(insert, R.id.newchance_chance_date));
		clickAndIdle(insert, R.id.newchance_save);
		// Two boxes come in turn, the question and then the outcome; confirm waits for each exact
		// text before pressing the positive button.
		confirm("你确定提交该商机吗？");
		confirm("新增成功");
		Map<String, String> added = onlyRow("select * from a_chance where Topic='仓储系统'");
		// The form shows the date with dashes, but the row keeps it as yyyyMMdd, so 2014-07-01 is
		// stored as 20140701.
		assertEquals("20140701", added.get("Chance_Date"));
		assertEquals(CustomersTest.DONGFANG, added.get("Cust_ID"));
		assertEquals("需求确认", added.get("ChanceStatus"));
		assertEquals("低", added.get("Est_Success"));
		assertEquals("sales", added.get("Operator_ID"));

		// Returns the form's result code to the manager as after a real finish; the wait below
		// shows that the new chance then appears in the list.
		shadowOf(manager).receiveResult(add, shadowOf(insert).getResultCode(), null);
		waitUntil(() -> rows(list).contains("主题：仓储系统"));
		operate(list, "主题：仓储系统", "编辑");
		NewChanceActivity edit = Robolectric.buildActivity(NewChanceActivity.class, nextStarted(manager)).setup().get();
		// The same form class serves editing, and its title shows which mode the intent opened.
		assertEquals("编辑商机", text(edit, R.id.newchance_title));
		type(edit, R.id.newchance_est_amount, "150000");
		clickAndIdle(edit, R.id.newchance_save);
		confirm("你确定更新该商机吗？");
		confirm("更新成功");
		Map<String, String> edited = onlyRow("select * from a_chance where Topic='仓储系统'");
		assertEquals("150000", edited.get("Est_Amount"));
		// Checking untouched fields shows the edit form loaded the stored status and date rather
		// than saving blanks over them.
		assertEquals("需求确认", edited.get("ChanceStatus"));
		assertEquals("20140701", edited.get("Chance_Date"));
		// An equal Chance_ID shows the edit updated the row in place; onlyRow would also fail on a
		// second row.
		assertEquals(added.get("Chance_ID"), edited.get("Chance_ID"));

		operate(list, "主题：仓储系统", "删除");
		confirm("你确定删除该商机吗？");
		confirm("删除成功");
		assertEquals(0, backend.rows("select * from a_chance where Topic='仓储系统'").size());
	}

	@Test
	public void chanceDeleteIsRefusedWhileQuoted() throws Exception {
		// A quote pointing at the seeded chance makes that chance referenced, which is the case
		// the delete has to refuse.
		backend.rows("insert into a_quote (Quote_ID, Chance_ID, Cust_ID, Status, Operator_ID, Corp_ID)"
				+ " values ('QT201401020900000001', 'CH201401020900000001', ?, '新建', 'sales', 'demo')", HUADONG);
		login("sales");
		ChanceManagerActivity manager = Robolectric.buildActivity(ChanceManagerActivity.class).setup().get();
		ListView list = list(manager, R.id.chancemanager_listView);
		waitUntil(() -> rows(list).contains("主题：生产线改造"));
		operate(list, "主题：生产线改造", "删除");
		// The refusal is expected as the first box, with no confirmation asked before it; a
		// question box would keep waitForMessage waiting until it times out.
		confirm("本条商机已被关联使用，不能删除");
		assertEquals(1, backend.rows("select * from a_chance where Chance_ID='CH201401020900000001'").size());
	}

	@Test
	public void actionsAreShownRecordedWithPlaceSearchedEditedAndDeleted() throws Exception {
		login("sales");
		ActionManagerActivity manager = Robolectric.buildActivity(ActionManagerActivity.class).setup().get();
		ListView list = list(manager, R.id.actionmanager_listView);
		waitUntil(() -> rows(list).contains("主题：上门拜访"));
		// The position is looked up by text, because the test does not depend on the order of the
		// list.
		list.performItemClick(null, rows(list).indexOf("主题：上门拜访"), 0);
		ActionContentActivity content = Robolectric.buildActivity(ActionContentActivity.class, nextStarted(manager))
				.setup().get();
		assertEquals("李娜", text(content, R.id.actioncontent_contactor_id));
		assertEquals("2014-05-12 09:00:00", text(content, R.id.actioncontent_starttime));
		assertEquals("121.5447,31.2226", text(content, R.id.actioncontent_location));
		clickAndIdle(content, R.id.actioncontent_contactdetail);
		assertEquals(LINA, nextStarted(content).getStringExtra("Contact_ID"));

		clickAndIdle(manager, R.id.actionmanager_insert);
		Intent add = nextStarted(manager);
		NewActionActivity insert = Robolectric.buildActivity(NewActionActivity.class, add).setup().get();
		type(insert, R.id.newaction_topic, "电话回访");
		select(insert, R.id.newaction_acttype, "电话");
		pickContact(insert, R.id.newaction_contactor_id, "姓名：张伟");
		assertEquals("华东机械有限公司", text(insert, R.id.newaction_custid));
		clickAndIdle(insert, R.id.newaction_starttime);
		pickDate(2014, 5, 20);
		// Once the date is set, the screen opens a time picker, so the latest dialog is now a
		// TimePickerDialog; 9 and 30 give 09:30:00.
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(9, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2014-05-20 09:30:00", text(insert, R.id.newaction_starttime));
		// The place button fills both the coordinate field and the site field, checked next.
		clickAndIdle(insert, R.id.newaction_location_cj);
		assertEquals("121.4737,31.2304", text(insert, R.id.newaction_location));
		assertEquals("上海市黄浦区", text(insert, R.id.newaction_site));
		clickAndIdle(insert, R.id.newaction_save);
		confirm("你确定提交该活动吗？");
		confirm("提交成功");
		Map<String, String> added = onlyRow("select * from a_action where Topic='电话回访'");
		assertEquals("电话", added.get("ActType"));
		assertEquals(ZHANGWEI, added.get("Contactor_ID"));
		assertEquals(HUADONG, added.get("Cust_ID"));
		// The start time is stored as yyyyMMddHHmmss, so 2014-05-20 09:30:00 becomes
		// 20140520093000.
		assertEquals("20140520093000", added.get("StarTime"));
		assertEquals("121.4737,31.2304", added.get("Location"));
		assertEquals("sales", added.get("User_ID"));

		shadowOf(manager).receiveResult(add, shadowOf(insert).getResultCode(), null);
		waitUntil(() -> rows(list).contains("主题：电话回访"));
		// The keyword appears only in the site that the place button filled, not in the topic, so
		// the action search matches on the site.
		type(manager, R.id.actionmanager_inputText, "黄浦");
		clickAndIdle(manager, R.id.actionmanager_search);
		waitRows(list, "主题：电话回访");
		operate(list, "主题：电话回访", "编辑");
		NewActionActivity edit = Robolectric.buildActivity(NewActionActivity.class, nextStarted(manager)).setup().get();
		assertEquals("编辑联络", text(edit, R.id.newaction_title));
		type(edit, R.id.newaction_result, "已确认需求");
		clickAndIdle(edit, R.id.newaction_save);
		confirm("你确定编辑该活动吗？");
		confirm("更新成功");
		Map<String, String> edited = onlyRow("select * from a_action where Topic='电话回访'");
		assertEquals("已确认需求", edited.get("Result"));
		assertEquals("电话", edited.get("ActType"));
		assertEquals("20140520093000", edited.get("StarTime"));
		// An equal Action_ID shows the edit changed the existing row instead of adding one.
		assertEquals(added.get("Action_ID"), edited.get("Action_ID"));

		operate(list, "主题：电话回访", "删除");
		confirm("你确定删除该联络吗？");
		confirm("删除成功");
		assertEquals(0, backend.rows("select * from a_action where Topic='电话回访'").size());
	}
}
