package com.elmetia.res.ids;

import com.elmetia.res.R;

/**
 * Colours of the SDK's resources: the one table every page reads them from.
 */
public class ColorIds {
	/**
	 * Not final, so callers read the R id at run time rather than having it inlined.
	 */
	public static int tabDivider = R.color.tabDivider;
	public static int barBackground = R.color.kt_bar_bg;
}
