/*
 * Acts as a single shared helper for reading and writing XMPP vCards. Each method takes the
 * current connection from XmppConnectionManager. getUserVCard loads a card for a JID.
 * saveUserVCard saves a card and then reloads it through getUserVCard. getUserImage turns the
 * card's avatar bytes into a stream. Exceptions are printed and not rethrown, so callers get an
 * empty card or null instead.
 */
package com.qualezo.manager;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.packet.VCard;

public class UserManager {
	private static UserManager userManager = null;// 单例

	private UserManager() {
	}

	/**
	 * The context argument is not read; the instance is created on the first call and returned on
	 * later calls.
	 */
	public static UserManager getInstance(Context context) {
		if (userManager == null) {
			userManager = new UserManager();
		}
		return userManager;
	}

	/**
	 * 获取用户VCard信息
	 * @param jid
	 * @return
	 */
	public VCard getUserVCard(String jid) {
		XMPPConnection xmppConn = XmppConnectionManager.getInstance()
				.getConnection();
		VCard vcard = new VCard();
		// With no connection, this returns a fresh, empty VCard rather than null.
		if (xmppConn != null) {
			try {
				vcard.load(xmppConn, jid);
			} catch (XMPPException e) {
				e.printStackTrace();
			}
		}
		return vcard;
	}
	
	public VCard saveUserVCard(VCard vCard) {
		VCard vCardTemp = null;
		XMPPConnection xmppConn = XmppConnectionManager.getInstance()
				.getConnection();
		if (xmppConn != null) {
			try {
				vCard.save(xmppConn);// 保存VCard信息改变
				// Reloading by the card's Jabber ID returns the server's copy; null is returned
				// only when there is no connection or the save throws.
				vCardTemp = getUserVCard(vCard.getJabberId());
				
			} catch (XMPPException e) {
				e.printStackTrace();
			}
		}
		return vCardTemp;
	}
	/**
	 * 头像获取
	 * 
	 * @param jid
	 * @return
	 */
	public InputStream getUserImage(String jid) {
		InputStream inputStream = null;
		XMPPConnection connection = XmppConnectionManager.getInstance()
				.getConnection();
		// Any exception from loading, or a missing avatar, makes this return null.
		try {
			VCard vcard = new VCard();
			vcard.load(connection, jid);
			if (vcard == null || vcard.getAvatar() == null)
				return null;
			ByteArrayInputStream bais = new ByteArrayInputStream(
					vcard.getAvatar());
			inputStream = bais;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return inputStream;
	}

}
