package com.elmetia.model;

/**
 * The data of a list cell that wraps its model object.
 */
public class ItemData {
	/**
	 * Set once at construction; nothing here checks it for null.
	 */
	private final Object object;

	public ItemData(Object object) {
		this.object = object;
	}

	public Object getObject() {
		return object;
	}
}
