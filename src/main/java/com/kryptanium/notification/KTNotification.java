package com.kryptanium.notification;

/**
 * One notification posted through NotificationCenter: its name, plus whatever the poster hands
 * on (a payload object, a result code, a message type and counts).
 */
public class KTNotification {
	public String name;
	public Object data;
	public int code;
	public int type;
	public int count;
	public int extra;

	/**
	 * Every other field starts at null or 0; posters set only what they use.
	 */
	public KTNotification(String name) {
		this.name = name;
	}

	public boolean matches(String name) {
		// False whenever this notification has no name, even when name is null too.
		return this.name != null && this.name.equals(name);
	}

	@Override
	public String toString() {
		// extra is not part of the text.
		return "KTNotification{" + name + ", data=" + data + ", code=" + code + ", type=" + type
				+ ", count=" + count + "}";
	}
}
