/*
 * Holds the app's single XMPP connection and rebuilds it on every login. login drops the current
 * connection, then, on a new thread, disconnects the old one and connects with server settings
 * taken from resources. It registers a chat-message listener and a file-transfer listener, logs
 * in, and only then announces presence. Incoming chat bodies go through receiveMessage, which
 * stores them through MessageManager and broadcasts them for any open chat screen. The connection
 * field stays null until login completes, and remains null if login fails.
 */
package com.qualezo.manager;

import android.content.Context;
import android.content.Intent;

import com.qualezo.R;
import com.qualezo.listener.RecFileTransferListener;
import com.qualezo.model.IMMessage;
import com.qualezo.tool.LogUtil;
import com.qualezo.tool.NumberHelper;

import java.util.Calendar;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;

/**
 * 即时通讯的唯一连接，登录本程序后以当前用户建立（res: xmpp_host, xmpp_port, xmpp_service_name）
 */
public class XmppConnectionManager {
	/**
	 * Singleton, created eagerly.
	 */
	private static final XmppConnectionManager xmppConnectionManager = new XmppConnectionManager();
	private XMPPConnection connection;// 登录成功后才有

	private XmppConnectionManager() {
	}

	public static XmppConnectionManager getInstance() {
		return xmppConnectionManager;
	}

	public XMPPConnection getConnection() {
		return connection;
	}

	/**
	 * 在后台线程中换用新连接登录；收到的聊天消息存入聊天记录并广播 "roster.newmessage"，收到的文件交给 RecFileTransferListener
	 */
	public void login(Context context, final String user, final String password) {
		final Context app = context.getApplicationContext();
		final XMPPConnection old = connection;
		// Cleared at once, so callers such as ChatActivity see no connection while the new one is
		// being set up.
		connection = null;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The old connection is disconnected on the worker thread, not on the caller's
				// thread.
				if (old != null)
					old.disconnect();
				ConnectionConfiguration config = new ConnectionConfiguration(app.getString(R.string.xmpp_host),
						app.getResources().getInteger(R.integer.xmpp_port), app.getString(R.string.xmpp_service_name));
				config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
				config.setSendPresence(false);// 监听注册好后再上线，离线消息才不会漏掉
				XMPPConnection conn = new XMPPConnection(config);
				try {
					conn.connect();
					conn.addPacketListener(new PacketListener() {
						@Override
						public void processPacket(Packet packet) {
							receiveMessage(app, (Message) packet);
						}
					}, new MessageTypeFilter(Message.Type.chat));
					new FileTransferManager(conn).addFileTransferListener(new RecFileTransferListener(app));
					conn.login(user, password);
					conn.sendPacket(new Presence(Presence.Type.available));
					// Published only after login and presence succeed; on failure the field stays
					// null.
					connection = conn;
				} catch (XMPPException e) {
					LogUtil.e("XmppConnectionManager", e.toString());
					// The half-set-up connection is closed so its listeners stop.
					conn.disconnect();
				}
			}
		}).start();
	}

	private static void receiveMessage(Context context, Message message) {
		// Chat packets without a body are dropped, so nothing is stored or broadcast for them.
		if (message.getBody() == null)
			return;
		IMMessage msg = new IMMessage();
		msg.setContent(message.getBody());
		msg.setTime(NumberHelper.date2Str(Calendar.getInstance(), "yyyy-MM-dd HH:mm:ss"));
		// Strips the resource: "user1@server/phone" becomes "user1@server", which is the peer key
		// ChatActivity filters on.
		msg.setFromSubJid(message.getFrom().split("/")[0]);
		msg.setMsgType(0);
		// Saved before broadcasting, so the broadcast copy already carries its row id.
		MessageManager.getInstance(context).saveIMMessage(msg);
		Intent intent = new Intent("roster.newmessage");
		intent.putExtra("immessage.key", msg);
		context.sendBroadcast(intent);
	}
}
