/*
 * Keeps chat history in a local SQLite table, im_msg, with one row per message, behind one helper
 * per application context. Inserts write the new row id back into the message object. File-message
 * contents are rewritten in place by id, and one peer's history is read back in insertion order.
 */
package com.qualezo.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.qualezo.model.IMMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天记录，存于本机 SQLite 数据库
 */
public class MessageManager extends SQLiteOpenHelper {
	/**
	 * Shared helper; it is replaced when a call arrives with a different application context.
	 */
	private static MessageManager messageManager = null;// 每个 Application 一个
	private final Context app;

	private MessageManager(Context app) {
		super(app, "im_message.db", null, 1);
		this.app = app;
	}

	public static synchronized MessageManager getInstance(Context context) {
		Context app = context.getApplicationContext();
		// Comparing application contexts lets callers pass any Activity and still get the same
		// helper. A different application context closes the old helper before a new one is made.
		if (messageManager == null || messageManager.app != app) {
			if (messageManager != null)
				messageManager.close();
			messageManager = new MessageManager(app);
		}
		return messageManager;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The column order here fixes the cursor indices 0 to 5 read in getMessageListByFrom.
		db.execSQL("CREATE TABLE im_msg (_id INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT, msg_time TEXT,"
				+ " msg_from TEXT, msg_type INTEGER, request_id INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** 保存消息，返回行号（也记入消息） */
	public long saveIMMessage(IMMessage msg) {
		ContentValues values = new ContentValues();
		values.put("content", msg.getContent());
		values.put("msg_time", msg.getTime());
		values.put("msg_from", msg.getFromSubJid());
		values.put("msg_type", msg.getMsgType());
		values.put("request_id", msg.getRequestId());
		// insert returns the new _id, or -1 if the row could not be written, and that value
		// becomes the message id.
		msg.setId(getWritableDatabase().insert("im_msg", null, values));
		return msg.getId();
	}

	/** 更新消息内容（文件的接收状态） */
	public void updateContent(IMMessage msg) {
		ContentValues values = new ContentValues();
		values.put("content", msg.getContent());
		// Only content changes. The row is found by the id assigned in saveIMMessage, so a message
		// that was never saved matches no row.
		getWritableDatabase().update("im_msg", values, "_id=?", new String[] { String.valueOf(msg.getId()) });
	}

	/** 与 jid 的聊天记录，按时间先后 */
	public List<IMMessage> getMessageListByFrom(String jid) {
		List<IMMessage> list = new ArrayList<IMMessage>();
		// Ordering by the autoincrement _id gives arrival order without parsing msg_time. Passing
		// null selects every column, so the indices follow the CREATE TABLE order.
		Cursor c = getReadableDatabase().query("im_msg", null, "msg_from=?", new String[] { jid }, null, null, "_id");
		while (c.moveToNext()) {
			IMMessage msg = new IMMessage();
			msg.setId(c.getLong(0));
			msg.setContent(c.getString(1));
			msg.setTime(c.getString(2));
			msg.setFromSubJid(c.getString(3));
			msg.setMsgType(c.getInt(4));
			msg.setRequestId(c.getInt(5));
			list.add(msg);
		}
		c.close();
		return list;
	}
}
