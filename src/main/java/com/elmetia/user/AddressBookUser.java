package com.elmetia.user;

import org.json.JSONObject;

/**
 * One number from the phone's address book. Entries the server matched to an account carry that
 * account and the relation to it (1 = already friends); payloadType 1 marks them on the page.
 */
public class AddressBookUser implements BaseEntry {

	public String name;

	public String phoneNumber;

	public String regionCode;

	/**
	 * Not in the reply; it stays 0 until the page sets it.
	 */
	public int payloadType;

	public int relation;

	/**
	 * Not in the reply; the page sets it.
	 */
	public boolean requestSent;

	public UserModel account;

	@Override
	public void fromJSON(JSONObject json, String deepName) {
		if (json == null) {
			return;
		}
		phoneNumber = json.optString("phone_number");
		regionCode = json.optString("phone_regioncode");
		relation = json.optInt("relation");
		account = UserModel.parse(json.optJSONObject("user"));
		// The name comes from the matched account's nickname, not from the address book. account
		// is read here without a null check.
		name = account.nickname;
	}
}
