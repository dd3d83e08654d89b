/*
 * Holds one page of a friends leaderboard parsed from JSON and turns it into the public
 * KTLeaderboardPaginator. fromJSON lets ContactsResponse parse first, then overwrites the cursors
 * and total with this response's own keys, reads the leaderboard and own-rank fields, and rebuilds
 * items from the array under listKey. toPaginator copies those fields and converts each item to a
 * KTUser, so it must be called after fromJSON with a RankedUser itemClass.
 */
package com.elmetia.u.pagination;

import com.kryptanium.util.KTLog;
import com.elmetia.open.KTLeaderboardPaginator;
import com.elmetia.open.KTUser;
import com.elmetia.user.BaseEntry;
import com.elmetia.user.ContactsResponse;
import com.elmetia.user.RankedUser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendLeaderboardPagination extends ContactsResponse {

    public String leaderboardId;

    public String leaderboardName;

    public String leaderboardIcon;

    /**
     * Missing keys give 0 here and an empty string for the string fields, because of the opt*
     * defaults.
     */
    public int myRank;

    public String myScore;

    public String periodicalSummaryId;

    public FriendLeaderboardPagination(String key, Class c) {
        super(key, c);
    }

    /**
     * The item count is the number of users converted, for example 20 when 20 entries were parsed.
     */
    public KTLeaderboardPaginator toPaginator() {
        KTLeaderboardPaginator paginator = new KTLeaderboardPaginator();
        paginator.setLeaderboardIcon(leaderboardIcon);
        paginator.setLeaderboardId(leaderboardId);
        paginator.setLeaderboardName(leaderboardName);
        paginator.setNextCursor(nextCursor);
        paginator.setPreviousCursor(previousCursor);
        paginator.setTotal(total);
        paginator.setMyRank(myRank);
        paginator.setMyScore(myScore);
        paginator.setPeriodicalSummaryId(periodicalSummaryId);
        ArrayList<KTUser> userList = new ArrayList<KTUser>();
        // Each entry is cast to RankedUser, so any other itemClass throws ClassCastException here.
        for (BaseEntry entry : items) {
            userList.add(((RankedUser) entry).toKTUser());
        }
        paginator.setItemCount(userList.size());
        paginator.setUsers(userList);
        return paginator;
    }

    @Override
    public void fromJSON(JSONObject json, String s) {
        super.fromJSON(json, s);

        // A null json skips all of this, leaving the fields and items as they were.
        if (json != null) {
            leaderboardId = json.optString("leaderboard_id");
            leaderboardName = json.optString("leaderboard_name");
            leaderboardIcon = json.optString("leaderboard_icon");
            // The cursors come from the "_str" keys and replace whatever the parent parse set.
            previousCursor = json.optString("previous_cursor_str");
            nextCursor = json.optString("next_cursor_str");
            total = json.optInt("total");
            myRank = json.optInt("my_rank");
            myScore = json.optString("my_score");
            periodicalSummaryId = json.optString("periodical_summary_id");
            JSONArray array = json.optJSONArray(listKey);
            int c = array == null ? 0 : array.length();
            // A new list is made on every parse, so parsing again replaces items rather than
            // appending to them.
            items = new ArrayList<BaseEntry>();
            for (int i = 0; i < c; i++) {
                // A null or non-BaseEntry itemClass leaves items empty, and an element that cannot
                // be instantiated is logged and skipped, so items can be shorter than the array.
                if (itemClass != null && BaseEntry.class.isAssignableFrom(itemClass)) {
                    try {
                        BaseEntry item = (BaseEntry) itemClass.newInstance();
                        // An element that is not a JSON object reaches the item as null.
                        item.fromJSON(array.optJSONObject(i), s);

                        items.add(item);
                    } catch (InstantiationException e) {
                        KTLog.d("KTFriendLeaderboardPagination", "", e);
                    } catch (IllegalAccessException e) {
                        KTLog.d("KTFriendLeaderboardPagination", "", e);
                    }
                }
            }
        }
    }
}
