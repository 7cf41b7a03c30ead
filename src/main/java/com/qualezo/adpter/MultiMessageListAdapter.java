/*
 * Feeds a group-chat ListView, choosing each row's layout by sender. A message whose sender
 * sub-jid equals the current user's name gets the outgoing layout labelled 我, and any other
 * message gets the incoming layout labelled with that sub-jid. refreshList swaps the list and
 * scrolls to the newest row. A long press on message text offers to copy it.
 */
package com.qualezo.adpter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.qualezo.R;
import com.qualezo.model.IMMessage;
import com.qualezo.tool.Copy_PasteUtil;
import com.qualezo.tool.LogUtil;

import java.util.List;

public class MultiMessageListAdapter extends BaseAdapter {

	private Context context;
	private List<IMMessage> items;
	private ListView adapterList;
	// 当前用户的名称
	private String userName;
	private LayoutInflater inflater;

	public MultiMessageListAdapter(Context context, String userName,
			List<IMMessage> items, ListView adapterList) {
		this.context = context;
		this.items = items;
		this.adapterList = adapterList;
		this.userName = userName;
		LogUtil.i("userName", userName);
	}

	public void refreshList(List<IMMessage> items) {
		this.items = items;
		this.notifyDataSetChanged();
		adapterList.setSelection(items.size() - 1);
	}

	@Override
	public int getCount() {
		// A null list is shown as empty.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// No view recycling: a new row is inflated on every call so an in row and an out row never
		// swap layouts.
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		IMMessage message = items.get(position);
		// userName + "" turns a null name into the text "null", so equals never gets null.
		// getFromSubJid itself must not return null.
		if (message.getFromSubJid().equals(userName + "")) {
			convertView = inflater.inflate(R.layout.formclient_chat_out, null);
		} else {
			convertView = inflater.inflate(R.layout.formclient_chat_in, null);
		}

		TextView useridView = (TextView) convertView
				.findViewById(R.id.formclient_row_userid);
		TextView dateView = (TextView) convertView
				.findViewById(R.id.formclient_row_date);
		final TextView msgView = (TextView) convertView
				.findViewById(R.id.formclient_row_msg);

		// Repeats the sender test so the label matches the layout chosen above.
		if (message.getFromSubJid().equals(userName + "")) {
			useridView.setText("我");
		} else {
			useridView.setText(message.getFromSubJid());
		}

		dateView.setText(message.getTime());
		msgView.setText(message.getContent());
		msgView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showPopUp(v, msgView);
				return true;
			}
		});
		return convertView;
	}

	/**
	 * Same copy popup as the one-to-one list: 50x50, its bottom edge at the top of the pressed
	 * view, closed by an outside tap or after copying the trimmed text.
	 */
	private void showPopUp(View v, final TextView msgView) {
		View layout = LayoutInflater.from(context).inflate(
				R.layout.popup_window, null);
		final PopupWindow popupWindow = new PopupWindow(layout, 50, 50);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, location[0], 
			    location[1] - popupWindow.getHeight());
		Button btnCopy = (Button) layout.findViewById(R.id.btnCopy);
		btnCopy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				Copy_PasteUtil.setClipBoard(context, msgView.getText()
						.toString().trim());
			}
		});
	}
}
