package com.elmetia.notice;

import android.content.Context;

/**
 * What the notice's owner hears from a notice: a deep link it opened.
 */
public class NoticeListeners {

	public interface DeepLinkListener {
		void onDeepLinkOpened(Context context);
	}

	/**
	 * Set by the owner; left unset it is null.
	 */
	public DeepLinkListener deepLinkListener;
}
