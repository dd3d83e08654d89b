package com.kryptanium.ui.res.values;

import com.elmetia.res.R;

/**
 * Dimensions of the popup list, read from the SDK's resources.
 */
public class Dimens {
	/**
	 * These are resource ids, not pixels; resolve them through Resources to get sizes.
	 */
	public static int popupItemHeight = R.dimen.popupItemHeight;
	public static int popupMaxHeight = R.dimen.popupMaxHeight;
}
