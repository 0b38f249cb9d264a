/*
 * Picks the calculator for one resource: among "CLC" resource records whose caret-separated extra
 * text lists the ID in its second field, the one with the lowest first-field order supplies the
 * category code and index number. Both stay -1 when nothing matches.
 */
package com.quanetix.android.resource;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public class CalcRes {
	
	private int calcCatCode = -1;
	private int calcIndexNum = -1;
	
	public CalcRes (Context context, int resourceID) {
		ArrayList<ResourceRec> recs = new ArrayList<ResourceRec>();
		ResourceDB.getResourceDB(context).getResourcesByType(context, "CLC", recs, false);
		ArrayList<String[]> calcInfo = new ArrayList<String[]>();
		for (ResourceRec rec : recs) {
			String extra = rec.getExtra();
			if (extra == null) continue;
			String[] parts = extra.split("\\^");
			// 2nd element lists the resource IDs to which these calcs apply
			if (parts.length >= 4 && parts[1].contains("" + resourceID)) calcInfo.add(parts);
		}
		// now get the calcs with the lowest order value
		int lowest = Integer.MAX_VALUE,
		index = 0,
		num = 0;
		// Example: for ID 7, "3^5,7^20^4" and "1^7^30^2" both match; order 1 is lowest, giving
		// category 30 and index 2. Unparsable orders are skipped, and if none parse, index stays
		// 0, so the first match is used.
		for (String[] parts : calcInfo) {
			try {
				int i = Integer.parseInt(parts[0]);
				if (i < lowest) {
					index = num;
					lowest = i;
				}
			} catch (NumberFormatException e) {}
			++num;
		}
		if (calcInfo.size() > 0) {
			String[] parts = calcInfo.get(index);
			try {
				calcCatCode = Integer.parseInt(parts[2]);
				calcIndexNum = Integer.parseInt(parts[3]);
			} catch (NumberFormatException e) {
				Log.e("", "CalcRes(): " + e);
			}
		}
	}
	public boolean hasCalcs() {
		return calcCatCode == -1 ? false : true;
	}
	public int getCalcCatCode() {
		return calcCatCode;
	}
	public int getCalcIndexNum() {
		return calcIndexNum;
	}
}
