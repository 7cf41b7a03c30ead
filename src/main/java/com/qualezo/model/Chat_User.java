/*
 * Holds a chat partner's name, set once and read back.
 */
package com.qualezo.model;

/**
 * 聊天对象
 */
public class Chat_User {
	private String name;

	public Chat_User(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
