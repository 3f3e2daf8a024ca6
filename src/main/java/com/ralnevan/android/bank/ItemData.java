/*
 * Every field starts as an empty string or 0, so an item read from JSON without some keys still
 * returns non-null text and a price of 0. createFromJson builds an item and fills it through
 * setFromJson, and toJsonObject writes the same five keys back, so reading and writing an item
 * round-trips its values.
 */
package com.ralnevan.android.bank;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item of a bank transaction (Debit.BillingItem), as the bank's JSON carries it:
 * {"id","name","price","description","imageUrl"}.
 */
public class ItemData {
	private final static String KEY_ID = "id";
	private final static String KEY_NAME = "name";
	private final static String KEY_PRICE = "price";
	private final static String KEY_DESCRIPTION = "description";
	private final static String KEY_IMAGE_URL = "imageUrl";

	private String mId = "";
	private String mName = "";
	private int mPrice = 0;
	private String mDescription = "";
	private String mImageUrl = "";

	public String getId() {
		return mId;
	}
	public void setId(String id) {
		mId = id;
	}
	public String getName() {
		return mName;
	}
	public void setName(String name) {
		mName = name;
	}
	public int getPrice() {
		return mPrice;
	}
	public void setPrice(int price) {
		mPrice = price;
	}
	public String getDescription() {
		return mDescription;
	}
	public void setDescription(String description) {
		mDescription = description;
	}
	public String getImageUrl() {
		return mImageUrl;
	}
	public void setImageUrl(String imageUrl) {
		mImageUrl = imageUrl;
	}

	/**
	 * A null json (a billing item without "item") gives an item with empty values.
	 */
	public static ItemData createFromJson(JSONObject json) {
		ItemData item = new ItemData();
		if (json != null) {
			item.setFromJson(json);
		}
		return item;
	}

	/**
	 * json must not be null; createFromJson checks this before calling. optString gives "" and
	 * optInt gives 0 for a missing key, and optInt also turns a numeric string such as "120" into
	 * 120.
	 */
	public void setFromJson(JSONObject json) {
		setId(json.optString(KEY_ID));
		setName(json.optString(KEY_NAME));
		setPrice(json.optInt(KEY_PRICE));
		setDescription(json.optString(KEY_DESCRIPTION));
		setImageUrl(json.optString(KEY_IMAGE_URL));
	}

	public JSONObject toJsonObject() {
		// A value set to null through a setter is left out, because JSONObject.put with a null
		// value removes the key.
		JSONObject json = new JSONObject();
		try {
			json.put(KEY_ID, getId());
			json.put(KEY_NAME, getName());
			json.put(KEY_PRICE, getPrice());
			json.put(KEY_DESCRIPTION, getDescription());
			json.put(KEY_IMAGE_URL, getImageUrl());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
