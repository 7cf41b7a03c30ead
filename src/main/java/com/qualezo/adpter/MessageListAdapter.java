/*
 * Feeds a one-to-one chat ListView, picking each IMMessage's row layout by message type: 0
 * incoming text, 1 outgoing text, 2 incoming file, 3 outgoing file. Incoming file rows carry
 * receive, reject, open and open-folder controls that all go through OnItemChildClickListener.
 * Receive and reject are forwarded to the owner's Handler as a Message carrying the row's message,
 * while the two open controls act locally. Long-pressing any message text shows a popup whose
 * button copies that text. refreshList swaps the backing list and scrolls to the newest row.
 */
package com.qualezo.adpter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.qualezo.R;
import com.qualezo.model.Chat_User;
import com.qualezo.model.IMMessage;
import com.qualezo.shujucaiji.FileExplorerActivity;
import com.qualezo.tool.Copy_PasteUtil;
import com.qualezo.tool.FilePath;
import com.qualezo.tool.FileUtil;
import com.qualezo.tool.LogUtil;
import com.qualezo.tool.StringUtil;

import java.io.File;
import java.util.List;

/**
 * 聊天记录适配器
 * 
 */
public class MessageListAdapter extends BaseAdapter {

	private Context context;
	private List<IMMessage> items;
	private ListView adapterList;
	private Chat_User user;
	private String to;
	/**
	 * Receives the receive/reject Messages built in OnItemChildClickListener.onClick.
	 */
	private Handler handler;
	public static final String BUNDLE_KEY_LISTDATA = "listdata";
	public static final int CLICK_INDEX_RECEIVE = 0;
	public static final int CLICK_INDEX_REJECT = 1;
	private LayoutInflater inflater;

	public MessageListAdapter(Context context, Chat_User user, String to, List<IMMessage> items,
			ListView adapterList, Handler handler) {
		this.context = context;
		this.items = items;
		this.adapterList = adapterList;
		this.user = user;
		this.to = to;
		this.handler = handler;
	}

	/**
	 * Replaces the list reference rather than editing it, redraws, then jumps to the last row so
	 * the newest message shows.
	 */
	public void refreshList(List<IMMessage> items) {
		this.items = items;
		this.notifyDataSetChanged();
		adapterList.setSelection(items.size() - 1);
	}

	@Override
	public int getCount() {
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
		// A fresh row is inflated on every call and convertView is not reused, so a row never
		// keeps another type's layout.
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		IMMessage message = items.get(position);
		if (message.getMsgType() == 0) {
			convertView = inflater
					.inflate(R.layout.formclient_chat_in, null);
		} else if (message.getMsgType() == 1) {
			convertView = inflater.inflate(R.layout.formclient_chat_out,
					null);
		} else if(message.getMsgType()==2){
			convertView = inflater.inflate(R.layout.formclient_file_in,null);
			TextView receive = (TextView) convertView.findViewById(R.id.file_receive);
			TextView reject = (TextView) convertView.findViewById(R.id.file_reject);
			TextView open = (TextView) convertView.findViewById(R.id.file_open);
			TextView openfile=(TextView) convertView.findViewById(R.id.file_openfile);
			// The completed-transfer prefix is tested first because it also starts with 文件接收,
			// which the next test matches and would only hide the two buttons without showing the
			// open controls.
			if(message.getContent().startsWith("文件接收完毕")){
			    receive.setVisibility(View.GONE);
			    reject.setVisibility(View.GONE);
			    open.setVisibility(View.VISIBLE);
			    openfile.setVisibility(View.VISIBLE);
			}else if(message.getContent().equals("你取消了文件传输。") || message.getContent().startsWith("文件接收")||message.getContent().startsWith("接收文件")){
				receive.setVisibility(View.GONE);
			    reject.setVisibility(View.GONE);
			}
			// The constructor chosen for each control decides which branch its onClick takes.
			receive.setOnClickListener(new OnItemChildClickListener(CLICK_INDEX_RECEIVE,position));
			reject.setOnClickListener(new OnItemChildClickListener(CLICK_INDEX_REJECT,position));
			open.setOnClickListener(new OnItemChildClickListener(message.getContent()));
			openfile.setOnClickListener(new OnItemChildClickListener(true));
		} else if(message.getMsgType() == 3) {
			convertView = inflater.inflate(R.layout.formclient_file_out,
					null);
		}

		TextView useridView = (TextView) convertView
				.findViewById(R.id.formclient_row_userid);
		TextView dateView = (TextView) convertView
				.findViewById(R.id.formclient_row_date);
		final TextView msgView = (TextView) convertView
				.findViewById(R.id.formclient_row_msg);
		// Types 0 and 2 come from the peer, labelled with the contact's name, else a name derived
		// from the jid in to; with neither, the label keeps its layout text.
		if(message.getMsgType()==0 || message.getMsgType() ==2){
		    if(user!=null){
			useridView.setText(user.getName());
		    }else if(to != null){
			useridView.setText(StringUtil.getUserNameByJid(to));
		     }
		}else{
		useridView.setText("我");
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
	 * The 50x50 popup is drawn with its y at the view's screen top minus its height, so it sits
	 * just above the pressed text. Focusable, outside-touchable and given a background, it closes
	 * on a tap elsewhere or after the copy button puts the trimmed text on the clipboard.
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
				Copy_PasteUtil.setClipBoard(context, msgView.getText().toString()
						.trim());
			}
		});
	}
	/**
	 * The boolean constructor sets open, the String one sets a non-null fileName, and the index
	 * one leaves both unset, which routes its clicks to the handler.
	 */
	class OnItemChildClickListener implements View.OnClickListener{
		private int clickIndex ;
		private int position;
		private String fileName;
		private boolean open=false;
		public OnItemChildClickListener(int clickIndex,int position){
			this.clickIndex=clickIndex;
			this.position=position;
		}
		public OnItemChildClickListener(boolean open){
			this.open=open;
		}
		/**
		 * Takes the text between the first and second colon and cuts it at its last '(', so
		 * "x:report.pdf(12KB)" gives "report.pdf". Text without a colon yields an empty name,
		 * which still takes the open-file branch.
		 */
		public OnItemChildClickListener(String content){
			if(content.contains(":")){
				int dotIndex=content.split(":")[1].lastIndexOf("(");
				if(dotIndex<0){
					fileName=content.split(":")[1];
				}else{
					fileName=content.split(":")[1].substring(0, dotIndex);
				}
			}else{
				fileName="";
			}
		}
		@Override
		public void onClick(View v){
			if(open){
				Intent intent = new Intent();
				intent.setClass(context, FileExplorerActivity.class);
				intent.putExtra("path", FilePath.getPath(context, "/rec/"));
				context.startActivity(intent);
			}else if(fileName != null){
				// Looks the parsed name up under the receive folder; a missing file gives a toast
				// instead of opening anything.
				File file = new File(FilePath.getPath(context, "/rec/"+fileName));
				LogUtil.e("文件路径", file.getAbsolutePath()+"");
				if(file.exists()){
				    FileUtil.openFile(context, file);
				}else{
					Toast.makeText(context, "在指定路径下找不到该文件！", Toast.LENGTH_LONG).show();
				}
			}else {
				// what is CLICK_INDEX_RECEIVE or CLICK_INDEX_REJECT, arg1 the row, and the row's
				// IMMessage travels in the bundle, so the cast needs IMMessage to be Parcelable.
				Message msg = new Message();
				msg.what = clickIndex;
				msg.arg1 = position;
				Bundle b = new Bundle();
				b.putParcelable(BUNDLE_KEY_LISTDATA,
						(Parcelable)items.get(position));
				msg.setData(b);
				handler.sendMessage(msg);	
			}
		}
	}
}
