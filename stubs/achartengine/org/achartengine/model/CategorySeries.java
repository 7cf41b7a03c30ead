// A small working replacement of achartengine, written from its callers: only the members this app calls,
// plus what GraphicalView reads.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** Named values, one slice of a pie each. */
public class CategorySeries {

	private final List<String> categories = new ArrayList<String>();
	private final List<Double> values = new ArrayList<Double>();

	/** The title is not drawn. */
	public CategorySeries(String title) {
	}

	public void add(String category, double value) {
		categories.add(category);
		values.add(value);
	}

	public int getItemCount() {
		return values.size();
	}

	public String getCategory(int index) {
		return categories.get(index);
	}

	public double getValue(int index) {
		return values.get(index);
	}
}
