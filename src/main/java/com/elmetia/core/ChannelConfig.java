package com.elmetia.core;

import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTRewardItem;
import com.elmetia.user.MessageItem;

import java.util.ArrayList;

/**
 * The SDK's line to the game: the game's channel, the rewards and deep links the SDK's pages
 * claim for the game (handed to the listeners the game set through ElmeTia), and the state of the
 * panel on the game's screen.
 */
public class ChannelConfig {

	private static final ChannelConfig instance = new ChannelConfig();

	public static ElmeTia.OnDispatchRewardsListener rewardsListener;

	public static ElmeTia.OnDeepLinkListener deepLinkListener;

	/**
	 * Claimed while the game had no listener; handed over with the next claim, dropped when the
	 * message box closes.
	 */
	public static final ArrayList<KTRewardItem> pendingRewards = new ArrayList<KTRewardItem>();

	public static final ArrayList<String> pendingLinks = new ArrayList<String>();

	/**
	 * The notices the SDK holds for the game's screen.
	 */
	public static final ArrayList<MessageItem> messages = new ArrayList<MessageItem>();

	public static boolean panelShowing;

	/**
	 * Whether the panel's root keeps touches from reaching the game under it.
	 */
	public static boolean consumeTouch = true;

	private static String channelId;

	private static boolean leavingApp;

	private static int contextState;

	private String loginChannel;

	private String loginPlatform;

	public static ChannelConfig getInstance() {
		return instance;
	}

	public static void setChannelId(String id) {
		channelId = id;
	}

	/**
	 * Set before a plug-in that may open another app runs.
	 */
	public static void setLeavingApp(boolean leaving) {
		leavingApp = leaving;
	}

	/**
	 * 1 when an SDK page has come to the front.
	 */
	public static void setContextState(int state) {
		contextState = state;
	}

	/**
	 * Records the channel and platform of the last login.
	 */
	public void setChannel(String channel, String platform) {
		loginChannel = channel;
		loginPlatform = platform;
	}

	public String getLoginPlatform() {
		return loginPlatform;
	}

	public void deliverRewards(ArrayList<KTRewardItem> rewards) {
		// Rewards are queued first, so rewards claimed while no listener was set go out with the
		// next claim once one is.
		pendingRewards.addAll(rewards);
		if (rewardsListener != null) {
			// The queue is copied and cleared before the call, so a listener that claims again
			// does not get these rewards twice.
			ArrayList<KTRewardItem> all = new ArrayList<KTRewardItem>(pendingRewards);
			pendingRewards.clear();
			rewardsListener.onDispatchRewards(all);
		}
	}

	public void handleDeepLink(String link) {
		// Queued the same way; held links are handed over one at a time, oldest first.
		pendingLinks.add(link);
		if (deepLinkListener != null) {
			ArrayList<String> all = new ArrayList<String>(pendingLinks);
			pendingLinks.clear();
			for (String l : all) {
				deepLinkListener.onDeepLink(l);
			}
		}
	}
}
