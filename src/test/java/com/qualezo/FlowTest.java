/*
 * Drives the workflow screens under Robolectric and checks each step both on screen and in the
 * backend rows that backend.rows queries. Each test logs in as one user and builds the first
 * screen. It then follows the intents each screen starts by building the target activity itself,
 * and hands picker results back by hand. Spinner choices, to-do lookups and list row searches all
 * wait for asynchronous loading before acting, because the screens fill their views from server
 * calls. The backend state is shared across tests, so the one test that changes a corp setting
 * restores it in a finally block.
 */
package com.qualezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.qualezo.flow.ChooseUserIDActivity;
import com.qualezo.flow.DispatchDetailActivity;
import com.qualezo.flow.DispatchEditActivity;
import com.qualezo.flow.ExecFlowActivity;
import com.qualezo.flow.FlowActionDetailActivity;
import com.qualezo.flow.ReceiptDetailActivity;
import com.qualezo.flow.ReceiptEditActivity;
import com.qualezo.flow.StartFlowActivity;
import com.qualezo.shujucaiji.FileExplorerActivity;
import com.qualezo.tool.FileUtil;
import com.qualezo.yidongbangong.DispatchListActivity;
import com.qualezo.yidongbangong.ReceiptListActivity;
import com.qualezo.yidongbangong.StartFlowListActivity;
import com.qualezo.yidongbangong.TodoFlowListActivity;

/** Workflow: start a flow, hand its steps on, see the flows started; dispatch and receipt documents. */
public class FlowTest extends AppTest {

	/**
	 * Writes a file of the given size, filled by the shared content helper, into external storage
	 * where the file picker can list it; an existing file of that name is overwritten.
	 */
	private static File file(String name, int size) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), name);
		Files.write(f.toPath(), content(size));
		return f;
	}

	/**
	 * Checks that the intent targets the expected screen before starting it, so a navigation to
	 * the wrong activity fails on the class name instead of later on a missing view.
	 */
	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return start(screen, intent);
	}

	/** Chooses entry `position` of a spinner once it is laid out with `count` entries, and lets the choice take effect. */
	private static void choose(Activity activity, int id, int count, int position) {
		Spinner spinner = (Spinner) activity.findViewById(id);
		// The entries arrive asynchronously, so selecting before the count reaches `count` and the
		// layout settles could hit the wrong entry; a spinner that never shows `count` entries
		// keeps this wait from finishing.
		waitUntil(() -> spinner.getCount() == count && !spinner.isLayoutRequested());
		selectOnce(spinner, position);
		// Waits for the layout that the selection triggers to settle, so the caller's next step
		// reads the views the choice updated.
		waitUntil(() -> !spinner.isLayoutRequested());
	}

	/** Adds an attachment through the file picker that the button opens. */
	private static void attach(Activity form, int button, File file) {
		click(form, button);
		// Clicking the button only records the started intent; the picker is built from that
		// intent here.
		Intent pick = shadowOf(form).getNextStartedActivity();
		FileExplorerActivity explorer = open(FileExplorerActivity.class, pick);
		pickFile(explorer, file);
		// Robolectric does not deliver results between activities it builds separately, so the
		// picker's result code and data are passed back to the form by hand, together with the
		// original request intent.
		shadowOf(form).receiveResult(pick, shadowOf(explorer).getResultCode(), shadowOf(explorer).getResultIntent());
	}

	/** The pending step of the logged-in user, opened from the to-do list. */
	private static <T extends Activity> T todo(Class<T> screen) {
		// Builds a fresh to-do list for whoever is logged in now; exactly one pending row is
		// expected, so a leftover step from another flow keeps the wait from ending.
		TodoFlowListActivity list = Robolectric.buildActivity(TodoFlowListActivity.class).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.listmanage_listView);
		waitUntil(() -> rows.getAdapter().getCount() == 1);
		clickRow(rows, 0);
		return open(screen, shadowOf(list).getNextStartedActivity());
	}

	/** Waits for the list row whose text view shows the text and returns its position. */
	private static int row(ListView list, int textId, String text) {
		// A one-element array lets the lambda record the position; when several rows match, the
		// loop leaves the last one.
		int[] found = { -1 };
		waitUntil(() -> {
			// Each pass binds new row views from the adapter rather than reading on-screen
			// children, so rows outside the visible area are searched too.
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				if (text.equals(text(list.getAdapter().getView(i, null, list), textId)))
					found[0] = i;
			return found[0] >= 0;
		});
		return found[0];
	}

	private static Map<String, String> flow() throws Exception {
		// The highest id is the most recently created flow, the one the test has just started;
		// each call queries again, so later asserts see the current status.
		return backend.rows("select * from v_flow order by id desc").get(0);
	}

	@Test
	public void dispatchStartedBySalesIsApprovedByTheManager() throws Exception {
		login("sales");
		StartFlowActivity start = Robolectric.buildActivity(StartFlowActivity.class).setup().get();
		// Position 1 of the three flow types is the dispatch flow, as the step row checked below
		// shows.
		choose(start, R.id.startflow_flowtype, 3, 1);
		TableLayout steps = (TableLayout) start.findViewById(R.id.startflow_flowstep_contentlayout);
		// Two step rows, the second naming the manager's review node, confirm that the dispatch
		// flow's steps loaded before the flow is started.
		waitUntil(() -> steps.getChildCount() == 2);
		assertEquals("2、发文审核(经理)", text(steps.getChildAt(1), R.id.startflow_flowstep_nodeAndrole));
		click(start, R.id.startflow_start);
		// Accepting this dialog is what opens the dispatch edit form that is followed next.
		confirm("流程已发起,确定即进入编辑界面");

		DispatchEditActivity edit = follow(start, DispatchEditActivity.class);
		waitUntil(() -> "sales".equals(text(edit, R.id.dispatchedit_author)));
		type(edit, R.id.dispatchedit_topic, "年度预算");
		type(edit, R.id.dispatchedit_signDate, "2024-05-06");
		type(edit, R.id.dispatchedit_toUnit, "财务部");
		type(edit, R.id.dispatchedit_copy, "3");
		File doc = file("budget.doc", 204800 + 700);
		attach(edit, R.id.dispatchedit_attachAdd, doc);
		click(edit, R.id.dispatchedit_flow);

		ExecFlowActivity exec = follow(edit, ExecFlowActivity.class);
		// Action 1 of 2 and the second of two candidate users; the log asserted at the end records
		// this action as 提交审核 with the note typed here.
		choose(exec, R.id.execflow_action, 2, 1);
		choose(exec, R.id.execflow_userId_sp, 2, 1);
		type(exec, R.id.execflow_note, "请审核");
		click(exec, R.id.execflow_exec);
		waitForMessage("流程已启动");
		Map<String, String> dispatch = backend.rows("select * from a_dispatch where topic='年度预算'").get(0);
		// The stored dispatch must be the document the new flow points to, and the server copy of
		// its attachment under the demo corp must match the local file byte for byte.
		assertEquals(dispatch.get("id"), flow().get("documentId"));
		assertEquals("待审核", flow().get("statusName"));
		String link = backend.rows("select serverFileName from a_dispatchAttach where dispatchId=?", dispatch.get("id"))
				.get(0).get("serverFileName");
		assertArrayEquals(Files.readAllBytes(doc.toPath()), Files.readAllBytes(backend.files("demo").resolve(link)));

		// Switching user makes the manager's to-do list show the review step that the sales user
		// just handed on.
		login("manager");
		DispatchDetailActivity detail = todo(DispatchDetailActivity.class);
		waitUntil(() -> "年度预算".equals(text(detail, R.id.dispatch_detail_topic)));
		click(detail, R.id.dispatch_detail_flow);
		exec = follow(detail, ExecFlowActivity.class);
		// The manager is offered three actions; position 1 is recorded as 批准 in the log below, and
		// the flow then ends as 完成.
		choose(exec, R.id.execflow_action, 3, 1);
		// Only one candidate user is offered at this step, so entry 0 is the only choice.
		choose(exec, R.id.execflow_userId_sp, 1, 0);
		click(exec, R.id.execflow_exec);
		waitForMessage("流程已执行");
		// No progress dialog may still be showing once the success message has appeared.
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		assertEquals("完成", flow().get("status"));
		assertEquals("已批准", flow().get("statusName"));
		// Ordering by id lists the actions in the order they ran; the manager typed no note, so
		// that entry's note is empty.
		List<Map<String, String>> log = backend.rows("select User_ID, actionName, note from v_flowaction where flowId=?"
				+ " order by id", flow().get("id"));
		assertEquals(List.of(Map.of("User_ID", "sales", "actionName", "提交审核", "note", "请审核"),
				Map.of("User_ID", "manager", "actionName", "批准", "note", "")), log);
	}

	@Test
	public void receiptSentToTheCountersignManagerIsSentBack() throws Exception {
		login("sales");
		StartFlowActivity start = Robolectric.buildActivity(StartFlowActivity.class).setup().get();
		// Position 2 of the three flow types is the receipt flow, which opens the receipt edit
		// form.
		choose(start, R.id.startflow_flowtype, 3, 2);
		click(start, R.id.startflow_start);
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		ReceiptEditActivity edit = follow(start, ReceiptEditActivity.class);
		waitUntil(() -> "sales".equals(text(edit, R.id.receipt_edit_receiptor)));
		// Pressing the flow button before a topic is entered must be refused with the
		// fill-in-topic message.
		click(edit, R.id.receipt_edit_flow);
		waitForMessage("请填写主题");
		type(edit, R.id.receipt_edit_topic, "会议通知");
		type(edit, R.id.receipt_edit_fromUnit, "总公司");
		type(edit, R.id.receipt_edit_receiptDate, "2024-05-07");
		type(edit, R.id.receipt_edit_fileType, "通知");
		// Save only raises a confirmation; the negative button declines it, and the test goes on
		// with the flow button instead.
		click(edit, R.id.receipt_edit_save);
		waitForMessage("您确定要保存收文信息吗？");
		pressDialog(DialogInterface.BUTTON_NEGATIVE);
		click(edit, R.id.receipt_edit_flow);

		ExecFlowActivity exec = follow(edit, ExecFlowActivity.class);
		choose(exec, R.id.execflow_action, 2, 1);
		// The user text view appears only for this action, and it opens a user chooser rather than
		// offering a spinner.
		waitUntil(() -> exec.findViewById(R.id.execflow_userId_tv).isShown());
		click(exec, R.id.execflow_userId_tv);
		Intent pick = nextStarted(exec);
		ChooseUserIDActivity chooser = open(ChooseUserIDActivity.class, pick);
		((CheckBox) chooser.findViewById(2000000)).setChecked(true);
		click(chooser, R.id.flow_choosejoint_nodeuser_sure);
		shadowOf(exec).receiveResult(pick, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		assertEquals("manager", text(exec, R.id.execflow_userId_tv));
		click(exec, R.id.execflow_exec);
		waitForMessage("流程已执行");
		// After the hand-over, the receipt's status name is 待批阅.
		assertEquals("待批阅", flow().get("statusName"));

		login("manager");
		ReceiptDetailActivity detail = todo(ReceiptDetailActivity.class);
		waitUntil(() -> "会议通知".equals(text(detail, R.id.receipt_detail_topic)));
		click(detail, R.id.receipt_detail_flow);
		ExecFlowActivity review = follow(detail, ExecFlowActivity.class);
		// Position 2 of the three actions sends the receipt back: the status name returns to 登记
		// and the flow stays 未完成.
		choose(review, R.id.execflow_action, 3, 2);
		choose(review, R.id.execflow_userId_sp, 2, 1);
		type(review, R.id.execflow_note, "请补充来文字号");
		click(review, R.id.execflow_exec);
		waitForMessage("流程已启动");
		assertEquals("登记", flow().get("statusName"));
		assertEquals("未完成", flow().get("status"));

		login("sales");
		// Back as the sales user, the returned step opens the receipt edit form again, filled with
		// the stored topic.
		ReceiptEditActivity again = todo(ReceiptEditActivity.class);
		waitUntil(() -> "会议通知".equals(text(again, R.id.receipt_edit_topic)));
	}

	@Test
	public void startedFlowsShowTheirLogAndOnlyAnUnstartedOneIsDeleted() throws Exception {
		login("manager");
		// Flows store the starter's id column, not the login name, so the id is looked up first.
		String manager = backend.rows("select id from a_user where User_ID='manager'").get(0).get("id");
		String insert = "insert into a_flow (flowNo, status, flowTypeId, startUserId, Corp_ID, flowStatusId) values (?, ?, '1', ?, 'demo', ?)";
		// LC01 and LC02 are unfinished and LC03 is finished; LC01 gets a logged action below and
		// LC02 only a node, which makes LC01 count as started and LC02 as not.
		backend.rows(insert, "LC01", "未完成", manager, "2");
		backend.rows(insert, "LC02", "未完成", manager, "1");
		backend.rows(insert, "LC03", "完成", manager, "3");
		String started = backend.rows("select id from a_flow where flowNo='LC01'").get(0).get("id");
		String unstarted = backend.rows("select id from a_flow where flowNo='LC02'").get(0).get("id");
		backend.rows("insert into a_flowaction (flowId, userId, actionTypeId, actionTime, note) values (?, ?, '1', '20240506093000', '请审核')",
				started, manager);
		backend.rows("insert into a_node (flowId, nodeTypeId, userId, finish, status) values (?, '1', ?, '未完成', '1')", unstarted,
				manager);

		StartFlowListActivity list = Robolectric.buildActivity(StartFlowListActivity.class).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.listmanage_listView);
		// The default tab lists the two unfinished flows, the other tab the one finished flow, and
		// switching back restores two rows.
		waitUntil(() -> rows.getAdapter().getCount() == 2);
		click(list, R.id.listmanage_do);
		waitUntil(() -> rows.getAdapter().getCount() == 1);
		click(list, R.id.listmanage_undo);
		waitUntil(() -> rows.getAdapter().getCount() == 2);
		// Row 0 is LC01, the flow with one logged action, as the log screen's count shows.
		clickRow(rows, 0);
		FlowActionDetailActivity log = open(FlowActionDetailActivity.class, shadowOf(list).getNextStartedActivity());
		waitUntil(() -> "活动记录：1条".equals(text(log, R.id.flowaction_actionNum)));
		assertEquals("提交审核", text(log, R.id.layout_fa_actionType));

		// The long-click listener is called directly with no view; item 0 of the menu it opens is
		// the delete choice used on both rows.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		// LC01 has an action, so its deletion is refused with the already-started message.
		waitForMessage("流程已经启动，无法删除");
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 1, 1);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		// LC02 has no action: after confirming, the flow row and its nodes are removed.
		confirm("流程执行数据将被删除，是否继续？");
		waitForMessage("删除成功");
		// LC01 and LC03 remain, ordered by id as they were inserted.
		assertEquals(List.of("LC01", "LC03"), backend.rows("select flowNo from a_flow where startUserId=? order by id", manager).stream()
				.map(r -> r.get("flowNo")).toList());
		assertTrue(backend.rows("select * from v_node where flowId=?", unstarted).isEmpty());
	}

	@Test
	public void dispatchAndReceiptDocumentsWithTheirAttachments() throws Exception {
		login("manager");
		DispatchListActivity dispatches = Robolectric.buildActivity(DispatchListActivity.class).setup().get();
		click(dispatches, R.id.listmanage_insert);
		// The intent is kept so the form's result can be handed back to the list with it later.
		Intent create = shadowOf(dispatches).getNextStartedActivity();
		DispatchEditActivity dispatch = open(DispatchEditActivity.class, create);
		type(dispatch, R.id.dispatchedit_topic, "放假通知");
		type(dispatch, R.id.dispatchedit_signDate, "2024-05-08");
		type(dispatch, R.id.dispatchedit_toUnit, "各部门");
		type(dispatch, R.id.dispatchedit_copy, "5");
		File plan = file("holiday.doc", 2 * 204800 + 10);
		attach(dispatch, R.id.dispatchedit_attachAdd, plan);
		click(dispatch, R.id.dispatchedit_save);
		confirm("您确定要提交发文信息吗？");
		// Two dialogs follow each other: the submit confirmation, then the success notice.
		confirm("提交发文信息成功");
		// The form's result code is passed back to the list with no data.
		shadowOf(dispatches).receiveResult(create, shadowOf(dispatch).getResultCode(), null);
		ListView rows = (ListView) dispatches.findViewById(R.id.listmanage_listView);
		// The row is found by its topic text rather than by position, since the shared backend may
		// already hold other dispatches.
		clickRow(rows, row(rows, R.id.listview_content_t3, "主题：放假通知"));
		DispatchDetailActivity detail = open(DispatchDetailActivity.class, shadowOf(dispatches).getNextStartedActivity());
		// The attachment button is added once the detail has loaded, so the wait for its view id
		// comes before any click on it.
		waitUntil(() -> detail.findViewById(30000) != null);
		assertEquals("放假通知", text(detail, R.id.dispatch_detail_topic));
		Button get = (Button) detail.findViewById(30000);
		get.performClick();
		// The button text turns to 查看 once the download has finished; FileUtil then locates the
		// local copy from the file name and server link.
		waitUntil(() -> get.getText().toString().equals("查看"));
		String link = backend.rows("select serverFileName from a_dispatchAttach where fileName='holiday.doc'").get(0)
				.get("serverFileName");
		assertArrayEquals(Files.readAllBytes(plan.toPath()),
				Files.readAllBytes(new File(FileUtil.getFilePath(detail, "holiday.doc", link)).toPath()));

		ReceiptListActivity receipts = Robolectric.buildActivity(ReceiptListActivity.class).setup().get();
		click(receipts, R.id.listmanage_insert);
		create = shadowOf(receipts).getNextStartedActivity();
		ReceiptEditActivity receipt = open(ReceiptEditActivity.class, create);
		type(receipt, R.id.receipt_edit_topic, "来函");
		type(receipt, R.id.receipt_edit_fromUnit, "税务局");
		type(receipt, R.id.receipt_edit_receiptDate, "2024-05-09");
		type(receipt, R.id.receipt_edit_fileType, "函件");
		File letter = file("letter.pdf", 2 * 204800 + 20);
		attach(receipt, R.id.receipt_edit_attachAdd, letter);
		click(receipt, R.id.receipt_edit_save);
		confirm("您确定要保存收文信息吗？");
		confirm("保存发文信息成功");
		shadowOf(receipts).receiveResult(create, shadowOf(receipt).getResultCode(), null);
		ListView received = (ListView) receipts.findViewById(R.id.listmanage_listView);
		// The receipt list is expected to hold exactly one row here.
		waitUntil(() -> received.getAdapter().getCount() == 1);
		// Item 0 of the long-click menu opens the stored receipt in its edit form, together with
		// its attachment.
		received.getOnItemLongClickListener().onItemLongClick(received, null, 0, 0);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		ReceiptEditActivity edit = follow(receipts, ReceiptEditActivity.class);
		waitUntil(() -> edit.findViewById(300000) != null);
		Button fetch = (Button) edit.findViewById(300000);
		fetch.performClick();
		// The latest dialog right after the click is taken to be the download's progress dialog.
		Dialog progress = ShadowDialog.getLatestDialog();
		// While the button still reads 下载中, the progress dialog must be showing; the wait ends
		// when the text becomes 查看.
		waitUntil(() -> {
			assertTrue(progress.isShowing() || !fetch.getText().toString().equals("下载中"));
			return fetch.getText().toString().equals("查看");
		});
		link = backend.rows("select serverFileName from a_receiptAttach where fileName='letter.pdf'").get(0).get("serverFileName");
		assertArrayEquals(Files.readAllBytes(letter.toPath()),
				Files.readAllBytes(new File(FileUtil.getFilePath(edit, "letter.pdf", link)).toPath()));
	}

	@Test
	public void receiptAttachmentLargerThanTheFreeSpaceIsRefused() throws Exception {
		login("sales");
		// Shrinks the demo corp's DiskSpace; the finally block sets it back to 100 because other
		// tests upload attachments into the same corp.
		backend.rows("update a_corp set DiskSpace='0.1' where Corp_ID='demo'");
		try {
			// The form is opened directly with requestCode 2 instead of through the receipt list.
			ReceiptEditActivity edit = open(ReceiptEditActivity.class, new Intent(RuntimeEnvironment.getApplication(),
					ReceiptEditActivity.class).putExtra("requestCode", 2));
			type(edit, R.id.receipt_edit_topic, "来函");
			type(edit, R.id.receipt_edit_fromUnit, "税务局");
			type(edit, R.id.receipt_edit_receiptDate, "2024-05-09");
			type(edit, R.id.receipt_edit_fileType, "函件");
			attach(edit, R.id.receipt_edit_attachAdd, file("big.pdf", 450000));
			click(edit, R.id.receipt_edit_save);
			// 450000 bytes divided by 1024 twice is about 0.429, the figure the refusal message
			// starts with.
			waitUntil(() -> dialogMessage().startsWith("附件共占空间0.429"));
		} finally {
			backend.rows("update a_corp set DiskSpace='100' where Corp_ID='demo'");
		}
	}
}
