/*
 * Shows one reward from a redeem code as a row with its name and amount. It registers no listener.
 */
package com.elmetia.chatview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmetia.core.ListItem;
import com.elmetia.open.KTRewardItem;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;

/**
 * A row of the rewards a redeem code gives: the reward's name and amount.
 */
public class RewardItem extends ListItem {

	public RewardItem(KTRewardItem reward) {
		super(reward);
	}

	@Override
	protected View createView(Context context, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(LayoutIds.rewardItem, parent, false);
	}

	@Override
	protected void updateView(View view) {
		// The amount is shown with an "x" in front, so a value of 5 reads "x5".
		KTRewardItem reward = (KTRewardItem) data;
		((TextView) view.findViewById(ResourceIds.rewardName)).setText(reward.getName());
		((TextView) view.findViewById(ResourceIds.rewardValue)).setText("x" + reward.getValue());
	}
}
