package com.elmetia.user;

/**
 * One element of a mixed list: entry holds the model it was parsed into.
 */
public abstract class ListEntry implements BaseEntry {

	/**
	 * Set by the subclass's fromJSON. Readers check its runtime type, e.g. Reply or TopicDetail
	 * for TopicInfo.
	 */
	public Object entry;
}
