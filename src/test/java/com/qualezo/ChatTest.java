package com.qualezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.qualezo.listener.RecFileTransferListener;
import com.qualezo.manager.XmppConnectionManager;
import com.qualezo.other.ChatActivity;
import com.qualezo.other.FriendInfoActivity;
import com.qualezo.tool.FilePath;

/** Chat with a colleague over prosody; the colleague (manager) is a second Smack client. */
public class ChatTest extends AppTest {
	/**
	 * The peer's bare JID, passed to the chat screen in its "to" extra.
	 */
	static final String MANAGER = "manager@localhost";
	/**
	 * Set by connectBoth in each test and disconnected after it.
	 */
	XMPPConnection peer;

	@After
	public void closePeer() {
		peer.disconnect();
	}

	/** A colleague's own chat client. */
	static XMPPConnection connect(String user) throws Exception {
		// The service name localhost is why every JID in these tests ends in @localhost.
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "localhost");
		// With security disabled, the connection logs in over plain XMPP with no TLS step.
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection connection = new XMPPConnection(config);
		connection.connect();
		// The password equals the user name, the same rule AppTest.login uses when it types the
		// user into both fields.
		connection.login(user, user);
		return connection;
	}

	/** The colleague connects, and sales logs in to the app, which connects as sales. */
	void connectBoth() throws Exception {
		peer = connect("manager");
		login("sales");
		// The app connects on its own after login, so sends and file offers wait until it has a
		// connection to address.
		waitUntil(() -> XmppConnectionManager.getInstance().getConnection() != null);
	}

	static ChatActivity open(Intent intent) {
		return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
	}

	void say(String text) {
		// A chat-type message to the sales bare JID, which the open chat screen shows as a new
		// row.
		Message msg = new Message("sales@localhost", Message.Type.chat);
		msg.setBody(text);
		peer.sendPacket(msg);
	}

	/** The rows as the list shows them: "sender: text". */
	static List<String> rows(ChatActivity chat) {
		// Rows are built through the adapter's getView, so every message is read, including rows
		// not laid out on screen.
		ListView list = chat.findViewById(R.id.chat_list);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// The list labels its own messages 我, so a sent line reads "我: text" and a received
			// one "manager: text".
			rows.add(((TextView) row.findViewById(R.id.formclient_row_userid)).getText() + ": "
					+ ((TextView) row.findViewById(R.id.formclient_row_msg)).getText());
		}
		return rows;
	}

	@Test
	public void messagesBothWaysAreKept() throws Exception {
		connectBoth();
		// The collector is made before the app sends, so the packet cannot arrive before anything
		// is listening for it.
		PacketCollector inbox = peer.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		ChatActivity chat = open(new Intent().putExtra("to", MANAGER));
		type(chat, R.id.chat_content, "报价明天发");
		chat.findViewById(R.id.chat_sendbtn).performClick();
		// nextResult waits up to 5000 ms for the packet the app sent.
		assertEquals("报价明天发", ((Message) inbox.nextResult(5000)).getBody());
		say("好的");
		waitUntil(() -> rows(chat).size() == 2);
		// Finishing and reopening shows the two messages were kept, not just held by the first
		// screen.
		chat.finish();
		assertEquals(List.of("我: 报价明天发", "manager: 好的"), rows(open(new Intent().putExtra("to", MANAGER))));
	}

	/** The colleague sends a file; the app shows its notification. */
	OutgoingFileTransfer sendFile(File file) throws Exception {
		return sendFile(peer, file);
	}

	static OutgoingFileTransfer sendFile(XMPPConnection from, File file) throws Exception {
		// writeString uses UTF-8, so the four CJK characters take 3 bytes each, 12 bytes, which is
		// the (12B) shown in receivesAFile.
		Files.writeString(file.toPath(), "季度计划");
		OutgoingFileTransfer out = new FileTransferManager(from).createOutgoingFileTransfer(
				XmppConnectionManager.getInstance().getConnection().getUser());
		out.sendFile(file, "plan");
		// A count of one means the app got the offer; callers that send twice need the app to
		// replace its notification, since the count must still be one.
		waitUntil(() -> shadowOf(notifications()).size() == 1);
		return out;
	}

	static NotificationManager notifications() {
		return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
	}

	static void clickFileButton(ChatActivity chat, int row, int id) {
		ListView list = chat.findViewById(R.id.chat_list);
		// A fresh row view from getView carries that row's buttons; idling then runs what the
		// click posted.
		list.getAdapter().getView(row, null, list).findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void receivesAFile() throws Exception {
		connectBoth();
		File sent = File.createTempFile("plan", ".txt");
		OutgoingFileTransfer out = sendFile(sent);
		Notification note = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals("manager给你发送了文件。", note.extras.getString(Notification.EXTRA_TEXT));
		// getSavedIntent gives the intent inside the notification's PendingIntent, so the chat
		// opens as a tap on the notification would.
		ChatActivity chat = open(shadowOf(note.contentIntent).getSavedIntent());
		assertEquals(List.of("manager: " + sent.getName() + "(12B)"), rows(chat));
		clickFileButton(chat, 0, R.id.file_receive);
		waitUntil(() -> rows(chat).get(0).startsWith("manager: 文件接收完毕:"));
		// FilePath resolves the rec folder for this screen, where the received copy is expected
		// under the sender's file name.
		File got = new File(FilePath.getPath(chat, "/rec/" + sent.getName()));
		assertEquals("季度计划", Files.readString(got.toPath()));
		// Waiting for the sender to finish keeps closePeer from cutting the transfer short.
		waitUntil(out::isDone);
	}

	@Test
	public void theFileNotificationOpensTheLatestSendersChat() throws Exception {
		connectBoth();
		sendFile(File.createTempFile("plan", ".txt"));
		XMPPConnection admin = connect("admin");
		try {
			sendFile(admin, File.createTempFile("plan", ".txt"));
			// The text changes after admin's offer arrives, so this polls until the one
			// notification names the latest sender.
			waitUntil(() -> "admin给你发送了文件。".equals(
					shadowOf(notifications()).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT)));
			Notification note = shadowOf(notifications()).getAllNotifications().get(0);
			// The notification's intent now opens admin's chat, not the first sender's.
			assertEquals("admin@localhost", shadowOf(note.contentIntent).getSavedIntent().getStringExtra("to"));
		} finally {
			admin.disconnect();
		}
	}

	@Test
	public void aFileRowFromBeforeARestartTakesNoOtherRequest() throws Exception {
		connectBoth();
		ChatActivity chat = open(new Intent().putExtra("to", MANAGER));
		sendFile(File.createTempFile("plan", ".txt"));
		sendFile(File.createTempFile("plan", ".txt"));
		waitUntil(() -> rows(chat).size() == 2);
		RecFileTransferListener.clearFileRequestList(); // the requests are gone, as after a restart
		// With the requests cleared, the second row has nothing to accept and must fail.
		clickFileButton(chat, 1, R.id.file_receive);
		waitUntil(() -> rows(chat).get(1).startsWith("manager: 文件接收失败:"));
		OutgoingFileTransfer out = sendFile(File.createTempFile("plan", ".txt")); // takes the first row's old id
		waitUntil(() -> rows(chat).size() == 3);
		// The first row must fail and leave the new offer alone, even though it now shares an id
		// with that offer.
		clickFileButton(chat, 0, R.id.file_receive);
		waitUntil(() -> rows(chat).get(0).startsWith("manager: 文件接收失败:"));
		// The third row belongs to the new offer and receives it.
		clickFileButton(chat, 2, R.id.file_receive);
		waitUntil(() -> rows(chat).get(2).startsWith("manager: 文件接收完毕:"));
		waitUntil(out::isDone);
	}

	@Test
	public void rejectsAFile() throws Exception {
		connectBoth();
		OutgoingFileTransfer out = sendFile(File.createTempFile("plan", ".txt"));
		ChatActivity chat = open(new Intent().putExtra("to", MANAGER));
		// The row is asserted without waiting, so rejecting updates the list at once.
		clickFileButton(chat, 0, R.id.file_reject);
		assertEquals(List.of("manager: 你取消了文件传输。"), rows(chat));
		waitUntil(out::isDone);
		// The sender sees the transfer as refused, not just cancelled on the app side.
		assertEquals(FileTransfer.Status.refused, out.getStatus());
	}

	@Test
	public void showsTheColleaguesCard() throws Exception {
		connectBoth();
		VCard card = new VCard();
		card.setFirstName("王强");
		card.setNickName("老王");
		card.setOrganizationUnit("销售部");
		card.setPhoneWork("VOICE", "13900000000");
		card.setEmailHome("wang@demo.example");
		card.setField("DESC", "负责华东区");
		// Any image bytes will do; the app's own drawable keeps the test free of extra files.
		card.setAvatar(Files.readAllBytes(new File("src/main/res/drawable/iconmail.png").toPath()));
		// Saved under the peer's account, so the card screen must fetch it from the server.
		card.save(peer);
		ChatActivity chat = open(new Intent().putExtra("to", MANAGER));
		chat.findViewById(R.id.chat_head).performClick();
		FriendInfoActivity info = Robolectric.buildActivity(FriendInfoActivity.class, nextStarted(chat)).setup().get();
		// Collecting the six fields in order lets one list comparison report every mismatch at
		// once.
		String[] shown = new String[6];
		int[] ids = { R.id.friendinfo_customerName, R.id.friendinfo_nickName, R.id.friendinfo_departMent,
				R.id.friendinfo_contactMobile, R.id.friendinfo_contactEmail, R.id.friendinfo_introduction };
		for (int i = 0; i < ids.length; i++)
			shown[i] = text(info, ids[i]);
		assertEquals(List.of("王强", "老王", "销售部", "13900000000", "wang@demo.example", "负责华东区"), List.of(shown));
		assertNotNull(((ImageView) info.findViewById(R.id.friendinfo_face)).getDrawable());
	}

	@Test
	public void copiesAMessage() throws Exception {
		connectBoth();
		ChatActivity chat = open(new Intent().putExtra("to", MANAGER));
		say("合同编号 HT-0012");
		waitUntil(() -> rows(chat).size() == 1);
		ListView list = chat.findViewById(R.id.chat_list);
		// getChildAt needs a laid-out row, which can trail the adapter count, hence the second
		// wait.
		waitUntil(() -> list.getChildCount() == 1);
		// A long press on the message text opens a popup window with a copy button.
		list.getChildAt(0).findViewById(R.id.formclient_row_msg).performLongClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.btnCopy).performClick();
		ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("合同编号 HT-0012", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}
}
