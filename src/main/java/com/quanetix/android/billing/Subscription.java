/*
 * Parses a subscription record from JSON into status, expiration date, product and inventory ids,
 * DRM action and sorted category codes. It also builds a JSON string of those values once, and
 * toString returns it. A missing status or DRM action defaults to LIVE or NONE, and missing string
 * fields become empty strings through optString. Because the string is fixed at construction,
 * later changes to the list returned by getCatCodes do not show in toString.
 */
package com.quanetix.android.billing;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class Subscription {
	public static enum Field { subscription_status, expiration_date, product_id, inv_id, drm_action, catcodes };
	
	private Trials.SubStatus subStatus;
	private String expDate, prodId, invId;
	private ArrayList<Integer> catCodes = new ArrayList<Integer>();
	private Trials.DRMAction drmAction;
	
	private String jsonString;
	
	public Subscription(JSONObject obj) {
		// valueOf needs an exact constant name; the LIVE default applies only when the key is
		// absent.
		subStatus = Trials.SubStatus.valueOf(obj.optString(Field.subscription_status.name(), Trials.SubStatus.LIVE.name()));
		expDate = stripTime(obj.optString(Field.expiration_date.name()));
		prodId = obj.optString(Field.product_id.name());
		invId = obj.optString(Field.inv_id.name());
		drmAction = Trials.DRMAction.valueOf(obj.optString(Field.drm_action.name(), Trials.DRMAction.NONE.name()));
		JSONArray catsJsonArr = obj.optJSONArray(Field.catcodes.name());
		// An absent or non-array catcodes value gives zero iterations.
		int numCats = catsJsonArr != null ? catsJsonArr.length() : 0;
		for(int idx=0; idx<numCats; idx++) {
			// Entries that cannot be read as ints give -1 and are skipped, so a literal -1 code is
			// dropped as well.
			int cat = catsJsonArr.optInt(idx, -1);
			if(cat != -1)
				catCodes.add(cat);
		}
		// Sorting fixes the order, so catcodes [3,1] appear as "catcodes":[1,3] in the JSON
		// string.
		Collections.sort(catCodes);
		
		jsonString = "{\"" + Field.subscription_status.name() + "\":" + "\"" + subStatus.name() + "\",\"" + Field.expiration_date.name() + "\":" + "\"" + expDate + "\",\"" + 
				Field.product_id.name() + "\":" + "\"" + prodId + "\",\"" + Field.inv_id.name() + "\":" + "\"" + invId + "\",\"" + Field.drm_action.name() + "\":" +
				"\"" + drmAction.name() + "\",\"" + Field.catcodes.name() + "\":[" + getCatCodesAsStr() + "]}";

	}
	
	public Trials.SubStatus getSubStatus() { return subStatus; }
	public String getExpDate() { return expDate; }
	public String getProdId() { return prodId; }
	public String getInvId() { return invId; }
	public Trials.DRMAction getDrmAction() { return drmAction; }
	public ArrayList<Integer> getCatCodes() { return catCodes; }

	private String stripTime(String date) {
		if(date != null) {
			// Keeps only the text before the first space, dropping a time part that follows the
			// date.
			String[] ary = date.split(" ");
			if(ary.length > 1) 
				date = ary[0];
		}
		return date;
	}

	private String getCatCodesAsStr() {
		String catsStr = "";
		for(Integer cat : catCodes) {
			catsStr += cat + ",";
		}
		// Removes the trailing comma; an empty list stays "" and renders as "[]".
		if(catsStr.length() > 0)
			catsStr = catsStr.substring(0, catsStr.length()-1);
		return catsStr;
	}

	@Override 
	public String toString() {
		return jsonString;
	}
}
