/*
 * Exercises the meeting-room screens under Robolectric, with bookings for tomorrow inserted into
 * or read from the backend tables. The booking grids are checked cell by cell: each hour row has a
 * half cell and a whole cell, and a cell counts as booked when its background is the selection
 * color. Clicking a free cell starts a new-booking form carrying the slot's times. Clicking a
 * booked cell starts either the detail of someone else's booking or an edit form for the user's
 * own. Robolectric does not run started activities, so each test builds the next screen from the
 * intent the previous one started.
 */
package com.qualezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.qualezo.paidactivity.BookingRoomApplyDetail;
import com.qualezo.paidactivity.MeetingRoomDetail;
import com.qualezo.paidactivity.NewBooking;
import com.qualezo.yidongbangong.MeetingRoomActivity;
import com.qualezo.yidongxiaoshou.BookingMeetingRoom;

/** Meeting rooms: the room list, the day and week booking grids, booking a slot, viewing, editing and deleting. */
public class MeetingRoomTest extends AppTest {

	/**
	 * The first room's role list includes sales, so the sales user may book it.
	 */
	private static final String ROOM = "第一会议室", ROLES = "admin,manager,sales";
	/**
	 * ISO date text, the format stored in ApplyDate; the day view shows this date after one press
	 * of next.
	 */
	private static final String TOMORROW = LocalDate.now().plusDays(1).toString();

	private static String roomId(String name) throws Exception {
		return backend.rows("select id from a_meetingRoom where RoomName=?", name).get(0).get("id");
	}

	/**
	 * Inserts a reserved booking of ROOM for tomorrow, owned by the given user, with a fixed
	 * department, phone and participants.
	 */
	private static void booking(String user, String start, String end, String topic) throws Exception {
		backend.rows("insert into a_meetingRoomApply (MeetingRoomID, ApplyDate, StartTime, EndTime, UserID, Topic,"
				+ " UserApartment, UserTel, Participants, ApplyStatus, Corp_ID) values (?, ?, ?, ?, ?, ?, '销售部',"
				+ " '13800000000', '张三', '预定', 'demo')", roomId(ROOM), TOMORROW, start, end, user, topic);
	}

	private static void press(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Each press waits through loaded(), since the grids refill after navigation.
		loaded();
	}

	/**
	 * Returns the controller rather than the activity, so a test can drive the activity through
	 * pause, stop and restart.
	 */
	private static ActivityController<BookingMeetingRoom> calendar(String room, String roles) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookingMeetingRoom.class)
				.putExtra("id", roomId(room)).putExtra("RoomName", room).putExtra("RoleList", roles);
		ActivityController<BookingMeetingRoom> calendar = Robolectric.buildActivity(BookingMeetingRoom.class, intent)
				.setup();
		loaded();
		return calendar;
	}

	/** A cell of the grid's hour row, bound as the list binds it. */
	private static View cell(Activity calendar, int list, int row, int id) {
		ListView view = (ListView) calendar.findViewById(list);
		// getView with no recycled view binds a new row from the adapter's current data, so it
		// reflects bookings loaded after the list was drawn.
		return view.getAdapter().getView(row, null, view).findViewById(id);
	}

	private static boolean booked(Activity calendar, int list, int row, int id) {
		// Throws ClassCastException if the cell's background is not a ColorDrawable.
		return ((ColorDrawable) cell(calendar, list, row, id).getBackground()).getColor() == calendar.getResources()
				.getColor(R.color.selection, null);
	}

	private static void fill(Activity booking, String topic) {
		type(booking, R.id.bookingmeetingroom_userapartment, "销售部");
		type(booking, R.id.bookingmeetingroom_usertel, "13800000000");
		type(booking, R.id.bookingmeetingroom_topic, topic);
		type(booking, R.id.bookingmeetingroom_participants, "张三,李四");
	}

	@Test
	public void listsTheRoomsAndOpensOne() throws Exception {
		login("sales");
		Activity rooms = Robolectric.buildActivity(MeetingRoomActivity.class).setup().get();
		ListView list = (ListView) rooms.findViewById(R.id.meetingroom_listView);
		waitUntil(() -> list.getAdapter() != null);
		// Two rooms are listed; position 1 is the managers' room checked below.
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(null, 1, 1);
		Activity detail = Robolectric.buildActivity(MeetingRoomDetail.class, nextStarted(rooms)).setup().get();
		assertEquals("经理会议室", text(detail, R.id.meetingroomdetail_roomname));
		assertEquals("五楼501", text(detail, R.id.meetingroomdetail_locate));
		detail.findViewById(R.id.meetingroomdetail_see).performClick();
		Intent calendar = nextStarted(detail);
		assertEquals(BookingMeetingRoom.class.getName(), calendar.getComponent().getClassName());
		assertEquals(roomId("经理会议室"), calendar.getStringExtra("id"));
		// The room's role list travels to the calendar as RoleList, here without sales.
		assertEquals("admin,manager", calendar.getStringExtra("RoleList"));
	}

	@Test
	public void showsBookingsByDayAndByWeek() throws Exception {
		login("sales");
		booking("manager", "09:00", "10:30", "周会");
		booking("manager", "22:00", "24:00", "晚会");
		BookingMeetingRoom calendar = calendar(ROOM, ROLES).get();
		int day = R.id.dayview_listView, week = R.id.weekview_listView;
		// Today's grid is shown first, and tomorrow's 09:00 booking must not appear in it.
		assertFalse(booked(calendar, day, 9, R.id.dayviewitem_half));
		press(calendar, R.id.basecalendar_next);
		assertTrue(text(calendar, R.id.dayview_date).startsWith(TOMORROW));
		// 09:00 to 10:30 fills both cells of hour 9 and only the half cell of hour 10, so the half
		// cell covers the first half hour and the whole cell the second.
		assertTrue(booked(calendar, day, 9, R.id.dayviewitem_half));
		assertTrue(booked(calendar, day, 9, R.id.dayviewitem_whole));
		assertTrue(booked(calendar, day, 10, R.id.dayviewitem_half));
		assertFalse(booked(calendar, day, 10, R.id.dayviewitem_whole));
		// 22:00 to 24:00 fills both cells of hour 23, including the half hour that ends at 24:00.
		assertTrue(booked(calendar, day, 23, R.id.dayviewitem_half));
		assertTrue(booked(calendar, day, 23, R.id.dayviewitem_whole));

		press(calendar, R.id.basecalendar_mode);
		// getDayOfWeek runs from Monday as 1 to Sunday as 7, so modulo 7 maps Sunday to 0 to match
		// the array order; a Wednesday gives 3 and selects wedHalf.
		int column = LocalDate.parse(TOMORROW).getDayOfWeek().getValue() % 7;
		int half = new int[] { R.id.weekviewitem_sunHalf, R.id.weekviewitem_monHalf, R.id.weekviewitem_tueHalf,
				R.id.weekviewitem_wedHalf, R.id.weekviewitem_thuHalf, R.id.weekviewitem_friHalf,
				R.id.weekviewitem_satHalf }[column];
		assertTrue(booked(calendar, week, 9, half));
		// Hour 11 lies outside both bookings.
		assertFalse(booked(calendar, week, 11, half));
		assertTrue(booked(calendar, week, 23, half));
		press(calendar, R.id.basecalendar_next);
		assertFalse(booked(calendar, week, 9, half));
		press(calendar, R.id.basecalendar_last);
		assertTrue(booked(calendar, week, 9, half));
		// Clicks the whole cell of hour 23 on a day other than tomorrow: Saturday, unless tomorrow
		// is Saturday (column 6), then Sunday; that free slot ends at 24:00.
		cell(calendar, week, 23, column == 6 ? R.id.weekviewitem_sunWhole : R.id.weekviewitem_satWhole).performClick();
		assertEquals("24:00", nextStarted(calendar).getStringExtra("EndTime"));
		// Removes the evening booking so the 23:30 slot that another test books stays free.
		backend.rows("delete from a_meetingRoomApply where Topic='晚会'");
	}

	@Test
	public void booksAFreeSlotAndRefusesATakenOne() throws Exception {
		login("sales");
		ActivityController<BookingMeetingRoom> controller = calendar(ROOM, ROLES);
		BookingMeetingRoom calendar = controller.get();
		press(calendar, R.id.basecalendar_next);
		// The whole cell of hour 23 is its second half hour, so the new-booking intent carries
		// 23:30 to 24:00.
		cell(calendar, R.id.dayview_listView, 23, R.id.dayviewitem_whole).performClick();
		Intent slot = nextStarted(calendar);
		assertEquals("23:30", slot.getStringExtra("StartTime"));
		assertEquals("24:00", slot.getStringExtra("EndTime"));
		Activity booking = Robolectric.buildActivity(NewBooking.class, slot).setup().get();
		fill(booking, "客户来访");
		booking.findViewById(R.id.bookingmeetingroom_submit).performClick();
		confirm("你确定要新增预约吗？");
		waitForMessage("提交预约信息成功");
		Map<String, String> row = backend.rows("select * from a_meetingRoomApply where Topic='客户来访'").get(0);
		assertEquals(TOMORROW + " 23:30-24:00 sales 预定", row.get("ApplyDate") + " " + row.get("StartTime") + "-"
				+ row.get("EndTime") + " " + row.get("UserID") + " " + row.get("ApplyStatus"));
		// Pausing, stopping and restarting the calendar makes it reload, after which the new
		// booking shows in the grid.
		controller.pause().stop().restart();
		loaded();
		assertTrue(booked(calendar, R.id.dayview_listView, 23, R.id.dayviewitem_whole));

		Activity again = Robolectric.buildActivity(NewBooking.class, slot).setup().get();
		fill(again, "重复预约");
		// Starting at 23:00 overlaps the 23:30 to 24:00 booking just stored, so the form refuses
		// it and stores nothing.
		type(again, R.id.bookingmeetingroom_starttime, "23:00");
		again.findViewById(R.id.bookingmeetingroom_submit).performClick();
		waitForMessage("要预约的时间段已有预约");
		assertTrue(backend.rows("select * from a_meetingRoomApply where Topic='重复预约'").isEmpty());
	}

	@Test
	public void showsABookingAndEditsOrDeletesMyOwn() throws Exception {
		login("sales");
		booking("manager", "16:00", "17:00", "部门会");
		booking("sales", "14:00", "15:00", "产品培训");
		BookingMeetingRoom calendar = calendar(ROOM, ROLES).get();
		press(calendar, R.id.basecalendar_next);
		// The half cell of hour 16 holds the manager's booking, so the detail screen opens instead
		// of a form.
		cell(calendar, R.id.dayview_listView, 16, R.id.dayviewitem_half).performClick();
		Intent other = nextStarted(calendar);
		assertEquals(BookingRoomApplyDetail.class.getName(), other.getComponent().getClassName());
		Activity detail = Robolectric.buildActivity(BookingRoomApplyDetail.class, other).setup().get();
		assertEquals("部门会", text(detail, R.id.bookingroomapplydetail_topic));
		assertEquals("manager", text(detail, R.id.bookingroomapplydetail_userName));

		cell(calendar, R.id.dayview_listView, 14, R.id.dayviewitem_whole).performClick();
		Intent mine = nextStarted(calendar);
		// The user's own booking opens the booking form with requestCode 3 and the booking id,
		// which is used below to check the stored row.
		assertEquals(3, mine.getIntExtra("requestCode", 0));
		Activity edit = Robolectric.buildActivity(NewBooking.class, mine).setup().get();
		type(edit, R.id.bookingmeetingroom_topic, "产品培训二");
		edit.findViewById(R.id.bookingmeetingroom_save).performClick();
		confirm("你确定要保存编辑过的预约吗？");
		confirm("提交预约信息成功");
		assertTrue(edit.isFinishing());
		String id = mine.getStringExtra("id");
		assertEquals("产品培训二", backend.rows("select Topic from a_meetingRoomApply where id=?", id).get(0).get("Topic"));

		// The same intent builds a second form, used to delete the booking.
		Activity delete = Robolectric.buildActivity(NewBooking.class, mine).setup().get();
		delete.findViewById(R.id.bookingmeetingroom_delete).performClick();
		assertEquals("你确定删除本条预约吗？", dialogMessage());
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		confirm("删除成功");
		assertTrue(delete.isFinishing());
		List<Map<String, String>> left = backend.rows("select * from a_meetingRoomApply where id=?", id);
		assertTrue(left.isEmpty());
	}

	@Test
	public void aUserNotInTheRoomsListCannotBookIt() throws Exception {
		login("sales");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MeetingRoomDetail.class)
				.putExtra("id", roomId("经理会议室")).putExtra("RoomName", "经理会议室").putExtra("RoleList", "admin,manager");
		Activity detail = Robolectric.buildActivity(MeetingRoomDetail.class, intent).setup().get();
		detail.findViewById(R.id.meetingroomdetail_book).performClick();
		// Sales is not in the role list, so booking is refused and no activity starts.
		assertEquals("对不起，您没权限预约本会议室。", dialogMessage());
		assertNull(shadowOf(detail).getNextStartedActivity());
		BookingMeetingRoom calendar = calendar("经理会议室", "admin,manager").get();
		// Even a click on the calendar's grid starts nothing for a user outside the role list.
		cell(calendar, R.id.dayview_listView, 10, R.id.dayviewitem_half).performClick();
		assertNull(shadowOf(calendar).getNextStartedActivity());
	}
}
