/*
 * Base for saved MEDLINE records: it keeps a save timestamp and turns the subclass's key, title,
 * type, parameters and form page into database values. The timestamp defaults to creation time,
 * and getSaveDate/getTime read the same field that setSaveDate/setTime write. The subclass's key
 * string is the row identity for both insert and delete, so a record is removed by the same value
 * it was added under.
 */
package com.quanetix.android.medline;

import android.content.ContentValues;
import android.content.Context;
import android.os.Parcelable;

import com.quanetix.android.R;
import com.quanetix.android.record.Savable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public abstract class MedlineDBSavable implements Parcelable, Savable{
	/**
	 * 86,400,000 ms; the product fits in an int before widening to long.
	 */
	public static final long MS_IN_DAY=1000*60*60*24;
	protected long date=System.currentTimeMillis();  //default to now

	public long getSaveDate(){ return date; }
	public void setSaveDate(long date){ this.date=date; }
	
	/**
	 * Picks a relative label by age. Examples: 3 minutes gives "just now"; 10 hours on the same
	 * day of month gives "today"; 20 hours across midnight gives "yesterday"; 30 hours gives (1+1)
	 * = 2 "days ago"; 9 days gives an MM/dd/yyyy date.
	 */
	public String getFormattedDate(Context con){
		try{
			Date saveDate=new Date(date);
			Date now=new Date(System.currentTimeMillis());
			long timeSaveAgo=now.getTime() - saveDate.getTime();
			if(timeSaveAgo<=1000L*60*5)
				return con.getString(R.string.just_now);
			Calendar cal = Calendar.getInstance();
			cal.setTime(saveDate);
			Calendar nowCal=Calendar.getInstance();
			nowCal.setTime(now);
			//less than a day ago and on the same day of the month
			if(timeSaveAgo<MS_IN_DAY
					&&
			   (cal.get(Calendar.DAY_OF_MONTH)==nowCal.get(Calendar.DAY_OF_MONTH)))
				return con.getString(R.string.today);
			// Reached with under a day but a different day of month, or with exactly one day.
			if(timeSaveAgo<=MS_IN_DAY)
					return con.getString(R.string.yesterday);
			if(timeSaveAgo<=MS_IN_DAY*7)
				return ((timeSaveAgo/MS_IN_DAY)+1)+" "+con.getString(R.string.days_ago);
			SimpleDateFormat sdf = new SimpleDateFormat( "MM/dd/yyyy");
			return sdf.format(saveDate);
		}catch(NumberFormatException nfe){ return ""; }			
	}


	@Override
	public long getTime(){
		return getSaveDate();
	}

	@Override
	public void setTime(long time){
		setSaveDate(time);
	}

	@Override
	public ContentValues getAddContentValues(Context activity, boolean requireLoadSuccess){
		String keyString=getKeyString();
		// A null or empty key yields null instead of values, so no row is built for a record that
		// can't be found again by key.
		if(keyString==null || keyString.length()==0)
			return null;
		ContentValues addValues = new ContentValues();
		addValues.put("key_string", keyString);
		addValues.put("time", getTime());
		addValues.put("title", getDisplayString());
		addValues.put("type", getSavableType().name());
		addValues.put("params", getParamsString());
		addValues.put("form_page", getFormPage());
		return addValues;
	}
	
	@Override
	public String getRemoveWhereClause(){
		// Deletes by key_string, with the key passed as a bound argument from getRemoveWhereArgs.
		return String.format("%s = ?", "key_string");
	}	
	
	@Override
	public String[] getRemoveWhereArgs(){
		return new String[]{getKeyString()};
	}

	public abstract String getViewKey();
	public abstract String getDisplayString();
	@Override
	public abstract String getKeyString();
	public abstract int getFormPage();
	public abstract String getParamsString();
}
