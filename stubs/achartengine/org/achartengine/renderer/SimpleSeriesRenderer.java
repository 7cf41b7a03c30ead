// A small working replacement of achartengine, written from its callers: only the members this app calls,
// plus what GraphicalView reads.
package org.achartengine.renderer;

/** The colour of one slice. */
public class SimpleSeriesRenderer {

	private int color;

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}
}
