/*
 * Drives the office screens of the app through Robolectric. Each test logs in as the manager or
 * the sales user, then fills in forms, taps rows and answers dialogs, and checks the rows the
 * server stores in the task, plan, work log, apply and notice tables. The four insert templates
 * seed rows before a screen opens. The helpers chain these steps: tile opens a screen from the
 * main menu, operate and pick drive long-press menus, pickTime fills date and time pickers,
 * returnTo hands an activity result back so a list reloads, and waitRows polls for writes that
 * happen after the message boxes close.
 */
package com.qualezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import com.qualezo.activity.MainActivity;
import com.qualezo.model.MainPageItem;
import com.qualezo.yidongbangong.ApplyContentActivity;
import com.qualezo.yidongbangong.ApplyManagerActivity;
import com.qualezo.yidongbangong.ApprovalApplyActivity;
import com.qualezo.yidongbangong.EditApprovalActivity;
import com.qualezo.yidongbangong.NewApplyActivity;
import com.qualezo.yidongbangong.NewPlanActivity;
import com.qualezo.yidongbangong.NewWorkLogActivity;
import com.qualezo.yidongbangong.NewTaskActivity;
import com.qualezo.yidongbangong.PlanContentActivity;
import com.qualezo.yidongbangong.PlanManagerActivity;
import com.qualezo.yidongbangong.ReviewTaskActivity;
import com.qualezo.yidongbangong.TaskContentActivity;
import com.qualezo.yidongbangong.TaskResultActivity;
import com.qualezo.yidongbangong.UndoTaskActivity;
import com.qualezo.yidongbangong.WorkLogContentActivity;
import com.qualezo.yidongbangong.WorkLogManagerActivity;
import com.qualezo.yidongbangong.XiaShuWorkLogActivity;

/** Office: tasks, plans, work logs, applications and approvals. */
public class OfficeTest extends AppTest {

	/**
	 * Seeds a task released by manager to sales. The three placeholders are Topic, TaskStatus and
	 * Result, in that order.
	 */
	private static final String TASK = "INSERT INTO a_task (ReleaseUserID, PerformUserID, Topic, TaskContent, TaskStatus, Result,"
			+ " StartTime, EndTime, ReleaseTime, FinishTime, CreateTime, Corp_ID) VALUES ('manager', 'sales', ?, '内容', ?, ?,"
			+ " '20240301090000', '20240302090000', '20240301080000', '', '20240301080000', 'demo')";

	/**
	 * Seeds a weekly plan owned by manager with no reviewer and no alarm. The placeholders are
	 * PlanID, Topic and PlanStatus.
	 */
	private static final String PLAN = "INSERT INTO a_plan (PlanID, Topic, PlanType, PlanContent, PlanStatus, Plan_UserID, Record,"
			+ " StartTime, EndTime, PlanReviewUserID, AlarmTime, CreateTime, Corp_ID) VALUES (?, ?, '周计划', '内容', ?, 'manager', '',"
			+ " '20240304090000', '20240308180000', '', '', '20240301080000', 'demo')";

	/**
	 * Seeds a work log by sales, supervised by manager. The placeholders are LogID, Topic,
	 * LogStatus and LogDate, the date as yyyyMMdd, such as 20240305.
	 */
	private static final String LOG = "INSERT INTO a_workLog (LogID, LogUserID, Topic, Content, LogStatus, LogDate, SubmitTime,"
			+ " Superviser, CreateTime, UpdaterID, Corp_ID) VALUES (?, 'sales', ?, '内容', ?, ?, '20240301180000', 'manager',"
			+ " '20240301180000', 'sales', 'demo')";

	/**
	 * Seeds a business trip application from sales to approver manager. The placeholders are
	 * ApplyID, Topic and the ApplyStarus column, spelled as the table has it.
	 */
	private static final String APPLY = "INSERT INTO a_apply (ApplyID, Topic, ApplyType, ApplyContent, ApplyStarus, Apply_UserID,"
			+ " Approve_UserID, StartTime, EndTime, ApplyTime, CreateTime, Corp_ID) VALUES (?, ?, '出差', '内容', ?, 'sales', 'manager',"
			+ " '20240401090000', '20240403180000', '20240325100000', '20240325100000', 'demo')";

	/** Logs in and opens a screen from its tile on the office tab of the main menu. */
	private static <T extends Activity> T tile(String user, String title, Class<T> screen) {
		// Every tile lookup starts from a fresh login, so a test can switch users by calling tile
		// again, as the rejection test does.
		MainActivity main = login(user);
		// The grid is read by this id even though the office tab is chosen only afterwards.
		GridView office = (GridView) main.findViewById(R.id.gridView_customer_visit);
		// The grid fills after login. Scanning it before it has items would match no title and
		// click nothing.
		waitUntil(() -> office.getCount() > 0);
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTab(1);
		// Matches on the item's display name, not its position. Every item with that name gets a
		// click.
		for (int i = 0; i < office.getCount(); i++)
			if (((MainPageItem) office.getItemAtPosition(i)).getName().equals(title))
				office.performItemClick(null, i, 0);
		// The click itself starts the next screen, which is returned here with the requested type.
		return follow(main, screen);
	}

	/** Hands the result to the screen that started the next one and waits until its reload is shown. */
	private static void returnTo(Activity screen, Intent started, int result) {
		// Delivers the result code to the screen's onActivityResult with no data intent. The tests
		// pass different codes (0, 2, 3, 6) to match what each list screen expects after its child
		// screen closes.
		shadowOf(screen).receiveResult(started, result, null);
		loaded();
	}

	/** Picks an entry of the choice box that is showing. */
	private static void pick(String item) {
		// Both checks are needed: a plain message box is also an AlertDialog, but only a choice
		// box has a list view.
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
		// Rereads the latest dialog once the wait ends, so it gets the choice box the wait found.
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Matches by the entry's toString. If no entry has that text, nothing is clicked and the
		// dialog stays open.
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (menu.getAdapter().getItem(i).toString().equals(item))
				menu.performItemClick(null, i, 0);
		// Idling the main looper runs the click handler and anything it posts before the test goes
		// on.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Long-presses the row and picks an operation from the menu it opens. */
	private static void operate(Activity screen, int list, String text, String operation) {
		// Calls the long-click listener directly, with a null row view, at the position row gives
		// for the text. This skips touch handling.
		ListView view = (ListView) screen.findViewById(list);
		// The id argument is always 0, so the app's menu has to rely on the position.
		view.getOnItemLongClickListener().onItemLongClick(view, null, row(screen, list, text), 0);
		pick(operation);
	}

	/** Taps a time field and sets the date and time pickers it opens. */
	private static void pickTime(Activity screen, int field, int year, int month, int day, int hour) {
		// The date is set first because the time picker only shows up after the date picker
		// closes.
		pickDate(screen, field, year, month, day);
		// Minutes are always set to 0. For example, 2024, 3, 5, 18 ends up stored as
		// 20240305180000 in the first test.
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(hour, 0);
		((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles so the time handler writes the field text before the next step reads or saves it.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Waits until the server has n rows for the query (the app stores them after the message boxes). */
	private static void waitRows(int n, String sql) {
		// The check runs again on each poll, so a count that passes through n and then moves past
		// it can be missed.
		waitUntil(() -> {
			// The SQLException becomes an AssertionError, so the lambda throws no checked
			// exception and a database failure fails the test instead of being polled again.
			try {
				return backend.rows(sql).size() == n;
			} catch (java.sql.SQLException e) {
				throw new AssertionError(e);
			}
		});
	}

	/**
	 * The start time is typed and the end time is picked, so both input paths have to give the
	 * same yyyyMMddHHmmss format.
	 */
	@Test
	public void newTaskGoesToTheSubordinateWithANotice() throws Exception {
		Activity task = tile("manager", "任务下达", NewTaskActivity.class);
		type(task, R.id.newtask_topic, "季度盘点");
		type(task, R.id.newtask_starttime, "2024-03-01 09:00:00");
		pickTime(task, R.id.newtask_endtime, 2024, 3, 5, 18);
		type(task, R.id.newtask_taskcontent, "盘点仓库");
		// The performer is picked by display name; the stored PerformUserID is expected to be
		// sales.
		select(task, R.id.newtask_performuserid, "销售员");
		task.findViewById(R.id.newtask_save).performClick();
		confirm("你确定下达该任务吗？");
		confirm("下达任务成功");
		Map<String, String> t = onlyRow("select * from a_task where Topic='季度盘点'");
		assertEquals("下达|manager|sales|20240301090000|20240305180000", String.join("|", t.get("TaskStatus"),
				t.get("ReleaseUserID"), t.get("PerformUserID"), t.get("StartTime"), t.get("EndTime")));
		// Along with the task, releasing it should create exactly one notice whose content names
		// the topic, addressed to sales alone.
		Map<String, String> n = onlyRow("select * from a_notice where Content like '%季度盘点%'");
		assertEquals("任务通知|个别|sales|发布", String.join("|", n.get("Topic"), n.get("ReadLevel"), n.get("AcceptUserIDS"),
				n.get("NoticeStatus")));
	}

	/**
	 * Only content is filled in, so the topic check has to run before anything is saved; the count
	 * of zero confirms nothing was written.
	 */
	@Test
	public void newTaskWithoutATopicIsRefused() throws Exception {
		Activity task = tile("manager", "任务下达", NewTaskActivity.class);
		type(task, R.id.newtask_taskcontent, "无主题的任务");
		task.findViewById(R.id.newtask_save).performClick();
		assertEquals("请填写任务主题", dialogMessage());
		assertEquals(0, backend.rows("select * from a_task where TaskContent='无主题的任务'").size());
	}

	/**
	 * The task is seeded as released with an empty result, which is what the performer's pending
	 * list shows.
	 */
	@Test
	public void performerReportsProgressThenSubmitsTheTask() throws Exception {
		backend.rows(TASK, "周报汇总", "下达", "");
		Activity undo = tile("sales", "待办任务", UndoTaskActivity.class);
		click(undo, R.id.undotask_listView, "周报汇总");
		Activity content = follow(undo, TaskContentActivity.class);
		assertEquals("周报汇总", text(content, R.id.taskcontent_topic));
		// The report screen is started by hand from the captured intent rather than through
		// follow, so the list screen stays in place and gets the result later.
		operate(undo, R.id.undotask_listView, "周报汇总", "填报");
		Intent report = nextStarted(undo);
		Activity result = start(TaskResultActivity.class, report);
		select(result, R.id.taskresult_taskstatus, "未完成");
		type(result, R.id.taskresult_result, "已完成一半");
		result.findViewById(R.id.taskresult_save).performClick();
		confirm("你确定提交跟踪结果吗？");
		confirm("提交结果成功。");
		// A successful report closes the result screen.
		assertTrue(result.isFinishing());
		Map<String, String> t = onlyRow("select * from a_task where Topic='周报汇总'");
		assertEquals("未完成|已完成一半", t.get("TaskStatus") + "|" + t.get("Result"));
		// The progress notice goes back to the releaser, manager.
		assertEquals("manager", onlyRow("select * from a_notice where Content like '%周报汇总%结果跟踪%'").get("AcceptUserIDS"));
		// Result code 6 makes the pending list reload, so the second long-press finds the row
		// again.
		returnTo(undo, report, 6);
		operate(undo, R.id.undotask_listView, "周报汇总", "提交");
		confirm("确定要提交该任务吗？");
		confirm("提交成功");
		// Submitting moves the task to 完成, which is the status the review test seeds for tasks
		// awaiting review.
		assertEquals("完成", onlyRow("select TaskStatus from a_task where Topic='周报汇总'").get("TaskStatus"));
	}

	/**
	 * Opens the review result screen by tapping the row, records a verdict and comment, then
	 * accepts both dialogs. Both the confirm and success texts are fixed here, so any wording
	 * change in the app breaks every caller.
	 */
	private static void review(Activity list, String topic, String verdict, String comment) {
		click(list, R.id.reviewtask_listView, topic);
		Activity result = follow(list, TaskResultActivity.class);
		select(result, R.id.taskresult_taskstatus, verdict);
		type(result, R.id.taskresult_result, comment);
		result.findViewById(R.id.taskresult_save).performClick();
		confirm("你确定提交审核结果吗？");
		confirm("提交结果成功。");
	}

	/**
	 * Three tasks: two finished ones to review and one still released, to cancel from its detail
	 * screen.
	 */
	@Test
	public void releaserPassesSendsBackAndCancelsTasks() throws Exception {
		backend.rows(TASK, "客户回访", "完成", "回访十家");
		backend.rows(TASK, "样品寄送", "完成", "寄出一半");
		backend.rows(TASK, "展会布置", "下达", "");
		Activity list = tile("manager", "待审任务", ReviewTaskActivity.class);
		review(list, "客户回访", "审核", "很好");
		review(list, "样品寄送", "未通过", "请补寄");
		// Passing a task sets it to 已审核 but leaves the performer's Result unchanged. The
		// reviewer's comment shows up only in the notice checked below.
		Map<String, String> passed = onlyRow("select * from a_task where Topic='客户回访'");
		assertEquals("已审核|回访十家", passed.get("TaskStatus") + "|" + passed.get("Result"));
		// A rejected task goes back to 下达, so it lands on the performer's pending list again.
		assertEquals("下达", onlyRow("select TaskStatus from a_task where Topic='样品寄送'").get("TaskStatus"));
		assertEquals("sales", onlyRow("select * from a_notice where Content like '%客户回访%很好%'").get("AcceptUserIDS"));
		click(list, R.id.reviewtask_listView, "展会布置");
		Activity content = follow(list, TaskContentActivity.class);
		// Cancelling is done from the detail screen, not from a long-press menu.
		content.findViewById(R.id.taskcontent_cancel).performClick();
		confirm("确定要取消该任务吗");
		confirm("取消任务成功。");
		assertEquals("撤销", onlyRow("select TaskStatus from a_task where Topic='展会布置'").get("TaskStatus"));
		// The cancellation notice is addressed only to the performer.
		Map<String, String> n = onlyRow("select * from a_notice where Content like '%取消了主题为展会布置%'");
		assertEquals("个别|sales", n.get("ReadLevel") + "|" + n.get("AcceptUserIDS"));
	}

	/**
	 * Creates a plan as sales and expects manager to become its reviewer, although the form has no
	 * reviewer field.
	 */
	@Test
	public void newPlanWithAReminderThenEditIt() throws Exception {
		Activity plans = tile("sales", "计划提醒", PlanManagerActivity.class);
		plans.findViewById(R.id.planmanager_insert).performClick();
		Intent create = nextStarted(plans);
		Activity plan = start(NewPlanActivity.class, create);
		type(plan, R.id.newplan_topic, "月末对账");
		select(plan, R.id.newplan_plantype, "月计划");
		type(plan, R.id.newplan_starttime, "2024-01-29 09:00:00");
		type(plan, R.id.newplan_endtime, "2024-01-31 18:00:00");
		// The alarm is picked as 2024-01-31 09:00 and stored as 20240131090000.
		pickTime(plan, R.id.newplan_alarmtime, 2024, 1, 31, 9);
		type(plan, R.id.newplan_plancontent, "核对往来账");
		plan.findViewById(R.id.newplan_save).performClick();
		confirm("你确定提交该计划吗？");
		confirm("提交成功");
		assertTrue(plan.isFinishing());
		Map<String, String> p = onlyRow("select * from a_plan where Topic='月末对账'");
		assertEquals("月计划|新建|manager|20240131090000", String.join("|", p.get("PlanType"), p.get("PlanStatus"),
				p.get("PlanReviewUserID"), p.get("AlarmTime")));
		// Finds the reminder notice by the plan id embedded in its content. It is bound as a
		// parameter and wrapped by concat.
		String reminder = "select * from a_notice where Content like concat('%计划编号', ?, ')%')";
		Map<String, String> n = onlyRow(reminder, p.get("PlanID"));
		// The reminder is released at the alarm time and, here, expires three days later:
		// 20240131090000 to 20240203090000.
		assertEquals("预定通知|sales|20240131090000|20240203090000", String.join("|", n.get("NoticeType"), n.get("AcceptUserIDS"),
				n.get("ReleaseTime"), n.get("ExpireTime")));
		returnTo(plans, create, 2);
		operate(plans, R.id.planmanager_listView, "月末对账", "编辑");
		// Editing is reached through follow, unlike creating, and the form reloads the stored
		// alarm in display format.
		plan = follow(plans, NewPlanActivity.class);
		assertEquals("2024-01-31 09:00:00", text(plan, R.id.newplan_alarmtime));
		type(plan, R.id.newplan_topic, "一月对账");
		plan.findViewById(R.id.newplan_save).performClick();
		confirm("你确定要提交编辑后的计划吗？");
		confirm("提交成功");
		// The plan is looked up by row id because its topic changes.
		assertEquals("一月对账", onlyRow("select Topic from a_plan where id=?", p.get("id")).get("Topic"));
		// onlyRow again shows the edit updated the one reminder instead of adding a second. The
		// expiry stays the same because the alarm was not touched.
		n = onlyRow(reminder, p.get("PlanID"));
		assertTrue(n.get("Content").contains("一月对账"));
		assertEquals("20240203090000", n.get("ExpireTime"));
	}

	/**
	 * Eleven unfinished plans, PLT11 to PLT21, fill more than one page, since the list shows 10
	 * rows when it is reloaded below. One finished plan and a notice that names PLT11 are also
	 * seeded.
	 */
	@Test
	public void plansPageSearchDeleteAndClose() throws Exception {
		for (int i = 1; i <= 11; i++)
			backend.rows(PLAN, "PLT" + (10 + i), "例会" + (10 + i), "新建");
		backend.rows(PLAN, "PLT99", "年度总结", "完成");
		backend.rows("INSERT INTO a_notice (Topic, Content, Corp_ID) VALUES ('计划通知', '（计划编号PLT11)。', 'demo')");
		Activity plans = tile("manager", "计划提醒", PlanManagerActivity.class);
		int list = R.id.planmanager_listView;
		// 例会20 is expected on the first page and 例会21 only after paging backward.
		row(plans, list, "例会20");
		plans.findViewById(R.id.planmanager_backward).performClick();
		row(plans, list, "例会21");
		// The finished filter starts again at page 1, with only the one finished plan.
		plans.findViewById(R.id.planmanager_finished).performClick();
		row(plans, list, "年度总结");
		assertEquals("1", text(plans, R.id.planmanager_currentpage));
		plans.findViewById(R.id.planmanager_unfinished).performClick();
		row(plans, list, "例会20");
		plans.findViewById(R.id.planmanager_backward).performClick();
		// Deleting the only row on its page should bring the list back to a page that shows 例会20.
		operate(plans, list, "例会21", "删除");
		confirm("你确定要删除该计划吗？");
		confirm("删除成功");
		row(plans, list, "例会20");
		assertEquals(0, backend.rows("select * from a_plan where PlanID='PLT21'").size());
		type(plans, R.id.planmanager_inputText, "例会11");
		plans.findViewById(R.id.planmanager_search).performClick();
		// A search for one topic narrows the list to that one row.
		waitUntil(() -> ((ListView) plans.findViewById(list)).getAdapter().getCount() == 1);
		plans.findViewById(R.id.planmanager_back).performClick();
		// Back after a search restores the full page of 10. The screen stays open with its tab bar
		// visible instead of finishing.
		waitUntil(() -> ((ListView) plans.findViewById(list)).getAdapter().getCount() == 10);
		assertTrue(!plans.isFinishing() && plans.findViewById(R.id.planmanager_tab).getVisibility() == View.VISIBLE);
		click(plans, list, "例会11");
		Activity content = follow(plans, PlanContentActivity.class);
		type(content, R.id.plancontent_editrecord, "已召开");
		select(content, R.id.plancontent_sp_planstatus, "完成");
		content.findViewById(R.id.plancontent_save).performClick();
		// Saving from the detail screen shows a single message, with no confirmation step.
		confirm("上传成功");
		Map<String, String> p = onlyRow("select * from a_plan where PlanID='PLT11'");
		// Completing the plan sets its status and record but keeps CreateTime as seeded.
		assertEquals("完成|已召开|20240301080000", p.get("PlanStatus") + "|" + p.get("Record") + "|" + p.get("CreateTime"));
		// The seeded notice that names PLT11 has to be gone after completion.
		assertEquals(0, backend.rows("select * from a_notice where Content like '%PLT11%'").size());
	}

	@Test
	public void todaysWorkLogIsSavedOnceADay() throws Exception {
		Activity log = tile("sales", "工作日志", NewWorkLogActivity.class);
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		assertEquals(today, text(log, R.id.newworklog_date));
		type(log, R.id.newworklog_topic, "拜访客户");
		type(log, R.id.newworklog_content, "拜访了三家客户");
		log.findViewById(R.id.newworklog_save).performClick();
		confirm("确定保存日志吗？");
		confirm("新建日志成功");
		Map<String, String> w = onlyRow("select * from a_workLog where Topic='拜访客户'");
		assertEquals("sales|manager|新建|" + today.replace("-", ""), String.join("|", w.get("LogUserID"), w.get("Superviser"),
				w.get("LogStatus"), w.get("LogDate")));
		type(log, R.id.newworklog_topic, "拜访客户二");
		// The date is retyped as today so that submitting a second log hits the once-a-day rule
		// instead of some other check.
		type(log, R.id.newworklog_date, today);
		type(log, R.id.newworklog_content, "再拜访");
		log.findViewById(R.id.newworklog_submit).performClick();
		// No row count is checked; the refusal message is the only expectation.
		waitForMessage("当天的日志已经提交过了，如需编辑修改，请查询当天日志。");
	}

	/** Opens the work log form as this user and from its search menu the list of this kind of logs. */
	private static <T extends Activity> T logList(String user, String kind, Class<T> screen) {
		// loaded() waits before the search button is pressed; the choice box is then expected to
		// offer this kind of list.
		Activity log = tile(user, "工作日志", NewWorkLogActivity.class);
		loaded();
		log.findViewById(R.id.newworklog_search).performClick();
		pick(kind);
		return follow(log, screen);
	}

	/**
	 * Two draft logs by sales, used for the edit, submit and delete paths.
	 */
	@Test
	public void myWorkLogsAreViewedEditedSubmittedAndDeleted() throws Exception {
		backend.rows(LOG, "LGT1", "草稿一", "新建", "20240301");
		backend.rows(LOG, "LGT2", "草稿二", "新建", "20240302");
		Activity logs = logList("sales", "本人日志", WorkLogManagerActivity.class);
		int list = R.id.worklogmanager_listView;
		click(logs, list, "草稿一");
		Activity content = follow(logs, WorkLogContentActivity.class);
		// For a draft, the detail screen labels its time row 保存时间.
		assertEquals("LGT1|保存时间", text(content, R.id.worklogcontent_id) + "|" + text(content, R.id.worklogcontent_tv6));
		operate(logs, list, "草稿一", "编辑");
		Intent edit = nextStarted(logs);
		Activity editor = start(NewWorkLogActivity.class, edit);
		type(editor, R.id.newworklog_topic, "草稿一改");
		editor.findViewById(R.id.newworklog_save).performClick();
		confirm("确定保存日志吗？");
		// Editing an existing log shows the same success text as creating one.
		confirm("新建日志成功");
		assertTrue(editor.isFinishing());
		// Result code 0 still makes the list reload; the renamed row is expected right after.
		returnTo(logs, edit, 0);
		row(logs, list, "草稿一改");
		assertEquals("草稿一改", onlyRow("select Topic from a_workLog where LogID='LGT1'").get("Topic"));
		operate(logs, list, "草稿二", "提交");
		// The submit and delete dialogs are answered by button, and their texts are not checked.
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		// Polls because the change is stored after the dialogs close.
		waitRows(1, "select * from a_workLog where LogID='LGT2' and LogStatus='提交'");
		assertEquals("sales", onlyRow("select UpdaterID from a_workLog where LogID='LGT2'").get("UpdaterID"));
		operate(logs, list, "草稿一改", "删除");
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		// Deleting takes two positive presses before the row is removed.
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		waitRows(0, "select * from a_workLog where LogID='LGT1'");
	}

	/**
	 * Two submitted logs on different days, so the date filter has to narrow the list to one.
	 */
	@Test
	public void supervisorReadsSubordinatesSubmittedLogs() throws Exception {
		backend.rows(LOG, "LGT3", "三月五日日志", "提交", "20240305");
		backend.rows(LOG, "LGT4", "三月六日日志", "提交", "20240306");
		Activity logs = logList("manager", "下属日志", XiaShuWorkLogActivity.class);
		// The next button is pressed before the search fields are filled.
		logs.findViewById(R.id.xs_worklog_next).performClick();
		select(logs, R.id.xs_worklog_name, "销售员");
		pickDate(logs, R.id.xs_worklog_date, 2024, 3, 5);
		logs.findViewById(R.id.xs_worklog_search).performClick();
		click(logs, R.id.xs_worklog_listView, "三月五日日志");
		// The count is read after the tap, and it confirms the 2024-03-05 filter left only LGT3.
		assertEquals(1, ((ListView) logs.findViewById(R.id.xs_worklog_listView)).getAdapter().getCount());
		Activity content = follow(logs, WorkLogContentActivity.class);
		assertEquals("三月五日日志", text(content, R.id.worklogcontent_topic));
	}

	/**
	 * A seeded draft, APT1, sits beside the new application, so that deleting it later leaves the
	 * drafts list empty.
	 */
	@Test
	public void applicationIsDraftedEditedSubmittedOrDeleted() throws Exception {
		backend.rows(APPLY, "APT1", "外出办事", "新建");
		Activity applies = tile("sales", "申请管理", ApplyManagerActivity.class);
		int list = R.id.applymanager_listView;
		applies.findViewById(R.id.applymanager_insert).performClick();
		Intent create = nextStarted(applies);
		Activity apply = start(NewApplyActivity.class, create);
		type(apply, R.id.newapply_topic, "年假");
		select(apply, R.id.newapply_applytype, "请假");
		// The start time is picked and the end time typed. The picked one is checked as
		// 20240506090000.
		pickTime(apply, R.id.newapply_starttime, 2024, 5, 6, 9);
		type(apply, R.id.newapply_endtime, "2024-05-10 18:00:00");
		type(apply, R.id.newapply_applycontent, "休年假");
		apply.findViewById(R.id.newapply_save).performClick();
		confirm("你确定保存该申请吗？");
		confirm("保存成功");
		assertTrue(apply.isFinishing());
		Map<String, String> a = onlyRow("select * from a_apply where Topic='年假'");
		assertEquals("请假|新建|manager|20240506090000", String.join("|", a.get("ApplyType"), a.get("ApplyStarus"),
				a.get("Approve_UserID"), a.get("StartTime")));
		returnTo(applies, create, 2);
		click(applies, list, "年假");
		Activity content = follow(applies, ApplyContentActivity.class);
		// The detail screen shows the ApplyID the app generated when saving.
		assertEquals(a.get("ApplyID"), text(content, R.id.applycontent_applyid));
		operate(applies, list, "年假", "编辑");
		Intent edit = nextStarted(applies);
		apply = start(NewApplyActivity.class, edit);
		type(apply, R.id.newapply_applycontent, "休年假五天");
		apply.findViewById(R.id.newapply_submit).performClick();
		confirm("你确定提交该申请吗？");
		// Submitting an edited draft sets 提交 and sends a notice only to the approver, manager.
		confirm("提交成功");
		a = onlyRow("select * from a_apply where Topic='年假'");
		assertEquals("请假|提交|休年假五天", a.get("ApplyType") + "|" + a.get("ApplyStarus") + "|" + a.get("ApplyContent"));
		Map<String, String> n = onlyRow("select * from a_notice where Topic='申请通知' and Content like '%年假%'");
		assertEquals("个别|manager", n.get("ReadLevel") + "|" + n.get("AcceptUserIDS"));
		returnTo(applies, edit, 3);
		operate(applies, list, "外出办事", "删除");
		confirm("你确定删除该申请吗？");
		confirm("删除成功");
		assertEquals(0, backend.rows("select * from a_apply where ApplyID='APT1'").size());
		// With APT1 deleted and 年假 submitted, the drafts list has to end up empty.
		waitUntil(() -> ((ListView) applies.findViewById(list)).getAdapter().getCount() == 0);
		// The committed filter lists the submitted application.
		applies.findViewById(R.id.applymanager_committed).performClick();
		row(applies, list, "年假");
	}

	/**
	 * Opens the approval form from the row's intent, records the verdict and comment, accepts both
	 * dialogs and returns result code 3 so the list reloads. The confirm question is passed in
	 * because it depends on whether a comment was given.
	 */
	private static void approve(Activity list, String topic, String verdict, String comment, String question) {
		click(list, R.id.approvalapply_listView, topic);
		Intent intent = nextStarted(list);
		Activity approval = start(EditApprovalActivity.class, intent);
		select(approval, R.id.editapproval_applystatus, verdict);
		type(approval, R.id.editapproval_comment, comment);
		approval.findViewById(R.id.editapproval_save).performClick();
		confirm(question);
		confirm("批复成功！");
		assertTrue(approval.isFinishing());
		returnTo(list, intent, 3);
	}

	@Test
	public void supervisorApprovesAnApplication() throws Exception {
		backend.rows(APPLY, "APT2", "北京出差", "提交");
		Activity approvals = tile("manager", "申请批复", ApprovalApplyActivity.class);
		// With a comment, the plain confirm question is shown.
		approve(approvals, "北京出差", "批准", "同意", "提交申请批复？");
		Map<String, String> passed = onlyRow("select * from a_apply where ApplyID='APT2'");
		assertEquals("批准|同意", passed.get("ApplyStarus") + "|" + passed.get("Comment"));
		// The applicant's notice is polled for rather than read at once.
		waitRows(1, "select * from a_notice where Topic='申请批复通知' and AcceptUserIDS='sales' and Content like '%北京出差%'");
		// The review filter lists applications that are already answered, so the approved one can
		// be opened again.
		approvals.findViewById(R.id.approvalapply_review).performClick();
		click(approvals, R.id.approvalapply_listView, "北京出差");
		Activity content = follow(approvals, ApplyContentActivity.class);
		assertEquals("批准", text(content, R.id.applycontent_applystatus));
	}

	@Test
	public void rejectedApplicationReachesTheApplicant() throws Exception {
		backend.rows(APPLY, "APT3", "上海出差", "提交");
		Activity approvals = tile("manager", "申请批复", ApprovalApplyActivity.class);
		// An empty comment brings up a different confirm question. The approval still goes
		// through, and the comment is stored empty.
		approve(approvals, "上海出差", "驳回", "", "批复意见还未填写，确定要提交申请批复？");
		Map<String, String> rejected = onlyRow("select * from a_apply where ApplyID='APT3'");
		assertEquals("驳回|", rejected.get("ApplyStarus") + "|" + rejected.get("Comment"));
		waitRows(1, "select * from a_notice where Topic='申请批复通知' and AcceptUserIDS='sales' and Content like '%上海出差%'");
		// Logs in again as the applicant to see the outcome on their own list.
		Activity applies = tile("sales", "申请管理", ApplyManagerActivity.class);
		// Waits for the list's adapter before switching to the approved filter, so the switch has
		// a list to act on.
		waitUntil(() -> ((ListView) applies.findViewById(R.id.applymanager_listView)).getAdapter() != null);
		applies.findViewById(R.id.applymanager_approved).performClick();
		click(applies, R.id.applymanager_listView, "上海出差");
		Activity content = follow(applies, ApplyContentActivity.class);
		assertEquals("驳回", text(content, R.id.applycontent_applystatus));
	}
}
