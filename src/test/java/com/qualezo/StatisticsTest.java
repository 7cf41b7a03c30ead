/*
 * Opens each statistics screen as manager, switches its year spinner to 2012 through chartOf2012
 * and checks the drawing. The chart is rendered into a bitmap by draw, and its calls are read back
 * from Robolectric's ShadowCanvas. LEGACY graphics mode provides the recording shadow canvas these
 * checks need. Expected positions come from the chart's own origin and division size (getXpoint,
 * getXmargin, getYpoint, getYmargin), so the checks hold at any laid-out size. Expected counts and
 * amounts are those of the 2012 seed orders, except the class E and F counts, which are queried
 * live.
 */
package com.qualezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;

import com.qualezo.paidactivity.CustomerClassedActivity;
import com.qualezo.paidactivity.CustomerDetailActivity;
import com.qualezo.paidactivity.GongSiYeJiActivity;
import com.qualezo.paidactivity.KeHuFenLeiActivity;
import com.qualezo.paidactivity.KeHuJiaZhiFenXiActivity;
import com.qualezo.paidactivity.YuanGongYeJiActivity;
import com.qualezo.view.ChartView;
import com.qualezo.yidongxiaoshou.FenXiTongJiActivity;

/** The statistics screens for 2012, against the orders of seed.sql's statistics block. */
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class StatisticsTest extends AppTest {

	/** Waits for the chart of the first year, selects 2012 and returns the chart drawn for it. */
	private static View chartOf2012(Activity activity, int spinnerId, int areaId) {
		ViewGroup area = (ViewGroup) activity.findViewById(areaId);
		// The first chart is waited for and then removed, so the wait after selecting 2012 can
		// only be satisfied by the new chart.
		waitUntil(() -> area.getChildCount() == 1);
		area.removeAllViews();
		Spinner year = (Spinner) activity.findViewById(spinnerId);
		int i = 0;
		// Scans the spinner entries until one equals "2012"; i becomes that entry's position.
		while (!year.getAdapter().getItem(i).equals("2012"))
			i++;
		selectOnce(year, i);
		// A width above zero means layout has run; createBitmap rejects a zero width or height.
		waitUntil(() -> area.getChildCount() == 1 && area.getChildAt(0).getWidth() > 0);
		return area.getChildAt(0);
	}

	private static ShadowCanvas draw(View view) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		return shadowOf(canvas);
	}

	private static List<String> texts(ShadowCanvas canvas) {
		List<String> texts = new ArrayList<>();
		// Collects the text of every drawText call in drawing order.
		for (int i = 0; i < canvas.getTextHistoryCount(); i++)
			texts.add(canvas.getDrawnTextEvent(i).text);
		return texts;
	}

	@Test
	public void valueAnalysisSortsCustomersIntoClassesAndOpensOne() {
		login("manager");
		Activity tiles = Robolectric.buildActivity(FenXiTongJiActivity.class).setup().get();
		((GridView) tiles.findViewById(R.id.fenxitongji_gridView)).performItemClick(null, 0, 0);
		Intent open = nextStarted(tiles);
		assertEquals(KeHuJiaZhiFenXiActivity.class.getName(), open.getComponent().getClassName());
		Activity analysis = Robolectric.buildActivity(KeHuJiaZhiFenXiActivity.class, open).setup().get();
		ChartView chart = (ChartView) chartOf2012(analysis, R.id.khjzfx_Year, R.id.khjzfx_chartArea);
		// The axis origin and the size of one axis division, horizontally and vertically.
		int xp = chart.getXpoint(), xm = chart.getXmargin(), yp = chart.getYpoint(), ym = chart.getYmargin();

		// customers CUTJ01..04: orders 4, 3, 1, 1 and amounts 120000, 30000, 90000, 10000 (maxima 4 and 120000)
		ShadowCanvas canvas = draw(chart);
		int[] orders = { 4, 3, 1, 1 };
		double[] amounts = { 120000, 30000, 90000, 10000 };
		assertEquals(4, canvas.getCirclePaintHistoryCount());
		for (int i = 0; i < 4; i++) {
			// The largest order count (4) sits two divisions right of the origin, so CUTJ01 is at
			// xp + 2·xm and CUTJ03 (1 order) is at xp + 0.5·xm, within one pixel.
			assertEquals(xp + 2.0 * xm * orders[i] / 4, canvas.getDrawnCircle(i).centerX, 1);
			// Screen y grows downward, so amounts are subtracted: 120000 is two divisions up (yp −
			// 2·ym) and 30000 is half a division up.
			assertEquals(yp - 2.0 * ym * amounts[i] / 120000, canvas.getDrawnCircle(i).centerY, 1);
		}
		// Tick labels: order counts at 2.0 and 4.0, amounts in hundred thousands at 0.60 and 1.20
		// (120000).
		assertTrue(texts(canvas).containsAll(List.of("0", "2.0", "4.0", "0.60", "1.20", "金额（十万）")));

		// a tap in each quadrant lists that class: A many orders and large amount, B many small, C few large, D few small
		String[] classes = { "A类客户", "B类客户", "C类客户", "D类客户" };
		// Taps at 0.5 and 1.5 divisions fall either side of one division, that is half the maxima
		// (2 orders, 60000). So CUTJ01 (4, 120000) is A, CUTJ02 (3, 30000) is B, CUTJ03 (1, 90000)
		// is C and CUTJ04 (1, 10000) is D.
		float[][] taps = { { 1.5f, 1.5f }, { 1.5f, 0.5f }, { 0.5f, 1.5f }, { 0.5f, 0.5f } };
		for (int c = 0; c < 4; c++) {
			chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, xp + taps[c][0] * xm,
					yp - taps[c][1] * ym, 0));
			Intent list = nextStarted(analysis);
			assertEquals(classes[c], list.getStringExtra("show"));
			Activity classed = Robolectric.buildActivity(CustomerClassedActivity.class, list).setup().get();
			assertEquals(classes[c], text(classed.getWindow().getDecorView(), R.id.customerclassed_title));
			ListView rows = (ListView) classed.findViewById(R.id.customerclassed_listView);
			assertEquals(1, rows.getAdapter().getCount());
			View row = rows.getAdapter().getView(0, null, rows);
			assertEquals("客户ID:CUTJ0" + (c + 1), text(row, R.id.listview_content_t1));
			assertEquals("订单数量:" + orders[c], text(row, R.id.listview_content_t2));
			// Concatenating the double prints "120000.0", so the list must show each amount in
			// that form.
			assertEquals("总金额:" + amounts[c] + "元", text(row, R.id.listview_content_t3));
			// Only the class A row is opened, to check the detail screen.
			if (c == 0) {
				rows.performItemClick(row, 0, 0);
				View detail = Robolectric.buildActivity(CustomerDetailActivity.class, nextStarted(classed)).setup().get()
						.getWindow().getDecorView();
				waitUntil(() -> text(detail, R.id.customerdetail_custName).equals("华信机电"));
				assertEquals("CUTJ01", text(detail, R.id.customerdetail_custID));
				assertEquals("4", text(detail, R.id.customerdetail_ordercount));
				assertEquals("120000.0", text(detail, R.id.customerdetail_totalamount));
			}
		}
	}

	@Test
	public void classificationDrawsABarPerClass() throws Exception {
		login("manager");
		Activity activity = Robolectric.buildActivity(KeHuFenLeiActivity.class).setup().get();
		ShadowCanvas canvas = draw(chartOf2012(activity, R.id.khfl_Year, R.id.khfl_HistogramArea));
		// A-D one customer each (CUTJ01..04); E the potential customers without orders in 2012 (CUTJ05 and any
		// other seeded ones), F the remaining customers without orders in 2012 (CUTJ06 and others)
		String without = "FROM a_customer cu WHERE Corp_ID = 'demo' AND Cust_ID NOT IN"
				+ " (SELECT Cust_ID FROM a_order WHERE Corp_ID = 'demo' AND Order_Date LIKE '2012%') AND ";
		String potential = "(CustType = '潜在客户' OR EXISTS (SELECT 1 FROM a_chance ch WHERE ch.Cust_ID = cu.Cust_ID"
				+ " AND ch.Corp_ID = 'demo'))";
		// E and F are counted from the backend with the classification's criteria, so the test
		// follows whatever other customers the seed holds.
		int e = Integer.parseInt(backend.rows("SELECT COUNT(*) AS n " + without + potential).get(0).get("n"));
		int f = Integer.parseInt(backend.rows("SELECT COUNT(*) AS n " + without + "NOT " + potential).get(0).get("n"));
		int[] counts = { 1, 1, 1, 1, e, f };
		// Classes A to D hold 1 each, so the largest bar is max(1, e, f). For example, e = 3 and f
		// = 5 give 5.
		int max = Math.max(1, Math.max(e, f));
		assertEquals(6, canvas.getRectPaintHistoryCount());
		float unit = 0;
		// Takes the height per customer from a bar whose count equals max; one always exists,
		// since max is itself one of the counts.
		for (int i = 0; i < 6; i++)
			if (counts[i] == max)
				unit = (canvas.getDrawnRect(i).bottom - canvas.getDrawnRect(i).top) / max;
		for (int i = 0; i < 6; i++)
			assertEquals(counts[i] * unit, canvas.getDrawnRect(i).bottom - canvas.getDrawnRect(i).top, 0.01);
		// The largest count is printed as a double on the axis, such as "5.0".
		assertTrue(texts(canvas).contains((double) max + ""));
	}

	@Test
	public void companySalesByMonth() {
		login("manager");
		Activity activity = Robolectric.buildActivity(GongSiYeJiActivity.class).setup().get();
		ChartView chart = (ChartView) chartOf2012(activity, R.id.gsyjfx_Year, R.id.gsyjfx_chartArea);
		ShadowCanvas canvas = draw(chart);
		// July's 90000 is the highest month and sits five divisions up; January's 30000 sits at yp
		// − 5·ym/3.
		double[] months = { 30000, 10000, 40000, 0, 8000, 20000, 90000, 0, 12000, 0, 30000, 10000 };
		assertEquals(12, canvas.getCirclePaintHistoryCount());
		for (int m = 0; m < 12; m++) {
			// Month m is placed exactly m divisions right of the origin, with zero tolerance.
			assertEquals(chart.getXpoint() + m * chart.getXmargin(), canvas.getDrawnCircle(m).centerX, 0);
			assertEquals(chart.getYpoint() - 5.0 * chart.getYmargin() * months[m] / 90000, canvas.getDrawnCircle(m).centerY,
					1);
		}
		// Amounts are in ten thousands: 9.00 is the 90000 peak, and 1.80 is one fifth of it, the
		// first division.
		assertTrue(texts(canvas).containsAll(List.of("总金额（万）", "1.80", "9.00", "1月", "12月")));
	}

	@Test
	public void employeeSharesDrawnAsPie() throws Exception {
		login("manager");
		// dated 2020-12-31: its digits hold "2012", yet it is not an order of 2012
		backend.rows("INSERT INTO a_order (Order_ID, TotalAmount, Operator_ID, Order_Date, Corp_ID) VALUES ('ORTJ099', '50000', 'sales', '20201231', 'demo')");
		Activity activity = Robolectric.buildActivity(YuanGongYeJiActivity.class).setup().get();
		ShadowCanvas canvas = draw(chartOf2012(activity, R.id.ygyjfx_Year, R.id.ygyjfx_chartArea));
		// 2012: manager 132000, sales 118000 of 250000
		assertEquals(2, canvas.getArcPaintHistoryCount());
		assertEquals(0, canvas.getDrawnArc(0).startAngle, 0.01);
		// 132000 / 250000 = 0.528 gives a 190.08° slice for manager, drawn first from 0°.
		assertEquals(360 * 0.528, canvas.getDrawnArc(0).sweepAngle, 0.01);
		// The sales slice starts where manager's ends and sweeps 0.472 · 360 = 169.92°.
		assertEquals(360 * 0.528, canvas.getDrawnArc(1).startAngle, 0.01);
		assertEquals(360 * 0.472, canvas.getDrawnArc(1).sweepAngle, 0.01);
		assertTrue(canvas.getDrawnArc(0).paint.getColor() != canvas.getDrawnArc(1).paint.getColor());
		assertTrue(texts(canvas).containsAll(List.of("manager 52.80%", "sales 47.20%")));
	}
}
