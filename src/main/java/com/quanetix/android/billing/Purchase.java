/*
 * Holds one billing purchase as its raw type, purchase-data JSON and signature strings. The
 * purchase time is parsed once from that JSON in the constructor. It stays -1 when the
 * "purchaseTime" field is missing or the JSON is invalid.
 */
package com.quanetix.android.billing;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

	private String type;
	private String purchaseData;
	private String signature;
	private long purchaseTime = -1L;
	
	public Purchase(String type, String purchaseData, String signature) {
		
		this.type = type;
		this.purchaseData = purchaseData;
		this.signature = signature;
		
		try {

			JSONObject jPurchaseData = new JSONObject(purchaseData);
			purchaseTime = jPurchaseData.optLong("purchaseTime", -1);

		} catch (JSONException je) {

			Log.e("UB_BILLING", "Purchase object invalid json, je: " + je.toString());
		}
	}
	
	public String getType() {
		
		return type;
	}
	
	public String getPurchaseData() {
		
		return purchaseData;
	}

	public String getSignature() {
		
		return signature;
	}
	
	public long getPurchaseTime() {
		
		return purchaseTime;
	}
		
	@Override
	public String toString() {
		
		return "Purchase: [" + type + ",\n\n" + purchaseData + ",\n\n" + signature + "]";
	}
}
