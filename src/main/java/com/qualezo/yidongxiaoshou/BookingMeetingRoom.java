/*
 * Shows one meeting room's bookings as a day grid or a Sunday-to-Saturday week grid. Both grids
 * are inflated into the same container once, and showMode only swaps which one is visible. Every
 * navigation changes cal and then calls load, which builds the query condition for the shown
 * range, fills the headers and opens a progress dialog. The handler closes the dialog and passes
 * the reply to showBookings. showBookings creates the matching adapter on its first reply and
 * refreshes that adapter on later replies. cal is the shared state: the shown day in day mode, and
 * any day of the shown week in week mode.
 */
package com.qualezo.yidongxiaoshou;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qualezo.R;
import com.qualezo.adpter.MyDayViewAdapter;
import com.qualezo.adpter.MyWeekViewAdapter;
import com.qualezo.tool.Globle;
import com.qualezo.tool.NumberHelper;
import com.qualezo.tool.Utility;

import java.util.Calendar;

/**
 * A meeting room's bookings (a_meetingRoomApply) in a day grid or a week grid, moved by day or by week.
 * Extras id, RoomName and RoleList come from MeetingRoomDetail; the grids' cells open NewBooking or
 * BookingRoomApplyDetail, and the grid is loaded again on return.
 */
public class BookingMeetingRoom extends Activity implements View.OnClickListener {

	/**
	 * Reply codes that tell a day reply from a week reply. load picks the code from weekMode when
	 * it sends the request, so a reply is drawn in the grid it was asked for, even if the mode
	 * changed while it was pending.
	 */
	private int MSG_WHAT_Day = 1, MSG_WHAT_Week = 2;
	/**
	 * Indexed by Calendar.DAY_OF_WEEK - 1, so SUNDAY (1) maps to index 0. The order must match
	 * WEEK_TITLES.
	 */
	private static final String[] WEEK = { "日", "一", "二", "三", "四", "五", "六" };
	/**
	 * Week header views in the same Sunday-first order as WEEK; the loop in load pairs the two
	 * arrays by index.
	 */
	private static final int[] WEEK_TITLES = { R.id.weekview_sunTitle, R.id.weekview_monTitle,
			R.id.weekview_tueTitle, R.id.weekview_wedTitle, R.id.weekview_thuTitle,
			R.id.weekview_friTitle, R.id.weekview_satTitle };

	private ProgressDialog pd;
	private String roomID, roomName, roleList;
	/**
	 * The date being shown. In week mode load derives that week's Sunday from it, so any weekday
	 * of the week works.
	 */
	private Calendar cal = Calendar.getInstance();
	/**
	 * Starts false, so the screen opens on the day view.
	 */
	private boolean weekMode = false;
	private View dayView, weekView;
	private ListView dayList, weekList;
	private MyDayViewAdapter dayAdapter;
	private MyWeekViewAdapter weekAdapter;
	private Button btn_mode, btn_last, btn_next;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.basecalendar);
		Utility.checkLoadStatus(this);
		roomID = getIntent().getStringExtra("id");
		roomName = getIntent().getStringExtra("RoomName");
		roleList = getIntent().getStringExtra("RoleList");

		((TextView) findViewById(R.id.basecalendar_title)).setText(roomName);
		LinearLayout container = (LinearLayout) findViewById(R.id.basecalendar_view);
		// Inflated with attachToRoot false and added explicitly below, so both grids live in the
		// container at once and showMode only toggles their visibility.
		dayView = getLayoutInflater().inflate(R.layout.dayview, container, false);
		weekView = getLayoutInflater().inflate(R.layout.weekview, container, false);
		container.addView(dayView);
		container.addView(weekView);
		dayList = (ListView) dayView.findViewById(R.id.dayview_listView);
		weekList = (ListView) weekView.findViewById(R.id.weekview_listView);

		btn_mode = (Button) findViewById(R.id.basecalendar_mode);
		btn_last = (Button) findViewById(R.id.basecalendar_last);
		btn_next = (Button) findViewById(R.id.basecalendar_next);
		findViewById(R.id.basecalendar_back).setOnClickListener(this);
		findViewById(R.id.basecalendar_today).setOnClickListener(this);
		btn_mode.setOnClickListener(this);
		btn_last.setOnClickListener(this);
		btn_next.setOnClickListener(this);
		// showMode also performs the first load, so no separate load call is needed here.
		showMode();
	}

	/** Back from NewBooking or BookingRoomApplyDetail: a booking may have been added, changed or deleted. */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloads with the current cal and mode, so the grid the user returns to stays on the same
		// day or week.
		load();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.basecalendar_back:
			finish();
			break;
		case R.id.basecalendar_mode:
			// Toggling leaves cal unchanged, so switching to week mode shows the week that
			// contains the current day.
			weekMode = !weekMode;
			showMode();
			break;
		case R.id.basecalendar_last:
			// Steps back one day, or seven in week mode. Calendar.add carries across month and
			// year, so 1 January minus one day gives 31 December of the year before.
			cal.add(Calendar.DAY_OF_MONTH, weekMode ? -7 : -1);
			load();
			break;
		case R.id.basecalendar_next:
			cal.add(Calendar.DAY_OF_MONTH, weekMode ? 7 : 1);
			load();
			break;
		case R.id.basecalendar_today:
			// A fresh instance holds the current date, which jumps the view back to today.
			cal = Calendar.getInstance();
			load();
			break;
		default:
			break;
		}
	}

	/**
	 * Sets visibility and button labels for the current mode, then reloads, because the query
	 * range depends on the mode.
	 */
	private void showMode() {
		dayView.setVisibility(weekMode ? View.GONE : View.VISIBLE);
		weekView.setVisibility(weekMode ? View.VISIBLE : View.GONE);
		btn_mode.setText(weekMode ? "日视图" : "周视图");
		btn_last.setText(weekMode ? "上一周" : "上一天");
		btn_next.setText(weekMode ? "下一周" : "下一天");
		load();
	}

	/**
	 * Builds the year-month-day text used both in the query and in the day header. Calendar.MONTH
	 * is zero-based, so March reads as 2 and is written as 3.
	 */
	private static String format(Calendar c) {
		return c.get(Calendar.YEAR) + "-" + NumberHelper.LeftPad_Tow_Zero(c.get(Calendar.MONTH) + 1) + "-"
				+ NumberHelper.LeftPad_Tow_Zero(c.get(Calendar.DAY_OF_MONTH));
	}

	/** Queries the room's bookings of the shown day, or of the shown week from Sunday to Saturday. */
	private void load() {
		// Every query is limited to this room and to the signed-in user's corporation; the date
		// limits are appended below.
		String condition = "MeetingRoomID = '" + roomID + "' and Corp_ID = '" + Globle.curUser.Corp_ID + "'";
		if (weekMode) {
			// Works on a clone, so walking through the week leaves cal itself unchanged.
			Calendar day = (Calendar) cal.clone();
			// Moves back to Sunday. Wednesday has DAY_OF_WEEK 4 and moves by 1 - 4 = -3 days;
			// Sunday moves by 0.
			day.add(Calendar.DAY_OF_MONTH, 1 - day.get(Calendar.DAY_OF_WEEK));
			condition += " and ApplyDate >= '" + format(day) + "'";
			((TextView) findViewById(R.id.weekview_currentyearmonth)).setText(
					cal.get(Calendar.YEAR) + "年" + (cal.get(Calendar.MONTH) + 1) + "月");
			for (int i = 0; i < WEEK_TITLES.length; i++) {
				((TextView) findViewById(WEEK_TITLES[i])).setText(WEEK[i] + "\n"
						+ NumberHelper.LeftPad_Tow_Zero(day.get(Calendar.DAY_OF_MONTH)));
				// The last pass does not advance, so day ends on Saturday, which then serves as
				// the upper date bound.
				if (i < WEEK_TITLES.length - 1)
					day.add(Calendar.DAY_OF_MONTH, 1);
			}
			// Both bounds are inclusive, so the range covers all seven days from Sunday to
			// Saturday.
			condition += " and ApplyDate <= '" + format(day) + "'";
		} else {
			// Day mode matches one exact date; the header adds that date's weekday name taken from
			// WEEK.
			condition += " and ApplyDate = '" + format(cal) + "'";
			((TextView) findViewById(R.id.dayview_date)).setText(format(cal) + " 星期"
					+ WEEK[cal.get(Calendar.DAY_OF_WEEK) - 1]);
		}
		// The dialog is kept in pd until the handler dismisses it.
		pd = ProgressDialog.show(this, "", "正在加载...");
		Utility.querryForData("a_meetingRoomApply", condition, handler, weekMode ? MSG_WHAT_Week : MSG_WHAT_Day);
	}

	/**
	 * The reply text is either "timeout" or a server reply that Utility.isQuerySuccess checks.
	 * Only a successful reply reaches an adapter; the other cases show a message box.
	 */
	private void showBookings(Message msg) {
		String resp = msg.obj.toString();
		if (resp.equals("timeout")) {
			Utility.messageBox(this, "操作超时，请检查网络后重试。");
		} else if (!Utility.isQuerySuccess(resp)) {
			Utility.messageBox(this, "加载失败，与服务器交互故障");
		} else if (msg.what == MSG_WHAT_Day) {
			if (dayAdapter == null) {
				// The day adapter receives the date string together with the room and role data,
				// so its cells know which day they belong to.
				dayAdapter = new MyDayViewAdapter(this, format(cal), roomID, roomName, roleList, resp);
				dayList.setAdapter(dayAdapter);
			} else {
				dayAdapter.setRefreshDate(format(cal), roleList, resp);
				dayAdapter.notifyDataSetChanged();
			}
		} else {
			if (weekAdapter == null) {
				weekAdapter = new MyWeekViewAdapter(this, roomID, roomName, roleList);
				// The data is set before setAdapter, so the list's first draw already contains the
				// bookings.
				weekAdapter.setBookingData(cal, resp, roleList);
				weekList.setAdapter(weekAdapter);
			} else {
				// Given cal again, so the adapter can place this reply's bookings in the currently
				// shown week.
				weekAdapter.setBookingData(cal, resp, roleList);
				weekAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Created on the main thread as a field initializer, so messages run on the UI thread and may
	 * touch views.
	 */
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// pd is cleared after dismissing, so a reply that arrives with no dialog open is still
			// handled.
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
			showBookings(msg);
		}
	};
}
