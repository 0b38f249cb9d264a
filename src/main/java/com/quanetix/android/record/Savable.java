/*
 * Defines what an item supplies to be saved: type and code, key, timestamp, delete where-clause
 * and arguments, and ContentValues for inserting.
 */
package com.quanetix.android.record;

import android.content.ContentValues;
import android.content.Context;

public interface Savable {

	SavableContract.SavableType getSavableType();
	SavableContract.SavableTypeCode getSavableTypeCode();
	
	String getKeyString();

	long getTime();
	void setTime(long time);
	
	String getRemoveWhereClause();
	String[] getRemoveWhereArgs();
	
	ContentValues getAddContentValues(Context context, boolean requireLoadSuccess);
	
}
