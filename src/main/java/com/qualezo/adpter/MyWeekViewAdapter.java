/*
 * Backs a week-by-hour booking grid for one meeting room: 24 hour rows, each split into seven day
 * columns (Sunday first) of two half-hour cells. parserData turns booking JSON into list_bd.
 * setBookingDataFlag then writes each booking's list index into isBook[hour][day][half], with -1
 * for a free cell; it relies on scratch fields that equalDate, equalEndTime and equalStartTime set
 * just before. getView colours cells from isBook and attaches click handlers. A free slot opens
 * NewBooking, and a booked one opens NewBooking or BookingRoomApplyDetail. setBookingData swaps in
 * a new week, role list and result together.
 */
package com.qualezo.adpter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.model.MeetingRoomApply;
import com.qualezo.paidactivity.BookingRoomApplyDetail;
import com.qualezo.paidactivity.NewBooking;
import com.qualezo.tool.Globle;
import com.qualezo.tool.NumberHelper;
import com.qualezo.tool.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Row position is the hour index into title, so getCount fixes the list at title.length rows.
 */
public class MyWeekViewAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater mInflater;
	private Activity activity;

	/**
	 * Cached from the activity so markBooked and markFree can look up colours on every bind.
	 */
	Resources resources;

	/**
	 * roomID goes only into intents for free slots; roomName goes into every intent this adapter
	 * starts.
	 */
	private String roomID;
	private String roomName;
	/**
	 * Read by both IntentClass overloads to decide whether a click may open NewBooking.
	 */
	private boolean roleFlag = false;// 角色只有在名单内才有效

	/**
	 * Leaves calStartDate, dates and the booking grid unset (isBook holds zeros, not -1), so
	 * setBookingData must run before the list binds any row.
	 */
	public MyWeekViewAdapter(Activity activity, String id, String roomName,
			String role) {
		this.context = activity;
		mInflater = LayoutInflater.from(activity);
		this.activity = activity;
		resources = this.activity.getResources();

		this.roomID = id;
		this.roomName = roomName;

		parserRole(role);
	}

	/**
	 * Builds the week and the grid in one step, but never calls parserRole, so roleFlag stays
	 * false and free-cell clicks open nothing until setBookingData supplies a role.
	 */
	public MyWeekViewAdapter(Activity activity, Calendar calStartDate,
			String meetingRoomID, String roomName, String result) {
		this.context = activity;
		mInflater = LayoutInflater.from(activity);
		this.calStartDate = calStartDate;
		this.activity = activity;
		resources = this.activity.getResources();

		// dates must exist before setBookingDataFlag runs, since equalDate matches each ApplyDate
		// against it.
		dates = getDateTitle();

		this.roomID = meetingRoomID;
		this.roomName = roomName;

		parserData(result);
		setBookingDataFlag();
	}


	/**
	 * Order matters: dates is rebuilt from the new calStartDate before setBookingDataFlag matches
	 * against it. A null result marks every cell free but leaves list_bd as it was; no cell then
	 * points into it.
	 */
	public void setBookingData(Calendar calStartDate, String result, String role) {

		parserRole(role);

		this.calStartDate = calStartDate;
		this.dates = getDateTitle();
		if (result != null) {
			parserData(result);
			setBookingDataFlag();
		} else {
			setBookingDataNull();
		}
	}

	/**
	 * Sets roleFlag when any comma-separated entry equals the current user's User_ID exactly, so
	 * an entry with surrounding spaces does not match. role must not be null, since split is
	 * called on it.
	 */
	private void parserRole(String role) {
		String[] roomRole = role.split(",");
		for (int i = 0; i < roomRole.length; i++) {
			if (Globle.curUser.User_ID.equals(roomRole[i])) {
				roleFlag = true;
			}
		}
	}

	/**
	 * Used when there is no result; afterwards getView paints every cell white and every click is
	 * handled as a free slot.
	 */
	public void setBookingDataNull() {
		for (int i = 0; i < isBook.length; i++) {
			for (int j = 0; j < isBook[i].length; j++) {
				for (int k = 0; k < isBook[i][j].length; k++) {
					isBook[i][j][k] = -1;// 无预约
				}
			}
		}
	}

	/**
	 * Rebuilds isBook from list_bd. The reset below keeps cells of bookings that are no longer
	 * present from holding stale indices. Where bookings overlap, the later list index overwrites
	 * the earlier one.
	 */
	public void setBookingDataFlag() {
		// 所有预定数据置为-1
		for (int i = 0; i < isBook.length; i++) {
			for (int j = 0; j < isBook[i].length; j++) {
				for (int k = 0; k < isBook[i][j].length; k++) {
					isBook[i][j][k] = -1;// 无预定
				}
			}
		}

		// For each booking and hour row, equalDate runs first (via &&) and sets datePosition;
		// equalEndTime then sets endPosition and e_isHalf, which the branches below read.
		for (int i = 0; i < list_bd.size(); i++) {
			for (int j = 0; j < title.length; j++) {
				// 标记开始之后直到结束的时段
				if (equalDate(list_bd.get(i).get("ApplyDate"))
						&& equalEndTime(list_bd.get(i).get("StartTime"),
								list_bd.get(i).get("EndTime"), j)) {
					// Hours before the end hour are fully booked; the end hour gets only its first
					// half when the booking ends at :30. Example 08:00–10:30: endPosition is 10
					// with e_isHalf true, so rows 8 and 9 get both halves and row 10 only half 0.
					if (j < endPosition) {
						isBook[j][datePosition][0] = i;
						isBook[j][datePosition][1] = i;
					} else if (j == endPosition) {
						if (e_isHalf) {
							isBook[j][datePosition][0] = i;
						} else {
							isBook[j][datePosition][0] = i;
							isBook[j][datePosition][1] = i;
						}
					}
				}

				// The start hour's own half is marked here, because equalEndTime reports false for
				// a start at :30. Example 08:30–10:00: row 8 is skipped above, then s_isHalf is
				// false and only half 1 (08:30–09:00) of row 8 is marked; row 9 got both halves
				// above.
				if (equalDate(list_bd.get(i).get("ApplyDate"))
						&& equalStartTime(list_bd.get(i).get("StartTime"), j)) {

					if (s_isHalf) {
						isBook[j][datePosition][0] = i;
					} else {
						isBook[j][datePosition][1] = i;
					}
				}
			}
		}
	}

	/**
	 * Scratch state written by equalDate, equalStartTime and equalEndTime and read by
	 * setBookingDataFlag right after; values hold only for the booking and row just tested.
	 * s_isHalf true means the start lies on the hour, e_isHalf true means the end lies on the half
	 * hour.
	 */
	int datePosition = -1;
	boolean s_isHalf = false;
	boolean e_isHalf = false;
	int endPosition = -1;
	int startPosition = -1;

	/**
	 * Replaces list_bd with one string map per result row; a map's position in list_bd is the
	 * index stored in isBook. Keys, including User_ID for the UserID field and the ApplyStarus
	 * spelling, must stay in step with the reads in IntentClass(int) and setBookingDataFlag.
	 */
	public void parserData(String result) {

		// Cleared first so indices from an earlier result never mix with the new rows.
		list_bd.clear();
		List<MeetingRoomApply> temp = Globle.gson.fromJson(
				Utility.getQueryResultRowsStr(result),
				new TypeToken<List<MeetingRoomApply>>() {
				}.getType());

		for (int i = 0; i < temp.size(); i++) {
			Map<String, String> tempMap = new HashMap<String, String>();
			tempMap.put("id", temp.get(i).id);
			tempMap.put("MeetingRoomID", temp.get(i).MeetingRoomID);
			tempMap.put("ApplyDate", temp.get(i).ApplyDate);
			tempMap.put("StartTime", temp.get(i).StartTime);
			tempMap.put("EndTime", temp.get(i).EndTime);
			tempMap.put("User_ID", temp.get(i).UserID);
			tempMap.put("UserApartment", temp.get(i).UserApartment);
			tempMap.put("UserTel", temp.get(i).UserTel);
			tempMap.put("Topic", temp.get(i).Topic);
			tempMap.put("Participants", temp.get(i).Participants);
			tempMap.put("ApplyStarus", temp.get(i).ApplyStatus);
			tempMap.put("Rem", temp.get(i).Rem);

			list_bd.add(tempMap);
		}

	}

	/**
	 * 得到月份的最后一天
	 */
	public static int getLastDayOfMonth(int year, int month) {
		// month is zero-based like Calendar.MONTH. Setting the next month and then day 0 rolls
		// back to the last day of month, e.g. month 1 sets MONTH to 2 and day 0 gives 28 or 29.
		// The lenient calendar also accepts month -1 (December of year - 1) and 11 (MONTH 12 rolls
		// into the next year), which getDateTitle relies on.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month + 1);
		cal.set(Calendar.DAY_OF_MONTH, 0); // 0号即上个月的最后一天
		return cal.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Bookings of the shown week; isBook cells hold indices into this list.
	 */
	private List<Map<String, String>> list_bd = new ArrayList<Map<String, String>>();
	/**
	 * Any day of the shown week; getDateTitle derives the Sunday-to-Saturday dates from it.
	 */
	private Calendar calStartDate;

	/**
	 * The *Half views show the first half hour of the row (isBook half 0), the *Whole views the
	 * second (half 1).
	 */
	public class ViewHolder {

		public TextView title;

		public TextView monHalf;
		public TextView monWhole;
		public TextView tueHalf;
		public TextView tueWhole;
		public TextView wedHalf;
		public TextView wedWhole;
		public TextView thuHalf;
		public TextView thuWhole;
		public TextView friHalf;
		public TextView friWhole;
		public TextView satHalf;
		public TextView satWhole;
		public TextView sunHalf;
		public TextView sunWhole;

	}

	/**
	 * Row labels and the on-the-hour times that equalStartTime and equalEndTime compare booking
	 * times against; its length fixes the row count and the first dimension of isBook.
	 */
	private String[] title = { "00:00", "01:00", "02:00", "03:00", "04:00",
			"05:00", "06:00", "07:00", "08:00", "09:00", "10:00", "11:00",
			"12:00", "13:00", "14:00", "15:00", "16:00", "17:00", "18:00",
			"19:00", "20:00", "21:00", "22:00", "23:00" };

	/**
	 * Half-past labels, aligned by index with title. A cell's half 0 runs from title[i] to
	 * halfHourLabels[i], and half 1 runs from halfHourLabels[i] to title[i + 1].
	 */
	private String[] halfHourLabels = { "00:30", "01:30", "02:30", "03:30", "04:30",
			"05:30", "06:30", "07:30", "08:30", "09:30", "10:30", "11:30",
			"12:30", "13:30", "14:30", "15:30", "16:30", "17:30", "18:30",
			"19:30", "20:30", "21:30", "22:30", "23:30" };

	/**
	 * Indexed [hour row][day, 0 = Sunday to 6 = Saturday][half]; each value is an index into
	 * list_bd or -1 for free. Only setBookingDataFlag and setBookingDataNull replace the initial
	 * zeros.
	 */
	int[][][] isBook = new int[title.length][7][2];

	/**
	 * Returns the Sunday-to-Saturday dates of calStartDate's week as year, month and day joined by
	 * '-', with month and day passed through NumberHelper.LeftPad_Tow_Zero; equalDate compares
	 * ApplyDate to them by exact string equality.
	 */
	private String[] getDateTitle() {
		int curYear = calStartDate.get(Calendar.YEAR);
		// curMonth is 1-based for the output, while the getLastDayOfMonth calls below pass the
		// 0-based Calendar.MONTH.
		int curMonth = calStartDate.get(Calendar.MONTH) + 1;
		// Entry k is DAY_OF_MONTH - (DAY_OF_WEEK - (k + 1)), and DAY_OF_WEEK is 1 for Sunday, so
		// entry 0 is Sunday. Example: a Wednesday (DAY_OF_WEEK 4) on day 3 gives 0, 1, 2, 3, 4, 5,
		// 6, where 0 still has to move into the previous month.
		int[] intdates = {
				calStartDate.get(Calendar.DAY_OF_MONTH)
						- (calStartDate.get(Calendar.DAY_OF_WEEK) - 1),
				calStartDate.get(Calendar.DAY_OF_MONTH)
						- (calStartDate.get(Calendar.DAY_OF_WEEK) - 2),
				calStartDate.get(Calendar.DAY_OF_MONTH)
						- (calStartDate.get(Calendar.DAY_OF_WEEK) - 3),
				calStartDate.get(Calendar.DAY_OF_MONTH)
						- (calStartDate.get(Calendar.DAY_OF_WEEK) - 4),
				calStartDate.get(Calendar.DAY_OF_MONTH)
						- (calStartDate.get(Calendar.DAY_OF_WEEK) - 5),
				calStartDate.get(Calendar.DAY_OF_MONTH)
						- (calStartDate.get(Calendar.DAY_OF_WEEK) - 6),
				calStartDate.get(Calendar.DAY_OF_MONTH)
						- (calStartDate.get(Calendar.DAY_OF_WEEK) - 7) };
		int cur_daysofmonth = getLastDayOfMonth(
				calStartDate.get(Calendar.YEAR),
				calStartDate.get(Calendar.MONTH));
		// Length of the previous month; for January this passes -1, which getLastDayOfMonth rolls
		// to December.
		int last_daysofmonth = getLastDayOfMonth(
				calStartDate.get(Calendar.YEAR),
				calStartDate.get(Calendar.MONTH) - 1);
		String[] dateTime = new String[7];
		for (int i = 0; i < intdates.length; i++) {
			if (intdates[i] < 1) {
				// Values below 1 belong to the previous month: with 31 days there, 0 becomes 31
				// and -2 becomes 29.
				intdates[i] = last_daysofmonth + intdates[i];
				// In January the previous month is December of the year before.
				if (curMonth - 1 < 1) {
					dateTime[i] = String.valueOf((curYear - 1)) + "-"
							+ NumberHelper.LeftPad_Tow_Zero((12)) + "-"
							+ NumberHelper.LeftPad_Tow_Zero((intdates[i]));
				} else {
					dateTime[i] = String.valueOf(curYear) + "-"
							+ NumberHelper.LeftPad_Tow_Zero((curMonth - 1)) + "-"
							+ NumberHelper.LeftPad_Tow_Zero(((intdates[i])));
				}
			} else if (intdates[i] > cur_daysofmonth) {
				// Values past the month's end carry into the next month: in a 30-day month, 31
				// becomes 1.
				intdates[i] = intdates[i] - cur_daysofmonth;
				// In December the next month is January of the following year.
				if (curMonth + 1 > 12) {
					dateTime[i] = String.valueOf(curYear + 1) + "-"
							+ NumberHelper.LeftPad_Tow_Zero((1)) + "-"
							+ NumberHelper.LeftPad_Tow_Zero((intdates[i]));

				} else {
					dateTime[i] = String.valueOf(curYear) + "-"
							+ NumberHelper.LeftPad_Tow_Zero((curMonth + 1)) + "-"
							+ NumberHelper.LeftPad_Tow_Zero((intdates[i]));
				}
			} else {
				dateTime[i] = String.valueOf(curYear) + "-"
						+ NumberHelper.LeftPad_Tow_Zero((curMonth)) + "-"
						+ NumberHelper.LeftPad_Tow_Zero((intdates[i]));

			}
		}

		return dateTime;

	}

	/**
	 * Seven date strings, index 0 Sunday; the same index picks the isBook column and the cell pair
	 * in getView.
	 */
	private String[] dates;

	@Override
	public int getCount() {
		return title.length;
	}

	@Override
	public Object getItem(int position) {

		return position;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Views are looked up once per inflated row and kept in the tag; recycled rows reuse them.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.weekviewitem, null);

			holder.title = (TextView) convertView
					.findViewById(R.id.weekviewitem_title);

			holder.monHalf = (TextView) convertView
					.findViewById(R.id.weekviewitem_monHalf);
			holder.monWhole = (TextView) convertView
					.findViewById(R.id.weekviewitem_monWhole);
			holder.tueHalf = (TextView) convertView
					.findViewById(R.id.weekviewitem_tueHalf);
			holder.tueWhole = (TextView) convertView
					.findViewById(R.id.weekviewitem_tueWhole);
			holder.wedHalf = (TextView) convertView
					.findViewById(R.id.weekviewitem_wedHalf);
			holder.wedWhole = (TextView) convertView
					.findViewById(R.id.weekviewitem_wedWhole);
			holder.thuHalf = (TextView) convertView
					.findViewById(R.id.weekviewitem_thuHalf);
			holder.thuWhole = (TextView) convertView
					.findViewById(R.id.weekviewitem_thuWhole);
			holder.friHalf = (TextView) convertView
					.findViewById(R.id.weekviewitem_friHalf);
			holder.friWhole = (TextView) convertView
					.findViewById(R.id.weekviewitem_friWhole);
			holder.satHalf = (TextView) convertView
					.findViewById(R.id.weekviewitem_satHalf);
			holder.satWhole = (TextView) convertView
					.findViewById(R.id.weekviewitem_satWhole);
			holder.sunHalf = (TextView) convertView
					.findViewById(R.id.weekviewitem_sunHalf);
			holder.sunWhole = (TextView) convertView
					.findViewById(R.id.weekviewitem_sunWhole);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Every bind repaints all 14 cells and replaces every listener, since a recycled view
		// still carries the colours and handlers of the row it showed before.
		holder.title.setText(title[position]);
		setBackgroundColor(holder, position);
		setClickListener(holder, position);

		return convertView;
	}

	/**
	 * Walks the seven days and two halves of this hour row; any value other than -1 paints the
	 * cell with R.color.selection, -1 paints it white.
	 */
	private void setBackgroundColor(ViewHolder holder, int position) {

		for (int i = 0; i < isBook[position].length; i++) {
			for (int j = 0; j < isBook[position][i].length; j++) {
				if (isBook[position][i][j] != -1) {
					markBooked(holder, i, j);
				} else {
					markFree(holder, i, j);
				}
			}
		}

	}

	/**
	 * Day index i follows isBook's column order, 0 = Sunday to 6 = Saturday; j 0 picks the Half
	 * view and any other j the Whole view. An i outside 0–6 changes nothing.
	 */
	private void markFree(ViewHolder holder, int i, int j) {
		switch (i) {
		case 0:
			if (j == 0) {
				holder.sunHalf.setBackgroundColor(resources
						.getColor(R.color.white));
			} else {
				holder.sunWhole.setBackgroundColor(resources
						.getColor(R.color.white));
			}
			break;
		case 1:
			if (j == 0) {
				holder.monHalf.setBackgroundColor(resources
						.getColor(R.color.white));
			} else {
				holder.monWhole.setBackgroundColor(resources
						.getColor(R.color.white));
			}
			break;
		case 2:
			if (j == 0) {
				holder.tueHalf.setBackgroundColor(resources
						.getColor(R.color.white));
			} else {
				holder.tueWhole.setBackgroundColor(resources
						.getColor(R.color.white));
			}
			break;
		case 3:
			if (j == 0) {
				holder.wedHalf.setBackgroundColor(resources
						.getColor(R.color.white));
			} else {
				holder.wedWhole.setBackgroundColor(resources
						.getColor(R.color.white));
			}
			break;
		case 4:
			if (j == 0) {
				holder.thuHalf.setBackgroundColor(resources
						.getColor(R.color.white));
			} else {
				holder.thuWhole.setBackgroundColor(resources
						.getColor(R.color.white));
			}
			break;
		case 5:
			if (j == 0) {
				holder.friHalf.setBackgroundColor(resources
						.getColor(R.color.white));
			} else {
				holder.friWhole.setBackgroundColor(resources
						.getColor(R.color.white));
			}
			break;
		case 6:
			if (j == 0) {
				holder.satHalf.setBackgroundColor(resources
						.getColor(R.color.white));
			} else {
				holder.satWhole.setBackgroundColor(resources
						.getColor(R.color.white));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Same day and half mapping as markFree, with the selection colour.
	 */
	private void markBooked(ViewHolder holder, int i, int j) {
		switch (i) {
		case 0:
			if (j == 0) {
				holder.sunHalf.setBackgroundColor(resources
						.getColor(R.color.selection));
			} else {
				holder.sunWhole.setBackgroundColor(resources
						.getColor(R.color.selection));
			}
			break;
		case 1:
			if (j == 0) {
				holder.monHalf.setBackgroundColor(resources
						.getColor(R.color.selection));
			} else {
				holder.monWhole.setBackgroundColor(resources
						.getColor(R.color.selection));
			}
			break;
		case 2:
			if (j == 0) {
				holder.tueHalf.setBackgroundColor(resources
						.getColor(R.color.selection));
			} else {
				holder.tueWhole.setBackgroundColor(resources
						.getColor(R.color.selection));
			}
			break;
		case 3:
			if (j == 0) {
				holder.wedHalf.setBackgroundColor(resources
						.getColor(R.color.selection));
			} else {
				holder.wedWhole.setBackgroundColor(resources
						.getColor(R.color.selection));
			}
			break;
		case 4:
			if (j == 0) {
				holder.thuHalf.setBackgroundColor(resources
						.getColor(R.color.selection));
			} else {
				holder.thuWhole.setBackgroundColor(resources
						.getColor(R.color.selection));
			}
			break;
		case 5:
			if (j == 0) {
				holder.friHalf.setBackgroundColor(resources
						.getColor(R.color.selection));
			} else {
				holder.friWhole.setBackgroundColor(resources
						.getColor(R.color.selection));
			}
			break;
		case 6:
			if (j == 0) {
				holder.satHalf.setBackgroundColor(resources
						.getColor(R.color.selection));
			} else {
				holder.satWhole.setBackgroundColor(resources
						.getColor(R.color.selection));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Handlers read isBook when clicked, not when bound. A free Half view sends title[position] to
	 * halfHourLabels[position]. A free Whole view sends halfHourLabels[position] to the next hour
	 * label, or 24:00 in the last row, which equalEndTime accepts. A booked cell passes its
	 * list_bd index instead. Example: a free monWhole in row 9 sends dates[1], 09:30 and 10:00.
	 */
	private void setClickListener(ViewHolder holder, final int position) {

		holder.monHalf.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isBook[position][1][0] == -1) {
					IntentClass(dates[1], title[position], halfHourLabels[position]);
				} else {
					IntentClass(isBook[position][1][0]);
				}
			}
		});

		holder.monWhole.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isBook[position][1][1] == -1) {
					IntentClass(dates[1], halfHourLabels[position], position + 1 < title.length ? title[position + 1] : "24:00");
				} else {
					IntentClass(isBook[position][1][1]);
				}
			}
		});

		holder.tueHalf.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isBook[position][2][0] == -1) {
					IntentClass(dates[2], title[position], halfHourLabels[position]);
				} else {
					IntentClass(isBook[position][2][0]);
				}
			}
		});

		holder.tueWhole.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isBook[position][2][1] == -1) {
					IntentClass(dates[2], halfHourLabels[position], position + 1 < title.length ? title[position + 1] : "24:00");
				} else {
					IntentClass(isBook[position][2][1]);
				}
			}
		});

		holder.wedHalf.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isBook[position][3][0] == -1) {
					IntentClass(dates[3], title[position], halfHourLabels[position]);
				} else {
					IntentClass(isBook[position][3][0]);
				}
			}
		});

		holder.wedWhole.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isBook[position][3][1] == -1) {
					IntentClass(dates[3], halfHourLabels[position], position + 1 < title.length ? title[position + 1] : "24:00");
				} else {
					IntentClass(isBook[position][3][1]);
				}
			}
		});

		holder.thuHalf.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isBook[position][4][0] == -1) {
					IntentClass(dates[4], title[position], halfHourLabels[position]);
				} else {
					IntentClass(isBook[position][4][0]);
				}
			}
		});

		holder.thuWhole.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isBook[position][4][1] == -1) {
					IntentClass(dates[4], halfHourLabels[position], position + 1 < title.length ? title[position + 1] : "24:00");
				} else {
					IntentClass(isBook[position][4][1]);
				}
			}
		});

		holder.friHalf.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isBook[position][5][0] == -1) {
					IntentClass(dates[5], title[position], halfHourLabels[position]);
				} else {
					IntentClass(isBook[position][5][0]);
				}
			}
		});

		holder.friWhole.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isBook[position][5][1] == -1) {
					IntentClass(dates[5], halfHourLabels[position], position + 1 < title.length ? title[position + 1] : "24:00");
				} else {
					IntentClass(isBook[position][5][1]);
				}
			}
		});

		holder.satHalf.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isBook[position][6][0] == -1) {
					IntentClass(dates[6], title[position], halfHourLabels[position]);
				} else {
					IntentClass(isBook[position][6][0]);
				}
			}
		});

		holder.satWhole.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isBook[position][6][1] == -1) {
					IntentClass(dates[6], halfHourLabels[position], position + 1 < title.length ? title[position + 1] : "24:00");
				} else {
					IntentClass(isBook[position][6][1]);
				}
			}
		});

		// Sunday uses column 0, matching the Sunday-first order of dates.
		holder.sunHalf.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isBook[position][0][0] == -1) {
					IntentClass(dates[0], title[position], halfHourLabels[position]);
				} else {
					IntentClass(isBook[position][0][0]);
				}
			}
		});

		holder.sunWhole.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isBook[position][0][1] == -1) {
					IntentClass(dates[0], halfHourLabels[position], position + 1 < title.length ? title[position + 1] : "24:00");
				} else {
					IntentClass(isBook[position][0][1]);
				}
			}
		});

	}

	/**
	 * Opens the booking form for a free slot only when roleFlag is set; otherwise the click has no
	 * effect.
	 */
	private void IntentClass(String ApplyDate, String StartTime, String EndTime) {
		if (roleFlag) {
			Intent intent = new Intent(context, NewBooking.class);
			intent.putExtra("MeetingRoomID", roomID);
			intent.putExtra("RoomName", roomName);
			intent.putExtra("ApplyDate", ApplyDate);
			intent.putExtra("StartTime", StartTime);
			intent.putExtra("EndTime", EndTime);
			context.startActivity(intent);
		}
	}

	/**
	 * position is a list_bd index taken from isBook. The booking's owner, if also in the role
	 * list, gets NewBooking with requestCode 3; anyone else gets BookingRoomApplyDetail.
	 * MeetingRoomID comes from the booking, RoomName from the adapter.
	 */
	private void IntentClass(int position) {

		Intent intent = new Intent();
		if (Globle.curUser.User_ID.equals(list_bd.get(position).get("User_ID"))
				&& roleFlag) {
			intent.setClass(context, NewBooking.class);
			intent.putExtra("requestCode", 3);
		} else {
			intent.setClass(context, BookingRoomApplyDetail.class);
		}
		intent.putExtra("id", list_bd.get(position).get("id"));
		intent.putExtra("MeetingRoomID", list_bd.get(position)
				.get("MeetingRoomID"));
		intent.putExtra("RoomName", roomName);
		intent.putExtra("ApplyDate", list_bd.get(position).get("ApplyDate"));
		intent.putExtra("StartTime", list_bd.get(position).get("StartTime"));
		intent.putExtra("EndTime", list_bd.get(position).get("EndTime"));
		intent.putExtra("User_ID", list_bd.get(position).get("User_ID"));
		intent.putExtra("UserApartment", list_bd.get(position)
				.get("UserApartment"));
		intent.putExtra("UserTel", list_bd.get(position).get("UserTel"));
		intent.putExtra("Topic", list_bd.get(position).get("Topic"));
		intent.putExtra("Participants", list_bd.get(position)
				.get("Participants"));
		intent.putExtra("ApplyStarus", list_bd.get(position)
				.get("ApplyStarus"));
		intent.putExtra("Rem", list_bd.get(position).get("Rem"));

		context.startActivity(intent);

	}

	/**
	 * Sets datePosition to the column whose date equals applyDate, or -1, and setBookingDataFlag
	 * reads it as the day index. The seven dates differ, so at most one column matches.
	 */
	private boolean equalDate(String applyDate) {
		// 判断Apply日期是否等于date[position]
		datePosition = -1;
		for (int i = 0; i < dates.length; i++) {
			if (applyDate.equals(dates[i])) {
				datePosition = i;
			}
		}
		return datePosition != -1 ? true : false;
	}

	/**
	 * True when startTime falls in row position. It also sets s_isHalf: true for a start on the
	 * hour (half 0), false for a start at :30 (half 1). Example: 08:30 against row 8 returns true
	 * with s_isHalf false.
	 */
	private boolean equalStartTime(String startTime, int position) {

		boolean bol = false;
		if (startTime.equals(title[position])) {
			bol = true;
			s_isHalf = true;
		} else if (startTime.equals(halfHourLabels[position])) {
			bol = true;
			s_isHalf = false;
		} else {
			bol = false;
		}
		return bol;
	}

	/**
	 * Decides whether row position lies in the booking's span, recomputing startPosition,
	 * endPosition, s_isHalf and e_isHalf from the two times on each call.
	 */
	private boolean equalEndTime(String startTime, String endTime, int position) {
		boolean bol = false;
		e_isHalf = false;
		// 24:00 appears in neither table, so it is mapped here to the last row with both halves
		// booked.
		endPosition = "24:00".equals(endTime) ? title.length - 1 : -1;
		startPosition = -1;
		// 判断是否到了结束点，若是则不画该条，到空即到位
		for (int i = 0; i < title.length; i++) {
			// An end on the hour, e.g. 10:00, ends in the row before (endPosition 9) with both
			// halves booked.
			if (endTime.equals(title[i])) {
				e_isHalf = false;
				endPosition = i - 1;
			}
			if (startTime.equals(title[i])) {
				s_isHalf = true;
				startPosition = i;
			}
		}

		for (int i = 0; i < halfHourLabels.length; i++) {
			// An end at :30, e.g. 10:30, stays in that row (endPosition 10) with only its first
			// half booked.
			if (endTime.equals(halfHourLabels[i])) {
				e_isHalf = true;
				endPosition = i;
			}
			if (startTime.equals(halfHourLabels[i])) {
				s_isHalf = false;
				startPosition = i;
			}
		}

		// The start row counts only for a start on the hour; a :30 start returns false and the
		// equalStartTime branch marks it. Later rows up to endPosition count. An unmatched start
		// leaves startPosition at -1, so every row up to endPosition counts. An unmatched end,
		// other than 24:00, leaves endPosition at -1 and no row counts.
		if (position == startPosition && position <= endPosition) {
			bol = s_isHalf;
		} else if (position > startPosition && position <= endPosition) {
			bol = true;
		} else {
			bol = false;
		}

		return bol;
	}
}
