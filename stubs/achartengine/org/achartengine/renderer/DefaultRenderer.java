// A small working replacement of achartengine, written from its callers: only the members this app calls,
// plus what GraphicalView reads.
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/** How a pie is drawn: slice colours (one renderer per value, in order), text sizes and colour, margins. */
public class DefaultRenderer {

	private final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();
	private float legendTextSize = 12;
	private float labelsTextSize = 10;
	private int labelsColor = Color.LTGRAY;
	/** top, left, bottom, right */
	private int[] margins = { 20, 30, 10, 20 };

	public void setLegendTextSize(float size) {
		legendTextSize = size;
	}

	public void setLabelsTextSize(float size) {
		labelsTextSize = size;
	}

	public void setLabelsColor(int color) {
		labelsColor = color;
	}

	public void setMargins(int[] margins) {
		this.margins = margins;
	}

	/** This replacement draws a still chart: zoom, pan and clicks are accepted and have no effect. */
	public void setZoomEnabled(boolean enabled) {
	}

	public void setPanEnabled(boolean enabled) {
	}

	public void setClickEnabled(boolean enabled) {
	}

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		renderers.add(renderer);
	}

	public int getSeriesRendererCount() {
		return renderers.size();
	}

	public SimpleSeriesRenderer getSeriesRendererAt(int index) {
		return renderers.get(index);
	}

	public float getLegendTextSize() {
		return legendTextSize;
	}

	public float getLabelsTextSize() {
		return labelsTextSize;
	}

	public int getLabelsColor() {
		return labelsColor;
	}

	public int[] getMargins() {
		return margins;
	}
}
