package com.elmetia.chat;

/**
 * Someone a chat message goes to or comes from; a session is kept per target id.
 */
public interface KTChatTarget {

	/** The target's user id, which is also the id of its session. */
	String getId();

	/** The name shown in titles and rows. */
	String displayName();

	/** The avatar URL, or null. */
	String avatar();
}
