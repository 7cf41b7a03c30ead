/*
 * Runs a one-to-one chat with the jid passed as extra "to". It loads that peer's stored history
 * from MessageManager, sends typed text over the shared XMPP connection, and saves that text as an
 * outgoing message. It appends incoming "roster.newmessage" broadcasts whose sender matches the
 * peer. File rows are driven through a Handler. The list adapter posts accept and reject clicks,
 * while receive progress and outcome codes update a progress bar and rewrite the row's content,
 * which is then saved back. The static to holds the peer of the most recently resumed chat screen.
 */
package com.qualezo.other;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.qualezo.R;
import com.qualezo.adpter.MessageListAdapter;
import com.qualezo.listener.RecFileTransferListener;
import com.qualezo.manager.MessageManager;
import com.qualezo.manager.XmppConnectionManager;
import com.qualezo.model.IMMessage;
import com.qualezo.tool.NumberHelper;
import com.qualezo.tool.StringUtil;

import java.util.Calendar;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;

/**
 * 与 "to"（jid）的单人聊天：聊天记录、发送、接收消息和文件
 */
public class ChatActivity extends Activity {
	/**
	 * Set on every resume and not cleared when the screen leaves, so it keeps the last peer.
	 */
	private static String to;// 前台聊天页的对象
	private String peer;// 本页的聊天对象
	private List<IMMessage> messages;
	private MessageListAdapter adapter;
	private EditText content;
	private ProgressBar progress;
	/**
	 * Index into messages of the file being received.
	 */
	private int fileRow;// 正在接收的文件所在行

	public static String getTo() {
		return to;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chat);
		peer = getIntent().getStringExtra("to");
		((TextView) findViewById(R.id.to_chat_name)).setText(StringUtil.getUserNameByJid(peer));
		findViewById(R.id.chat_head).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ChatActivity.this, FriendInfoActivity.class).putExtra("to", peer));
			}
		});
		content = (EditText) findViewById(R.id.chat_content);
		progress = (ProgressBar) findViewById(R.id.formclient_pb);
		ListView list = (ListView) findViewById(R.id.chat_list);
		// The adapter gets this same list object, so later adds followed by refreshList show up in
		// the view.
		messages = MessageManager.getInstance(this).getMessageListByFrom(peer);
		adapter = new MessageListAdapter(this, null, peer, messages, list, handler);
		list.setAdapter(adapter);
		findViewById(R.id.chat_sendbtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		// Registered in onCreate and unregistered in onDestroy, so messages keep arriving while
		// the screen is in the background.
		registerReceiver(receiver, new IntentFilter("roster.newmessage"), Context.RECEIVER_NOT_EXPORTED);
	}

	@Override
	protected void onResume() {
		super.onResume();
		to = peer;
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void send() {
		String text = content.getText().toString();
		XMPPConnection connection = XmppConnectionManager.getInstance().getConnection();
		// Blank or whitespace-only text is ignored before the connection is checked.
		if (text.trim().equals(""))
			return;
		// The connection is null while login is still running or after it failed.
		if (connection == null) {
			Toast.makeText(this, "未连接到聊天服务器", Toast.LENGTH_SHORT).show();
			return;
		}
		org.jivesoftware.smack.packet.Message packet = new org.jivesoftware.smack.packet.Message(peer,
				org.jivesoftware.smack.packet.Message.Type.chat);
		packet.setBody(text);
		connection.sendPacket(packet);
		IMMessage msg = new IMMessage();
		msg.setContent(text);
		msg.setTime(NumberHelper.date2Str(Calendar.getInstance(), "yyyy-MM-dd HH:mm:ss"));
		// Outgoing messages are also stored under the peer's jid, so getMessageListByFrom returns
		// both directions of this chat.
		msg.setFromSubJid(peer);
		msg.setMsgType(1);
		MessageManager.getInstance(this).saveIMMessage(msg);
		content.setText("");
		messages.add(msg);
		adapter.refreshList(messages);
	}

	/** 收到的消息（RecFileTransferListener 和连接的消息监听发出） */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			IMMessage msg = intent.getParcelableExtra("immessage.key");
			// Messages from other peers are dropped here; those from the connection listener are
			// already in the database.
			if (msg != null && msg.getFromSubJid().equals(peer)) {
				messages.add(msg);
				adapter.refreshList(messages);
			}
		}
	};

	/** 文件行的按钮（MessageListAdapter）和接收进度（RecFileTransferListener） */
	@SuppressLint("HandlerLeak")
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// arg1 is a row index into messages for the click and state codes, and the progress
			// value for code 3.
			switch (msg.what) {
			case MessageListAdapter.CLICK_INDEX_RECEIVE:
				// Remembered so the later outcome codes can refer to the same row.
				fileRow = msg.arg1;
				setFileState(fileRow, "接收文件:");
				RecFileTransferListener.receiveFile(ChatActivity.this, handler, fileRow,
						(IMMessage) msg.getData().getParcelable(MessageListAdapter.BUNDLE_KEY_LISTDATA));
				break;
			case MessageListAdapter.CLICK_INDEX_REJECT:
				// A pending request is rejected if one is still found; the row's text is changed
				// and saved either way.
				FileTransferRequest request = RecFileTransferListener.getRequest(messages.get(msg.arg1));
				if (request != null)
					RecFileTransferListener.rejectFile(request);
				messages.get(msg.arg1).setContent("你取消了文件传输。");
				saveFileState(msg.arg1);
				break;
			// Codes 2 to 6 are receive progress and outcomes. Code 2 resets the bar and shows it.
			case 2:// 开始接收
				progress.setProgress(0);
				progress.setVisibility(View.VISIBLE);
				break;
			case 3:
				progress.setProgress(msg.arg1);
				break;
			case 4:
				setFileState(msg.arg1, "文件接收已取消:");
				break;
			case 5:
				setFileState(msg.arg1, "文件接收完毕:");
				break;
			case 6:
				setFileState(msg.arg1, "文件接收失败:");
				break;
			}
		}
	};

	/** 文件行内容改为 "前缀:文件名(大小)" */
	private void setFileState(int row, String prefix) {
		// Keeps everything after the first colon. "接收文件:a.txt(3KB)" with prefix "文件接收完毕:" becomes
		// "文件接收完毕:a.txt(3KB)". With no colon, indexOf gives -1 and the whole text follows the
		// prefix.
		IMMessage msg = messages.get(row);
		String text = msg.getContent();
		msg.setContent(prefix + text.substring(text.indexOf(':') + 1));
		// Only the receiving state keeps the bar visible; every other prefix hides it.
		if (!prefix.equals("接收文件:"))
			progress.setVisibility(View.GONE);
		saveFileState(row);
	}

	private void saveFileState(int row) {
		// Saves the changed row, then redraws the list.
		MessageManager.getInstance(this).updateContent(messages.get(row));
		adapter.refreshList(messages);
	}
}
