// A small working replacement of achartengine, written from its callers: only the members this app calls.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

/**
 * A pie chart: slice i takes value i's share of the full circle, starting at 0 degrees and going clockwise, in the
 * colour of series renderer i (renderers repeat when there are fewer). Each slice's category is written beside it
 * in the labels colour, and a legend below the pie repeats colour and category.
 */
public class GraphicalView extends View {

	private final CategorySeries series;
	private final DefaultRenderer renderer;

	GraphicalView(Context context, CategorySeries series, DefaultRenderer renderer) {
		super(context);
		this.series = series;
		this.renderer = renderer;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int n = series.getItemCount();
		int[] margins = renderer.getMargins(); // top, left, bottom, right
		float legendSize = renderer.getLegendTextSize();
		float legendTop = getHeight() - margins[2] - n * (legendSize + 6);
		float left = margins[1];
		float right = getWidth() - margins[3];
		float top = margins[0];
		Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
		text.setColor(renderer.getLabelsColor());

		double total = 0;
		for (int i = 0; i < n; i++)
			total += series.getValue(i);
		if (total > 0 && renderer.getSeriesRendererCount() > 0) {
			float cx = (left + right) / 2;
			float cy = (top + legendTop) / 2;
			// room beside the pie for the labels
			float radius = Math.max(0, Math.min(right - left, legendTop - top) / 2 - renderer.getLabelsTextSize() * 2);
			RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
			text.setTextSize(renderer.getLabelsTextSize());
			float start = 0;
			for (int i = 0; i < n; i++) {
				float sweep = (float) (series.getValue(i) / total * 360);
				canvas.drawArc(oval, start, sweep, true, slicePaint(i));
				double middle = Math.toRadians(start + sweep / 2);
				float x = cx + (float) Math.cos(middle) * (radius + 6);
				float y = cy + (float) Math.sin(middle) * (radius + 6);
				text.setTextAlign(Math.cos(middle) < 0 ? Paint.Align.RIGHT : Paint.Align.LEFT);
				canvas.drawText(series.getCategory(i), x, y, text);
				start += sweep;
			}
		}

		text.setTextSize(legendSize);
		text.setTextAlign(Paint.Align.LEFT);
		float y = legendTop;
		for (int i = 0; i < n && renderer.getSeriesRendererCount() > 0; i++) {
			canvas.drawRect(left, y, left + legendSize, y + legendSize, slicePaint(i));
			canvas.drawText(series.getCategory(i), left + legendSize + 6, y + legendSize, text);
			y += legendSize + 6;
		}
	}

	private Paint slicePaint(int i) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(renderer.getSeriesRendererAt(i % renderer.getSeriesRendererCount()).getColor());
		return paint;
	}
}
