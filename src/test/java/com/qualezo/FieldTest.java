/*
 * Drives the field data-collection screens under Robolectric, logged in as "sales", and checks
 * both what the views show and what lands in the backend tables. Each test first clears or seeds
 * its table with SQL through rows, so reads such as get(0) see only that scenario's data. open
 * starts a screen and waits out its loading dialog, then confirm, waitForMessage and dialogMessage
 * from AppTest step through the dialogs each action raises. Every location fix returns CORD and
 * ADDR, so coordinate and address columns are compared with those constants.
 */
package com.qualezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import com.qualezo.shujucaiji.AttendanceActivity;
import com.qualezo.shujucaiji.AttendanceContentActivity;
import com.qualezo.shujucaiji.AttendanceListActivity;
import com.qualezo.shujucaiji.DingWeiChaXunActivity;
import com.qualezo.shujucaiji.InterestListActivity;
import com.qualezo.shujucaiji.InterestManagerActivity;
import com.qualezo.shujucaiji.LiJiDingWeiActivity;
import com.qualezo.shujucaiji.LocationDetailActivity;
import com.qualezo.shujucaiji.RealTimePositionActivity;
import com.qualezo.shujucaiji.RemoteDataActivity;
import com.qualezo.shujucaiji.RemoteDataEditActivity;
import com.qualezo.shujucaiji.RemoteDataListActivity;
import com.qualezo.shujucaiji.RemoteDataViewActivity;
import com.qualezo.tool.Utility;
import com.qualezo.yidongxiaoshou.UserContentLocationActivity;

/** Data collection: attendance, positions, points of interest and remote data forms. */
public class FieldTest extends AppTest {

	/** The fix of the location stand-in with no position set: "lon,lat" and its address. */
	private static final String CORD = "121.4737,31.2304", ADDR = "上海市黄浦区";

	/**
	 * Starts the screen through AppTest's start.
	 */
	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		T activity = start(screen, intent);
		// Waits until no dialog is showing, so list counts and field texts are read only after the
		// screen's asynchronous load has closed its progress dialog.
		waitUntil(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		return activity;
	}

	/** The remote data form, once its fields are built from the captions. */
	private static RemoteDataActivity form() {
		RemoteDataActivity form = open(RemoteDataActivity.class, null);
		// The form builds its views at run time from server captions, and these tests use 1000 for
		// the first caption, 2000 onward for the inputs and 3000 for the submit button. Waiting
		// for 3000 means all of them exist before typing.
		waitUntil(() -> form.findViewById(3000) != null);
		return form;
	}

	/** Long-presses the first row and picks an entry of the operation list. */
	private static void operate(ListView list, int item) {
		// Calls the listener directly with position 0 and a null view, so the menu opens without a
		// laid-out row; the latest dialog is then that menu, and the callers pass 1 for the edit
		// screen and 5 for delete.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
	}

	/**
	 * Turns the checked exception of backend.rows into an AssertionError, so it can run inside
	 * waitUntil lambdas and in tests without a throws clause.
	 */
	private static List<Map<String, String>> rows(String sql) {
		try {
			return backend.rows(sql);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Opens the check-in screen and asks for a fresh fix, then waits until the coordinate field
	 * shows CORD so the punch records a position.
	 */
	private static AttendanceActivity attendance() {
		AttendanceActivity a = open(AttendanceActivity.class, null);
		a.findViewById(R.id.attendance_refresh).performClick();
		waitUntil(() -> text(a, R.id.attendance_cord).equals(CORD));
		return a;
	}

	@Test
	public void checkInThenOutWithThePlaceAndTheServerTime() {
		login("sales");
		// Emptying the table makes the later get(0) this test's own row.
		rows("delete from a_attendance");
		AttendanceActivity in = attendance();
		in.findViewById(R.id.attendance_arrive).performClick();
		confirm("确定要打卡吗？");
		confirm("打卡成功");
		assertEquals(AttendanceListActivity.class.getName(), nextStarted(in).getComponent().getClassName());
		// DATE_FORMAT(NOW(),'%Y%m%d') gives the server's date as yyyymmdd, so matching it with
		// Date shows the punch date comes from the server clock.
		Map<String, String> row = rows("select *, DATE_FORMAT(NOW(),'%Y%m%d') today from a_attendance").get(0);
		assertEquals(row.get("today"), row.get("Date"));
		assertTrue(text(in, R.id.attendance_time).startsWith(Utility.separateDate(row.get("Date")) + "\t"));
		// Six characters is HHmmss, the same form as the seeded "083000" below.
		assertEquals(6, row.get("ArriveTime").length());
		assertEquals(CORD, row.get("ArriveCord"));
		assertEquals(ADDR, row.get("ArriveLocation"));

		// A second screen on the same day: arriving again is refused, and leaving fills LeaveTime,
		// LeaveCord and Rem with the remark typed first.
		AttendanceActivity again = attendance();
		again.findViewById(R.id.attendance_arrive).performClick();
		confirm("确定要打卡吗？");
		assertEquals("已经打过卡了！", dialogMessage());
		type(again, R.id.attendance_rem, "拜访客户");
		again.findViewById(R.id.attendance_leave).performClick();
		confirm("确定要打卡吗？");
		confirm("打卡成功");
		row = rows("select * from a_attendance").get(0);
		assertEquals(6, row.get("LeaveTime").length());
		assertEquals(CORD, row.get("LeaveCord"));
		assertEquals("拜访客户", row.get("Rem"));
	}

	@Test
	public void browseAndSearchMyAttendanceThenOpenADay() {
		login("sales");
		rows("delete from a_attendance");
		// Two rows belong to "sales" and one to "manager", so a count of 2 shows the list holds
		// only the user's own days.
		rows("insert into a_attendance (UserID, Date, ArriveTime, ArriveLocation, Corp_ID) values"
				+ " ('sales','20140310','083000','上海市黄浦区','demo'), ('sales','20140311','084500','北京市东城区','demo'),"
				+ " ('manager','20140311','080000','北京市东城区','demo')");
		AttendanceListActivity list = open(AttendanceListActivity.class, null);
		ListView lv = list.findViewById(R.id.attendancelist_listView);
		assertEquals(2, lv.getAdapter().getCount());
		View first = lv.getAdapter().getView(0, null, lv);
		assertEquals("打卡人ID：sales", text(first, R.id.listview_content_t1));
		assertEquals("日期：2014-03-10", text(first, R.id.listview_content_t3));
		// "北京" matches only the 20140311 row of "sales", because the manager's row with the same
		// place is already filtered out, so one row remains.
		type(list, R.id.attendancelist_condition, "北京");
		list.findViewById(R.id.attendancelist_search).performClick();
		waitUntil(() -> lv.getAdapter().getCount() == 1);
		lv.performItemClick(null, 0, 0);
		Activity day = open(AttendanceContentActivity.class, nextStarted(list));
		assertEquals("2014-03-11", text(day, R.id.attendancecontent_date));
		// The stored "084500" is shown as "08:45:00".
		assertEquals("08:45:00", text(day, R.id.attendancecontent_arrivetime));
		assertEquals("北京市东城区", text(day, R.id.attendancecontent_arrivelocation));
	}

	@Test
	public void locateUploadAndSwitchAutomaticUploadOnAndOff() throws Exception {
		login("sales");
		rows("delete from a_realtimeLocation");
		RealTimePositionActivity menu = open(RealTimePositionActivity.class, null);
		((GridView) menu.findViewById(R.id.realtimeposition_gridView)).performItemClick(null, 0, 0);
		// The intent is kept so the locate screen can be opened a second time for automatic mode.
		Intent locate = nextStarted(menu);
		LiJiDingWeiActivity now = open(LiJiDingWeiActivity.class, locate);
		now.findViewById(R.id.ljdw_refresh).performClick();
		waitUntil(() -> text(now, R.id.ljdw_location).equals(CORD));
		// A value without a latitude part is refused when showing the map.
		type(now, R.id.ljdw_location, "121.47");
		now.findViewById(R.id.ljdw_map).performClick();
		assertEquals("没有坐标，不能显示地图", dialogMessage());
		type(now, R.id.ljdw_location, CORD);
		type(now, R.id.ljdw_rem, "拜访客户");
		now.findViewById(R.id.ljdw_save).performClick();
		confirm("上传成功");
		assertTrue(now.isFinishing());
		Map<String, String> row = rows("select * from a_realtimeLocation").get(0);
		assertEquals("sales", row.get("User_ID"));
		assertEquals(CORD, row.get("Location"));
		assertEquals(ADDR, row.get("Description"));
		assertEquals("拜访客户", row.get("Rem"));
		// Fourteen characters is yyyyMMddHHmmss.
		assertEquals(14, row.get("Time").length());

		LiJiDingWeiActivity auto = open(LiJiDingWeiActivity.class, locate);
		auto.findViewById(R.id.ljdw_auto).performClick();
		// In automatic mode the manual upload button is disabled.
		assertFalse(auto.findViewById(R.id.ljdw_save).isEnabled());
		type(auto, R.id.ljdw_jg_input, "5");
		auto.findViewById(R.id.ljdw_jg_sure).performClick();
		ShadowAlarmManager alarms = shadowOf(auto.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// An interval of 5 minutes becomes 5 × 60000 = 300000 ms.
		assertEquals(5 * 60000, alarm.getIntervalMs());
		// Sending the alarm's pending intent runs one automatic upload at once, which adds the
		// second row. Its id is above the first row's id.
		alarm.operation.send();
		waitUntil(() -> rows("select * from a_realtimeLocation").size() == 2);
		assertEquals(CORD, rows("select Location from a_realtimeLocation where id > " + row.get("id")).get(0).get("Location"));
		auto.findViewById(R.id.ljdw_auto).performClick();
		// Pressing the toggle again cancels the alarm, so none is left scheduled.
		assertNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void listMyPositionsOfThisMonthAndShowOne() {
		login("sales");
		rows("delete from a_realtimeLocation");
		// Seeds three rows: one at 09:30 on the 1st of the current month (for example yyyymm +
		// "01093000"), an old one from 20140101, and a manager row from now. Only the first is
		// both this user's and this month's, so the list count is 1.
		rows("insert into a_realtimeLocation (User_ID, Location, Description, Rem, Time, Corp_ID) values"
				+ " ('sales','" + CORD + "','" + ADDR + "','拜访客户',concat(DATE_FORMAT(NOW(),'%Y%m'),'01093000'),'demo'),"
				+ " ('sales','116.41,39.91','北京市东城区','','20140101120000','demo'),"
				+ " ('manager','116.41,39.91','北京市东城区','',DATE_FORMAT(NOW(),'%Y%m%d%H%i%s'),'demo')");
		DingWeiChaXunActivity query = open(DingWeiChaXunActivity.class, null);
		ListView lv = query.findViewById(R.id.dwcx_listView);
		assertEquals(1, lv.getAdapter().getCount());
		lv.performItemClick(null, 0, 0);
		Activity detail = open(LocationDetailActivity.class, nextStarted(query));
		assertEquals(CORD, text(detail, R.id.locationdetail_location));
		assertEquals("拜访客户", text(detail, R.id.locationdetail_rem));
		detail.findViewById(R.id.locationdetail_map).performClick();
		Activity map = open(UserContentLocationActivity.class, nextStarted(detail));
		// The map view's text splits CORD into longitude and latitude lines and then adds the
		// address.
		assertEquals("经度：121.4737\n纬度：31.2304\n" + ADDR, text(map, R.id.bmapView));
	}

	@Test
	public void markAPointOfInterestThenListViewAndDeleteIt() {
		login("sales");
		rows("delete from a_interest");
		InterestManagerActivity mark = open(InterestManagerActivity.class, null);
		// The type spinner is filled asynchronously, so setSelection must wait for its adapter.
		waitUntil(() -> ((Spinner) mark.findViewById(R.id.interest_type)).getAdapter() != null);
		mark.findViewById(R.id.interest_btn_refresh).performClick();
		waitUntil(() -> text(mark, R.id.interest_PickLocation).equals(CORD));
		type(mark, R.id.interest_Topic, "新店址");
		type(mark, R.id.interest_Rem, "人流量大");
		((Spinner) mark.findViewById(R.id.interest_type)).setSelection(2);
		mark.findViewById(R.id.interest_btn_submmit).performClick();
		confirm("数据将被提交，是否继续?");
		waitForMessage("数据提交成功");
		Map<String, String> row = rows("select * from a_interest").get(0);
		assertEquals("合作伙伴", row.get("InterestType"));
		assertEquals(CORD, row.get("Location"));
		assertEquals(ADDR, row.get("Loc_Describe"));
		assertEquals("sales", row.get("PickUserID"));

		mark.findViewById(R.id.interest_search).performClick();
		InterestListActivity list = open(InterestListActivity.class, nextStarted(mark));
		ListView lv = list.findViewById(R.id.list_listView);
		assertEquals(1, lv.getAdapter().getCount());
		lv.performItemClick(null, 0, 0);
		InterestManagerActivity view = open(InterestManagerActivity.class, nextStarted(list));
		waitUntil(() -> text(view, R.id.interest_Topic).equals("新店址"));
		// Opened from the list, the screen shows a record, and its refresh button is relabelled
		// "地图".
		assertEquals("地图", text(view, R.id.interest_btn_refresh));
		assertEquals("合作伙伴", ((Spinner) view.findViewById(R.id.interest_type)).getSelectedItem());
		// The list activity is still alive, so its ListView takes the delete action (item 5).
		operate(lv, 5);
		confirm("数据将被删除，是否继续?");
		waitForMessage("数据删除完成");
		assertEquals(0, rows("select * from a_interest").size());
	}

	@Test
	public void fillARemoteDataFormThenListSearchViewEditAndDelete() {
		login("sales");
		rows("delete from a_remoteData");
		// One seeded row plus the submitted one makes the list count 2 before searching.
		rows("insert into a_remoteData (Data1, Data2, PickUserID, Corp_ID) values ('20','40','sales','demo')");
		RemoteDataActivity form = form();
		assertEquals("温度", text(form, 1000));
		// The four values go into inputs 2000 to 2003, in caption order.
		String[] values = { "36.5", "60", "220", "5" };
		for (int i = 0; i < values.length; i++)
			type(form, 2000 + i, values[i]);
		form.findViewById(3000).performClick();
		confirm("数据将被提交，是否继续？");
		waitForMessage("数据提交成功");
		Map<String, String> row = rows("select * from a_remoteData where Data1='36.5'").get(0);
		assertEquals("220", row.get("Data3"));
		assertEquals("sales", row.get("PickUserID"));

		form.findViewById(R.id.remoteData_search).performClick();
		RemoteDataListActivity list = open(RemoteDataListActivity.class, nextStarted(form));
		ListView lv = list.findViewById(R.id.remotedatalist_listView);
		assertEquals(2, lv.getAdapter().getCount());
		type(list, R.id.remoteList_inputText, "36.5");
		list.findViewById(R.id.remoteList_icon_s).performClick();
		waitUntil(() -> lv.getAdapter().getCount() == 1);
		lv.performItemClick(null, 0, 0);
		Activity view = open(RemoteDataViewActivity.class, nextStarted(list));
		// Waits for the view screen's fields to be built and for 2003 to show the fourth value,
		// "5".
		waitUntil(() -> view.findViewById(2003) != null && text(view, 2003).equals("5"));
		operate(lv, 1);
		Activity edit = open(RemoteDataEditActivity.class, nextStarted(list));
		// The edit screen loads the saved values. Input 2001 holds "60", which is changed to "65"
		// and checked again by row id.
		waitUntil(() -> edit.findViewById(2001) != null && text(edit, 2001).equals("60"));
		type(edit, 2001, "65");
		edit.findViewById(3000).performClick();
		confirm("数据将被更新，是否继续？");
		waitForMessage("数据提交成功");
		assertEquals("65", rows("select Data2 from a_remoteData where id=" + row.get("id")).get(0).get("Data2"));
		operate(lv, 5);
		confirm("数据将被删除，是否继续?");
		waitForMessage("数据删除完成");
		// After the delete only the seeded row is left.
		assertEquals(1, rows("select * from a_remoteData").size());
	}

	@Test
	public void aRemoteDataFormWithAnEmptyFieldIsNotSent() {
		login("sales");
		RemoteDataActivity form = form();
		// Only the first of the four inputs is filled, so submitting is stopped with "请输入数据" and
		// no row with an empty Data2 is written.
		type(form, 2000, "36.5");
		form.findViewById(3000).performClick();
		assertEquals("请输入数据", dialogMessage());
		assertEquals(0, rows("select * from a_remoteData where Data1='36.5' and Data2=''").size());
	}
}
