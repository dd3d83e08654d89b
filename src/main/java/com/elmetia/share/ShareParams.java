package com.elmetia.share;

/**
 * What a share posts and how it is tracked; filled by the page that opens the share popup.
 */
public class ShareParams {

	/**
	 * Text posted to the SNS; the share popup uses the title when no text is set.
	 */
	public String text;
	/**
	 * Also stands in for text, so a share with neither posts no text.
	 */
	public String title;
	/**
	 * Set to null to share without an image.
	 */
	public String imageUrl;
	/**
	 * Analytics events sent when a share starts and when it succeeds.
	 */
	public String clickEvent;
	public String successEvent;
	/**
	 * The share popup shows each SNS as its icon when set, else as its name.
	 */
	public boolean showSnsIcons;
	public boolean useWeb;
	/**
	 * In the share popup, a tap on an SNS that can list friends reports the invitation event
	 * (com.elmetia.notification.friend.sns.invitation) instead of posting.
	 */
	public boolean reportEvents;
	/**
	 * A successful share asks the server for the share reward.
	 */
	public boolean requestReward = true;
}
