package com.kryptanium.ui.res.values;

import com.elmetia.res.R;

/**
 * View ids of the popup list, read from the SDK's resources.
 */
public class Ids {
	/**
	 * Copied from R when this class loads; assigning here changes only these fields.
	 */
	public static int popupCancel = R.id.popupCancel;
	public static int popupList = R.id.popupList;
	public static int popupTitle = R.id.popupTitle;
}
