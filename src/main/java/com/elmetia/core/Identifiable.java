package com.elmetia.core;

/**
 * A model with an id that list adapters can find it by.
 */
public interface Identifiable {

	/**
	 * May be null; such items are never found by ItemAdapter.indexOfId.
	 */
	String getId();
}
