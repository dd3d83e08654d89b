/*
 * Holds one shared set of MessageItem notices sorted by notifyType: 0 goes to pending, 1 to popups
 * and 3 to interstitials, and every incoming id is recorded. addNotices routes a batch, keeps only
 * the newest popup and interstitial, saves interstitials as JSON in shared preferences and sets
 * status flags. remove takes an item out and rewrites the store, and load reads the store back.
 * Interstitials are collected, saved and loaded only while CoreConfig.interstitialEnabled is set.
 */
package com.elmetia.notice2;

import android.content.SharedPreferences;

import com.kryptanium.util.KTLog;
import com.kryptanium.util.PrefsUtil;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreConfig;
import com.elmetia.core.ExperimentUtil;
import com.elmetia.user.BaseEntry;
import com.elmetia.user.MessageItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeStack {
	ArrayList<BaseEntry> interstitials = new ArrayList<BaseEntry>();
	ArrayList<BaseEntry> popups = new ArrayList<BaseEntry>();
	ArrayList<BaseEntry> pending = new ArrayList<BaseEntry>();
	/**
	 * Ids of every item passed to addNotices, whatever its notifyType or whether it was stored;
	 * remove drops one matching occurrence.
	 */
	ArrayList<String> noticeIds = new ArrayList<String>();
	static NoticeStack instance;
	public boolean changed = false;

	/**
	 * Lazily creates the stack on first call, so all callers share the same lists.
	 */
	public static NoticeStack getInstance() {
		if (instance == null) {
			instance = new NoticeStack();
		}
		return instance;
	}

	/**
	 * Stores the interstitials as an array under interstitial_notifications, or drops the key when
	 * the list is empty; if serializing throws, the error is logged, the old value stays and the
	 * editor is still committed.
	 */
	private void saveToPrefs() {
		if (CoreConfig.interstitialEnabled) {
			SharedPreferences.Editor prefs = PrefsUtil.getEditor(AppContext.getContext());
            if (interstitials.isEmpty()) {
                prefs.remove("kt_strong_notice_info");
            } else {
                try {
                    JSONObject json = new JSONObject();
                    JSONArray list = new JSONArray();
                    for (BaseEntry entry : interstitials) {
                        MessageItem notice = (MessageItem) entry;
                        list.put(notice.toJSON());
                    }
                    json.put("interstitial_notifications", list);
                    prefs.putString("kt_strong_notice_info", json.toString());
                } catch (Exception e) {
                    KTLog.d("KTNoticeArrayStack", "", e);
                }
            }
			PrefsUtil.commit(prefs);
		}
	}

	/**
	 * Removes the id and the entry from the list matching its notifyType. Pending entries are left
	 * alone. The persisted interstitials are then rewritten from the list.
	 */
	public void remove(MessageItem notice) {
		if (notice == null) {
			return;
		}
		noticeIds.remove(notice.id);
		switch (notice.notifyType) {
		case 1:
			popups.remove(notice);
			break;
		case 3:
			interstitials.remove(notice);
			break;
		default:
			break;
		}
		saveToPrefs();
		if(!changed)
			changed = false;
	}

	/**
	 * 
	 * 作用：增加弹窗通知
	 */
	public void addNotices(ArrayList<BaseEntry> dataList) {
		if (dataList == null)
			return;

		ArrayList<BaseEntry> newPopups = new ArrayList<BaseEntry>();
		ArrayList<BaseEntry> newInterstitials = new ArrayList<BaseEntry>();
		boolean isImportNotice = false;
		boolean isPopupNotice = false;
		boolean isInterstitialNotice = false;
		// Type 0 accumulates in pending across calls, while types 1 and 3 are first gathered per
		// batch; type 3 is skipped when interstitials are disabled, and other types only record
		// their id.
		for (BaseEntry data : dataList) {
			MessageItem item = (MessageItem) data;
			noticeIds.add(item.id);

			switch (item.notifyType) {
			case 0:
				pending.add(data);
				isImportNotice = true;
				break;

			case 1:
				newPopups.add(data);
				isPopupNotice = true;
				break;

			case 3:
				if (CoreConfig.interstitialEnabled) {
					newInterstitials.add(data);
					isInterstitialNotice = true;
				}
				break;

			default:
				break;
			}
		}

		if (!newPopups.isEmpty()) {
			// Prepending and then trimming from the end leaves just the first item of this batch:
			// with popups [A] and a batch [B, C], the list becomes [B, C, A], remains is 2, and
			// two removals leave [B].
			popups.addAll(0, newPopups);
			// keep only the newest entry
			int remains = popups.size() - 1;
			for (int i = 0; i < remains; i++) {
				popups.remove(popups.size() - 1);
			}
		}

		if (CoreConfig.interstitialEnabled && !newInterstitials.isEmpty()) {
			interstitials.addAll(0, newInterstitials);
			// keep only the newest entry
			int remains = interstitials.size() - 1;
			for (int i = 0; i < remains; i++) {
				interstitials.remove(interstitials.size() - 1);
			}
		}
		saveToPrefs();

		if (isImportNotice) {
			ExperimentUtil.setNewStatus(128, true);
		}

		if (isPopupNotice) {
			ExperimentUtil.setNewStatus(64, true);
		}

		if (isInterstitialNotice) {
			ExperimentUtil.setNewStatus(32, true);
		}
	}

	/**
	 * Appends the stored interstitials in their saved order; any parse failure, including a
	 * missing array, is caught and logged, keeping the entries added before it.
	 */
	public void load() {
		if (CoreConfig.interstitialEnabled) {
			SharedPreferences prefs = PrefsUtil.getPreferences(AppContext.getContext());
			String infoStr = prefs.getString("kt_strong_notice_info", null);
			if (infoStr != null) {
				try {
					JSONObject obj = new JSONObject(infoStr);
					JSONArray notifications = obj.optJSONArray("interstitial_notifications");
					final int COUNT = notifications.length();
					for (int i = 0; i < COUNT; i++) {
						MessageItem notice = new MessageItem();
						notice.fromJSON(notifications.optJSONObject(i),null);
						interstitials.add(notice);
					}
				} catch (Exception e) {
					KTLog.d("KTNoticeArrayStack", "", e);
				}
			}
		}
	}

	public ArrayList<BaseEntry> getInterstitials() {
		return interstitials;
	}

	public ArrayList<BaseEntry> getPopups() {
		return popups;
	}

	public void clearPrefs() {
		PrefsUtil.putString(AppContext.getContext(), "kt_strong_notice_info", null);
	}
}
