/*
 * Feeds a list of MainPageItem entries to a grid. Each gridview_content cell is filled with the
 * item's background, icon and name.
 */
package com.qualezo.adpter;

import java.util.List;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualezo.R;
import com.qualezo.model.MainPageItem;

/**
 * 功能菜单的GridView适配器
 */
public class MyGridViewAdapter extends BaseAdapter {

	private final Context context;
	/**
	 * Held by reference, so callers that change the list must call notifyDataSetChanged for the
	 * grid to follow.
	 */
	private final List<MainPageItem> list;

	public MyGridViewAdapter(Context context, List<MainPageItem> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so ids shift if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell keeps its old item's look until the next three lines overwrite its
		// background, image and text.
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.gridview_content, parent, false);
		MainPageItem item = list.get(position);
		convertView.setBackgroundResource(item.getBackground());
		((ImageView) convertView.findViewById(R.id.gridview_content_iv)).setImageResource(item.getImageresource());
		((TextView) convertView.findViewById(R.id.gridview_content_tv)).setText(item.getName());
		return convertView;
	}
}
