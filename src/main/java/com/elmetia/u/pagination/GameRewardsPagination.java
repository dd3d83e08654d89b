/*
 * Parses a page of reward items together with msg_id, signature and redeem_code, and checks the
 * signature on the device. Both verify methods join the items as "typeId%3Dvalue" pairs separated
 * by "%26" (URL-encoded = and &), put the app secret in front, digest the string with HashUtils
 * and compare the result to the signature. They differ only in what sits between the secret and
 * the pairs. Items must be KTRewardItem instances, or the casts throw.
 */
package com.elmetia.u.pagination;

import com.kryptanium.util.HashUtils;
import com.kryptanium.util.KTLog;
import com.elmetia.core.AppContext;
import com.elmetia.open.KTRewardItem;
import com.elmetia.user.BaseEntry;
import com.elmetia.user.ContactsResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameRewardsPagination extends ContactsResponse {

    public String signature;

    public String redeemCode;

    public String msgId;

    public GameRewardsPagination(String key, Class c) {
        super(key, c);
    }

    /**
     * For ts 42 and items (gold,100) and (gem,5), the digested string is secret + "42" +
     * redeemCode + "gold%3D100%26gem%3D5"; with no items the pair part is empty.
     */
    public boolean verifySignature(long ts) {
        ArrayList<BaseEntry> items = getItems();
        String params = "";
        boolean first = true;
        for (BaseEntry e : items) {
            params += (first ? "" : "%26") + ((KTRewardItem) e).getTypeId() + "%3D" + ((KTRewardItem) e).getValue();
            first = false;
        }

        String str = AppContext.getAppSecret() + "" + ts + redeemCode + params;
        String signatureMe = HashUtils.digest(str);
        // The comparison ignores letter case; a missing signature is "" after parsing, so it never
        // matches a digest.
        return signatureMe.equalsIgnoreCase(signature);
    }

    /**
     * Here the caller's prefix takes the place of the timestamp and redeem code in the signed
     * string.
     */
    public boolean verifySignatureWithPrefix(String prefix) {
        ArrayList<BaseEntry> items = getItems();
        String params = "";
        boolean first = true;
        for (BaseEntry e : items) {
            params += (first ? "" : "%26") + ((KTRewardItem) e).getTypeId() + "%3D" + ((KTRewardItem) e).getValue();
            first = false;
        }
        prefix = prefix + params;
        String str = AppContext.getAppSecret() + "" + prefix;
        String signatureMe = HashUtils.digest(str);
        return signatureMe.equalsIgnoreCase(signature);
    }

    @Override
    public void fromJSON(JSONObject json, String param) {
        super.fromJSON(json, param);
        msgId = json.optString("msg_id");
        signature = json.optString("signature");
        redeemCode = json.optString("redeem_code");
        JSONArray dataArray = json.optJSONArray(listKey);
        int count = dataArray == null ? 0 : dataArray.length();
        // The list is rebuilt on every parse; elements whose class cannot be instantiated are
        // logged and left out of both the list and the signature.
        items = new ArrayList<BaseEntry>();
        for (int i = 0; i < count; i++) {
            if (itemClass != null && BaseEntry.class.isAssignableFrom(itemClass)) {
                try {
                    BaseEntry item = (BaseEntry) itemClass.newInstance();
                    item.fromJSON(dataArray.optJSONObject(i), param);

                    items.add(item);
                } catch (InstantiationException e) {
                    KTLog.d("KTGameRewardsPagination", "", e);
                } catch (IllegalAccessException e) {
                    KTLog.d("KTGameRewardsPagination", "", e);
                }
            }
        }
    }

}
