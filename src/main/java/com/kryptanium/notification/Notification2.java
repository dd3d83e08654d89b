package com.kryptanium.notification;

/**
 * One notification posted through NotificationCenter: its name, plus whatever the poster hands
 * on (a payload object, a result code, a message type and counts).
 */
public class Notification2 {
	public String name;
	public Object data;
	public int code;
	public int type;
	public int count;
	public int extra;

	public Notification2(String name) {
		this.name = name;
	}

	public boolean matches(String name) {
		return this.name != null && this.name.equals(name);
	}

	@Override
	public String toString() {
		return "Notification2{" + name + ", data=" + data + ", code=" + code + ", type=" + type
				+ ", count=" + count + "}";
	}
}
