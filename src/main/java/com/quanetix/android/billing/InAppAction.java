/*
 * Holds one in-app action built from a JSON object: a purchase, a catalog link or a message, along
 * with the product id and prices passed in beside it, and carries it between Android components as
 * a Parcelable. The JSON constructor picks the action type from "type" and the Google Play product
 * type ("inapp" or "subs") from "inv_type". It then adds customer-key and sandbox query parameters
 * to http URLs. The Parcel constructor must read fields in exactly the order writeToParcel writes
 * them. setBuyButtonText rebuilds the display text once a Context is available for the localized
 * label.
 */
package com.quanetix.android.billing;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.R;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppAction implements Parcelable {
	/**
	 * Rebuilds instances through the Parcel constructor, as the Parcelable contract requires.
	 */
	public static final Parcelable.Creator<InAppAction> CREATOR = new Parcelable.Creator<InAppAction>() {
	    public InAppAction createFromParcel(Parcel in) {
	        return new InAppAction(in);
	    }

	    public InAppAction[] newArray(int size) {
	        return new InAppAction[size];
	    }
	};


	public static enum InAppInventoryType { INAPP, INAPPSUB, INAPPEDITION, INAPPGROUPABLE, INAPPBUNDLE, INAPPADDON, INAPPBUNDLERENEWAL };
	public static enum InAppActionType { none, purchase, message, catalog };
	
	private InAppActionType type = InAppActionType.none;
	private String title = null;
	private String productId = null;
	private String price = null, introPrice = null, buyButtonText = null;
	private String messageStr = null;
	private String url = null;
	/**
	 * Google Play product type; it stays "inapp" unless the inventory type is INAPPSUB,
	 * INAPPGROUPABLE or INAPPADDON.
	 */
	private String googleType = "inapp";
	private boolean relatedProductsIAA = false;
	
	// creates a related-products IAA of type catalog from the given button text and url
	public InAppAction(String buyText, String pUrl) {
		type = InAppActionType.catalog;
		this.buyButtonText = buyText;
		this.url = pUrl;
		relatedProductsIAA = true;
	}
	
	public InAppAction(JSONObject obj, String pProdId, String pPrice, String pIntroPrice, String customerKey, boolean sandbox) throws JSONException {
		// A missing "type" defaults to catalog and a missing "inv_type" to "subs", so
		// {"title":"X","url":"u"} becomes a catalog action of type INAPPSUB with googleType
		// "subs".
		String objType = obj.has("type") ? obj.getString("type") : "catalog";
		String invType = obj.has("inv_type") ? obj.getString("inv_type") : "subs";
		// "iap" is matched case-sensitively while "catalog" ignores case; any other type value
		// produces a message action.
		if(objType.equals("iap")) {
			type = InAppActionType.purchase;
			InAppInventoryType it = null;
			try {
				it = InAppInventoryType.valueOf(invType);
			} catch(Exception e) { it = InAppInventoryType.INAPP; }
			title = obj.getString("title");
			if(it == InAppInventoryType.INAPPSUB || it == InAppInventoryType.INAPPGROUPABLE || it == InAppInventoryType.INAPPADDON)
				googleType = "subs";
			this.productId = pProdId;
			this.price = pPrice;
			this.introPrice = pIntroPrice;
			buyButtonText = title;
		}
		else if(objType.equalsIgnoreCase("catalog")) {
			type = InAppActionType.catalog;

			InAppInventoryType it = null;
			if(invType.equals("subs")) it = InAppInventoryType.INAPPSUB;
			else {
				try {
					it = InAppInventoryType.valueOf(invType);
				} catch(Exception e) {
					// Partial matching runs in the order SUB, GROUPABLE, ADDON, so a value such as
					// "X_INAPPSUB" that names no constant still resolves to INAPPSUB.
					if(invType.contains(InAppInventoryType.INAPPSUB.name()))
						it = InAppInventoryType.INAPPSUB;
					else if(invType.contains(InAppInventoryType.INAPPGROUPABLE.name()))
						it = InAppInventoryType.INAPPGROUPABLE;
					else if(invType.contains(InAppInventoryType.INAPPADDON.name()))
						it = InAppInventoryType.INAPPADDON;
					else
						it = InAppInventoryType.INAPP;
				}
			}

			if(it == InAppInventoryType.INAPPSUB || it == InAppInventoryType.INAPPGROUPABLE || it == InAppInventoryType.INAPPADDON)
				googleType = "subs";

			title = obj.getString("title");
			this.productId = pProdId;
			// Catalog and message actions require "url" (getString throws JSONException without
			// it); purchase actions leave url null.
			this.url = obj.getString("url");
			buyButtonText = title;
			this.price = pPrice;
			this.introPrice = pIntroPrice;
		} else {
			type = InAppActionType.message;
			messageStr = obj.getString("message");
			buyButtonText = obj.getString("button-text");
			url = obj.getString("url");
		}

		if (url != null && url.startsWith("http")) {
			if (!url.contains("ck=") && customerKey != null && !customerKey.isEmpty()) {
				url += "&ck=" + customerKey;
			}
			if (!url.contains("sb=") && sandbox) {
				url += "&sb=t";
			}

		}
	}
	
	public InAppAction(Parcel in) {
		// Reads the enum ordinal, so reordering InAppActionType constants changes which type a
		// parcel restores.
		type = InAppActionType.values()[in.readInt()];
		title = in.readString();
		productId = in.readString();
		price = in.readString();
		introPrice = in.readString();
		buyButtonText = in.readString();
		messageStr = in.readString();
		url = in.readString();
		googleType = in.readString();
		relatedProductsIAA = in.readInt() == 1 ? true : false;
	}
	
	/**
	 * Purchase titles containing "buy" in any case become the localized buy_for label plus the
	 * intro price if non-empty, otherwise the regular price; e.g. title "Buy now", introPrice "",
	 * price "$2.99" gives the label followed by " $2.99".
	 */
	public void setBuyButtonText(Context c) {
		if(type == InAppActionType.catalog)
			buyButtonText = title;
		else {
			if(title != null && title.toLowerCase().contains("buy"))
				buyButtonText = c.getString(R.string.buy_for) + " " + ((introPrice != null && !introPrice.isEmpty()) ? introPrice : price);
			else
				buyButtonText = title;			
		}
	}
	
	public InAppActionType getType() { return type; }
	
	public String getTitle() { return title; }
	
	public String getProductId() { return productId; }
	
	public void setProductId(String pProdId) { productId = pProdId; }
	
	/**
	 * Appends raw text with no separator, so the caller supplies any "&" or "?".
	 */
	public void appendToUrl(String appendStr) {
		url += appendStr;
	}
	
	public String getDisplayText() { return buyButtonText; }
	
	public String getMessage() { return messageStr; }
	
	public String getUrl() { return url; }
	
	public void setType(InAppActionType type) {
		this.type = type;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getGoogleType() { return googleType; }

	public boolean isRelatedProductsIAA() { return relatedProductsIAA; }

	public void setGoogleType(String newType) {
		this.googleType = newType;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order here must match the Parcel constructor exactly.
		dest.writeInt(type.ordinal());
		dest.writeString(title);
		dest.writeString(productId);
		dest.writeString(price);
		dest.writeString(introPrice);
		dest.writeString(buyButtonText);
		dest.writeString(messageStr);
		dest.writeString(url);
		dest.writeString(googleType);
		dest.writeInt(relatedProductsIAA ? 1 : 0);
	}
	
	/**
	 * none falls back to Object's toString; purchase and catalog print pricing fields separated by
	 * "|", message prints its text and URL.
	 */
	public String toString() {
		switch(type) {
			case none: 
			default:
				return super.toString();
			case purchase:
			case catalog:
				return type.name() + "|" + title + "|" + productId + "|" + price + "|" + introPrice + "|" + buyButtonText + "|" + googleType;
			case message:
				return type.name() + "|" + messageStr + "|" + url + "|" + googleType;
		}
	}

	/**
	 * Only "INAPP" in any case maps to "inapp"; every other name, including INAPPSUB and unknown
	 * strings, yields "subs".
	 */
	public static String getInvTypeFromUBType(String type) {
		String invType = "subs";
		if(type.equalsIgnoreCase(InAppInventoryType.INAPP.name()))
			invType = "inapp";
		return invType;
	}
}
