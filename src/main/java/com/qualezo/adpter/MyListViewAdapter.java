/*
 * Binds a page of at most ten rows from a list of string maps to three text views per row. The
 * flag given at construction chooses which map keys fill those views and how they look. The
 * current page is set with setIndex, and getCount and getView both offset into the list by index
 * times ten. A caller must therefore change the index and then refresh the list view for a new
 * page to appear.
 */
package com.qualezo.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualezo.R;
import com.qualezo.tool.ViewHolder;

import java.util.List;
import java.util.Map;

public class MyListViewAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<Map<String, String>> list;
	/**
	 * Chooses the field mapping used in getView; the two-argument constructor leaves it at 0, the
	 * generic Title1 to Title3 layout.
	 */
	private int flag = 0;
	private int VIEW_COUNT=10;
	/**
	 * Zero-based page number; it stays 0 until setIndex is called.
	 */
	private int index;

	public MyListViewAdapter(Context mContext, List<Map<String, String>> list,
			int flag) {
		this.list = list;
		mInflater = LayoutInflater.from(mContext);
		this.flag = flag;
	}
	public MyListViewAdapter(Context mContext, List<Map<String, String>> list) {
		this.list = list;
		mInflater = LayoutInflater.from(mContext);
	}

	public int getCount() {
		// Rows left on this page, capped at ten: with index 2 and 25 items, 30 < 25 fails, so it
		// returns 25 - 20 = 5; with 35 items, 30 < 35 holds and it returns 10.
		return index*VIEW_COUNT+VIEW_COUNT<list.size()?VIEW_COUNT:list.size()-index*VIEW_COUNT;
	}

	public Object getItem(int position) {
		// Returns the row position itself, not the map, so callers must read the list data
		// themselves.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.listview_content, null);
			holder.t1 = (TextView) convertView.findViewById(R.id.listview_content_t1);
			holder.t2 = (TextView) convertView.findViewById(R.id.listview_content_t2);
			holder.t3 = (TextView) convertView.findViewById(R.id.listview_content_t3);
			convertView.setTag(holder);

		} else {

			holder = (ViewHolder) convertView.getTag();
		}

		switch (flag) {
		case 0:
			// Row data is read at index*VIEW_COUNT+position, so page 2, row 3 reads list item 23.
			// Without Title3 the row becomes two lines: t2 is hidden and Title2 moves into t3.
			if(list.get(index*VIEW_COUNT+position).get("Title3") == null){
				holder.t1.setText(list.get(index*VIEW_COUNT+position).get("Title1"));
				holder.t3.setText(list.get(index*VIEW_COUNT+position).get("Title2"));
				holder.t2.setVisibility(View.GONE);
				holder.t1.setTextSize(18);
				holder.t3.setTextSize(15);
			}else{
				holder.t1.setText(list.get(index*VIEW_COUNT+position).get("Title1"));
				holder.t2.setText(list.get(index*VIEW_COUNT+position).get("Title2"));
				holder.t3.setText(list.get(index*VIEW_COUNT+position).get("Title3"));
			}
			break;
		case 12://文件管理
			holder.t1.setText("作者:" + list.get(index*VIEW_COUNT+position).get("Author"));
			holder.t3.setText("文件名:" + list.get(index*VIEW_COUNT+position).get("FileName"));
			holder.t1.setTextSize(18);
			holder.t3.setTextSize(15);
			holder.t2.setVisibility(View.GONE);
			break;
		case 13://产品
			holder.t2.setVisibility(View.GONE);
			holder.t1.setText("产品:" + list.get(index*VIEW_COUNT+position).get("Product_Name"));
			holder.t1.setTextSize(18);
			holder.t3.setText("金额:" + list.get(index*VIEW_COUNT+position).get("Amount") + "元");
			holder.t3.setTextSize(15);
			break;
		case 17://订单与物流
			holder.t1.setText("客户ID:" + list.get(index*VIEW_COUNT+position).get("Cust_ID"));
			holder.t2.setText("订单数量:" + list.get(index*VIEW_COUNT+position).get("OrderCount"));
			holder.t3.setText("总金额:" + list.get(index*VIEW_COUNT+position).get("TotalAmount")+ "元");
			break;
		case 18://会议室
			holder.t1.setText("会议室:" + list.get(index*VIEW_COUNT+position).get("RoomName"));
			holder.t2.setText("位置:" + list.get(index*VIEW_COUNT+position).get("Locate"));
			holder.t3.setText("电话:" + list.get(index*VIEW_COUNT+position).get("Tel"));
			break;
		default:
			break;
		}
		return convertView;
	}
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
}
