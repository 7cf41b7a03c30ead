/*
 * Carries one chat or file message between the database, the XMPP receiver and the chat screen. It
 * is Parcelable so it can travel in broadcast intents and Handler bundles. Its six fields are
 * written and read in one fixed order.
 */
package com.qualezo.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 聊天消息。msgType: 0 收到, 1 发出, 2 收到的文件, 3 发出的文件; fromSubJid 为对方的 jid（不含资源）
 */
public class IMMessage implements Parcelable {
	/**
	 * Zero until saveIMMessage assigns it.
	 */
	private long id;// 本地数据库中的行号
	private String content;
	private String time;
	private String fromSubJid;
	/**
	 * Takes the values listed in the class comment and is stored as msg_type by MessageManager.
	 */
	private int msgType;
	private int requestId;// 文件请求在 RecFileTransferListener 请求列表中的位置

	public IMMessage() {
	}

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public String getContent() { return content; }
	public void setContent(String content) { this.content = content; }
	public String getTime() { return time; }
	public void setTime(String time) { this.time = time; }
	public String getFromSubJid() { return fromSubJid; }
	public void setFromSubJid(String fromSubJid) { this.fromSubJid = fromSubJid; }
	public int getMsgType() { return msgType; }
	public void setMsgType(int msgType) { this.msgType = msgType; }
	public int getRequestId() { return requestId; }
	public void setRequestId(int requestId) { this.requestId = requestId; }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the reads in createFromParcel field for field. A new field
		// has to go in at the same position in both.
		dest.writeLong(id);
		dest.writeString(content);
		dest.writeString(time);
		dest.writeString(fromSubJid);
		dest.writeInt(msgType);
		dest.writeInt(requestId);
	}

	/**
	 * Rebuilds a message through the no-argument constructor and direct field assignment, reading
	 * in writeToParcel's order.
	 */
	public static final Parcelable.Creator<IMMessage> CREATOR = new Parcelable.Creator<IMMessage>() {
		@Override
		public IMMessage createFromParcel(Parcel source) {
			IMMessage msg = new IMMessage();
			msg.id = source.readLong();
			msg.content = source.readString();
			msg.time = source.readString();
			msg.fromSubJid = source.readString();
			msg.msgType = source.readInt();
			msg.requestId = source.readInt();
			return msg;
		}

		@Override
		public IMMessage[] newArray(int size) {
			return new IMMessage[size];
		}
	};
}
