/*
 * Builds a display order for a list of categories and returns it through getSortedCats. The
 * constructor sorts the given list by name, then seeds an ordered key list from one source: the
 * user's saved order setting, an SR2 resource blob or an SRT resource blob, with the first two
 * used only when reordering is enabled. Each category is then matched to a type_value key, and any
 * still-unplaced category is appended in name order. The feature entries are pinned last. The key
 * list holds the order, while the map ties each key to its category; a key with no category is
 * skipped on output.
 */
package com.quanetix.android.model;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.ForuCategory;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.category.HistoryCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.category.NotesCategory;
import com.quanetix.android.category.WebCategory;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.sync.UBUserSetting;
import com.quanetix.android.sync.UBUserSettingsDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatsInOrder {

	private static final String TAG = "ub-catsinorder";

	/**
	 * Maps each type_value key to its holder; putting an existing key again replaces the holder.
	 */
	private HashMap<String, SortingCat> sortingCatsMap = new HashMap<>();
	
	/**
	 * Display order of the keys in sortingCatsMap.
	 */
	private ArrayList<String> sortedSortingCatKeys = new ArrayList<>();

	public CatsInOrder(Context context, ArrayList<Category> cats) { 

		// Sorts the caller's list in place, so categories that no saved order names are appended
		// alphabetically by the loop below.
		cats.sort((cat1, cat2) -> cat1.getName().compareTo(cat2.getName()));
		
		UBUserSettingsDB usDB = UBUserSettingsDB.getInstance(context);

		boolean enableSorting = UBActivity.getEnableReOrdering(context);
		
		String userSettingValue = null;
		
		if (enableSorting) {
			
			userSettingValue = usDB.getValue(UBUserSetting.UserSettingType.config, "RESOURCE_ORDER_PROFILE");
		}
		
		// A saved user order wins over both resource records.
		if (userSettingValue != null) {
			
			getSortedCatsFromJSONArray(userSettingValue, cats);
		}
		else {
			
			ResourceDB resDB = ResourceDB.getResourceDB(context);
			
			ResourceRec spcRec = null;
			
			if (enableSorting) {
				
				spcRec = resDB.getResourceByType(context, "SR2");
			}
			
			// Falls back to the SRT record when reordering is off or no SR2 record exists; if
			// neither exists, only the name order below is used.
			if (spcRec == null) {

				spcRec = resDB.getResourceByType(context, "SRT");

				if (spcRec != null) {

					getSRTCatsByBlobOrExtra(cats, spcRec, context);
				}
			}
			else {
				
				getSR2CatsByBlobOrExtra(cats, spcRec);
			}
		}

		for (Category cat : cats) {

			String key = SortingCat.createSortingCatKeyFromRealCat(cat, null, null);

			// A category that createSortingCatKeyFromRealCat cannot classify gets a null key, so
			// it is never listed and never returned by getSortedCats.
			if (key != null) {

				if (!sortingCatsMap.containsKey(key)) {

					sortingCatsMap.put(key, new SortingCat(cat));
					sortedSortingCatKeys.add(key);
				}
			}
		}
		
		// Without reordering, notes then favorites are each moved to the front, which leaves
		// favorites first and notes second, and recent is moved to the end.
		if (!enableSorting) {
			
			String catKey = SortingCat.createKey("feature", "notes");
			if (sortedSortingCatKeys.contains(catKey)) {

				sortedSortingCatKeys.remove(catKey);
				sortedSortingCatKeys.add(0, catKey);
			}

			catKey = SortingCat.createKey("feature", "favorites");
			if (sortedSortingCatKeys.contains(catKey)) {

				sortedSortingCatKeys.remove(catKey);
				sortedSortingCatKeys.add(0, catKey);
			}

			catKey = SortingCat.createKey("feature", "recent");
			if (sortedSortingCatKeys.contains(catKey)) {

				sortedSortingCatKeys.remove(catKey);
				sortedSortingCatKeys.add(catKey);
			}
		}
		else {
			
			String favoritesKey = SortingCat.createKey("feature", "favorites");
			String notesKey = SortingCat.createKey("feature", "notes");
			String recentKey = SortingCat.createKey("feature", "recent");

			// With reordering, missing feature entries are created with new category objects;
			// favorites is inserted at 0 after notes, so it ends up ahead of notes.
			if (!sortedSortingCatKeys.contains(notesKey)) {
				
				addSortingCatToMap("feature", "notes", null, new NotesCategory(context), 0);
			}
			if (!sortedSortingCatKeys.contains(favoritesKey)) {
				
				addSortingCatToMap("feature", "favorites", null, new FavoritesCategory(context), 0);
			}
			if (!sortedSortingCatKeys.contains(recentKey)) {
				
				addSortingCatToMap("feature", "recent", null, new HistoryCategory(context), -1);
			}
		}
	}
	
	public ArrayList<Category> getSortedCats() {
		
		ArrayList<Category> sortedCats = new ArrayList<>();
		
		for (String key : sortedSortingCatKeys) {
			
			SortingCat sC = sortingCatsMap.get(key);
			
			// Skips keys from a saved order that never got a matching category, for example an
			// entry for a category no longer in the list.
			if (sC != null) {
				
				Category cat = sC.cat;
				
				if (cat != null) {
					
					sortedCats.add(cat);
				}
			}
		}
		
		return sortedCats;
	}
	
	/**
	 * Sorts the categories using the JSON array held in the SR2 resource's blob.
	 * @param cats is the full list of categories that will be sorted.
	 * @param spcResRec is the SR2 resource record.
	 */
	private void getSR2CatsByBlobOrExtra(ArrayList<Category> cats, ResourceRec spcResRec) {
	
		// Only the SR2 blob is read here.
		String value = spcResRec.getBlobAsString();
		
		if (value != null) {
			
			getSortedCatsFromJSONArray(value, cats);			
		}				
	}	
	
	private void getSortedCatsFromJSONArray(String value, ArrayList<Category> cats) {

		try {

			JSONArray catsJsonArray = new JSONArray(value);

			// Pairwise swap sort, ascending by "order". The objects are fetched again for each j
			// because a swap changes what sits at i. Example: orders 3,1,2 become 1,3,2 after i=0
			// and 1,2,3 after i=1.
			for (int i = 0; i < catsJsonArray.length(); i++) {
			   
				for (int j = i+1; j < catsJsonArray.length(); j++) {

					JSONObject iJSONObject =  catsJsonArray.getJSONObject(i);
					JSONObject jJSONObject =  catsJsonArray.getJSONObject(j);
					
					if (iJSONObject.getInt("order") > jJSONObject.getInt("order")) {

						catsJsonArray.put(i, jJSONObject);
						catsJsonArray.put(j, iJSONObject);
					}
			    }
			}

			for (int i = 0; i < catsJsonArray.length(); i++) {
		  
				JSONObject cJSONObject =  catsJsonArray.getJSONObject(i);
				
				String type = cJSONObject.getString("type");
				String valueVal = cJSONObject.getString("value");
					
				// Adds a key with no category yet; the loop below attaches the real category.
				addSortingCatToMap(type, valueVal, null, null, -1);
			}		
		} 
		catch (JSONException e) {

			// Entries added before the bad element stay in the order, and matching below still
			// runs.
			Log.e(TAG, "getSortedCatsFromJSONArray(), JSONException: " + e);
		}
		
		for (Category cat : cats) {

			String key = SortingCat.createSortingCatKeyFromRealCat(cat,  null, null);
			if (key != null) {
				
				SortingCat sC = sortingCatsMap.get(key);
				
				if (sC != null) {
					
					sC.setCat(cat);
				}
			}
		}		
	}
	
	private void getSRTCatsByBlobOrExtra(ArrayList<Category> cats, ResourceRec spcResRec, Context context) {

		ResourceDB resDB = ResourceDB.getResourceDB(context);
		
		String value = spcResRec.getBlobAsString();
		
		if (value != null) {
			
			// The blob is a comma-separated list; each token is tried first as a content category
			// code and then as a resource ID.
			StringTokenizer st = new StringTokenizer(value, ",");

			while (st.hasMoreTokens()) {
			
				String valString = st.nextToken();

				boolean foundInCats = false;
				
				try {
					
					int valInt = Integer.parseInt(valString);
					
					for (Category cat : cats) {
		
						if (cat instanceof ContentCategory) {
							
							ContentCategory cCat = (ContentCategory) cat;
							if (cCat.getCatCode() == valInt) {
								
								addSortingCatToMap(
										"category", cCat.getCatCode() + "", 
										null, cCat, -1);
								
								foundInCats = true;
								break;
							}
						}
					}
				}
				catch (NumberFormatException nfe) {}
					
				// A token matched by category code does not go on to the resource lookup.
				if (foundInCats) {
					
					continue;
				}
				
				ResourceRec resourceRec = null;
				try {
					
					int valInt = Integer.parseInt(valString);
					resourceRec = resDB.getResourceByID(context, valInt);
					if (resourceRec != null) {

						String spcResRecExtra = resourceRec.getExtra();
						
						if (spcResRecExtra != null) {
							
							// The text before the first "^" in the resource's extra field is
							// compared with category names, and the first match is placed under
							// its own key.
							if (spcResRecExtra.contains("^")) {
						
								int hatPos = spcResRecExtra.indexOf("^");
								String spcResRecExtraBeginning = spcResRecExtra.substring(0,  hatPos);
							
								for (Category cat : cats) {
									
									if (cat.getName().equals(spcResRecExtraBeginning)) {
										
										String key = SortingCat.createSortingCatKeyFromRealCat(cat, null, null);
										if (key != null) {
											
											StringBuilder keyPart0SB = new StringBuilder();
											StringBuilder keyPart1SB = new StringBuilder();
											// Splits the key back into type and value so the
											// holder gets both parts and the same key.
											SortingCat.getKeyPartSBs(keyPart0SB, keyPart1SB, key);
											
											addSortingCatToMap(keyPart0SB.toString(), keyPart1SB.toString(), key, cat, -1);
											break;
										}
									}
								}
							}
						}
					}
				}
				catch (NumberFormatException nfe) {}
			}
		}		
	}

	/**
	 * Registers a holder under key, or under keyPart0_keyPart1 when key is null. An index of -1
	 * appends to the order, and any other index inserts there, shifting later keys right.
	 */
	private void addSortingCatToMap(String keyPart0, String keyPart1, @Nullable String key, @Nullable Category cat, int index) {

		if (key == null) {

			key = SortingCat.createKey(keyPart0, keyPart1);
		}
		
		SortingCat sC = new SortingCat(keyPart0, keyPart1);
		if (cat != null) {
			
			sC.setCat(cat);
		}
		
		sortingCatsMap.put(key, sC);
		
		if (index == -1) {
			
			sortedSortingCatKeys.add(key);
		}
		else {
			
			sortedSortingCatKeys.add(index, key);
		}
	}
	
	/**
	 * Writes categories as type, value and an order that counts up from 1 in list order, the shape
	 * getSortedCatsFromJSONArray reads back and sorts.
	 */
	public static JSONArray createCatJSONArray(ArrayList<Category> cats) {
		
		JSONArray catJSONArray = new JSONArray();
		
		int order = 1;
		for (Category cat : cats) {
			
			SortingCat sC = new SortingCat(cat);
			
			catJSONArray.put(sC.toJSONObject(order));
			
			order += 1;
		}
		
		return catJSONArray;
	}
	
	/**
	 * Just a class to hold a Category (its subclass) object
	 * and the type and value data, for sorting purposes.
	 * @param type is, for example, "category" or "FCD".
	 * @param value is the string value to be associated with the type.
	 * @param cat is the corresponding category (subclass).
	 */
	public static class SortingCat {
		
		String type;
		String value;
		String key;
		Category cat;
		
		public SortingCat(String type, String value) {
			
			this.key = SortingCat.createKey(type,  value);
			this.type = type;
			this.value = value;
		}
		
		/**
		 * Derives type and value from the category's class; both stay null when the class has no
		 * key mapping.
		 */
		public SortingCat(Category cat) {
			
			this.cat = cat;
			
			StringBuilder typeSB = new StringBuilder();
			StringBuilder valueSB = new StringBuilder();

			this.key = SortingCat.createSortingCatKeyFromRealCat(cat, typeSB, valueSB);
			
			this.type = typeSB.length() > 0 ? typeSB.toString() : null;
			this.value = valueSB.length() > 0 ? valueSB.toString() : null;
		}
		
		public void setCat(Category cat) {
			
			this.cat = cat;
		}
		
		public String getKey() {

			return key;
		}
		
		public JSONObject toJSONObject(int order) {
			
			JSONObject sortingCatJSONObject = new JSONObject();
			
			try {
				
				sortingCatJSONObject.put("type", type);
				sortingCatJSONObject.put("value", value);
				sortingCatJSONObject.put("order",  order);
			}
			catch (JSONException e) {

				throw new RuntimeException(e);
			}
			
			return sortingCatJSONObject;
		}
		
		@Override
		public String toString() {
			
			return "key: " + key;
		}
		
		public static String createKey(String type, String value) {
			
			return type + "_" + value;
		}

		/**
		 * Splits at the first underscore, so "category_42" gives "category" and "42". Without an
		 * underscore both builders are left unchanged.
		 */
		public static void getKeyPartSBs(StringBuilder keyPart0SB, StringBuilder keyPart1SB, String key) {
			
			int underscorePos = key.indexOf('_');
			
			if (underscorePos != -1) {
				
				keyPart0SB.append(key.substring(0, underscorePos));
				keyPart1SB.append(key.substring(underscorePos + 1));
			}
		}
				
		/**
		 * Maps a category to its type_value key, for example "category_42", "feature_recent" or
		 * "FCD_FCD", and appends the parts to any non-null builders. Returns null and appends
		 * nothing for an unmapped class.
		 */
		public static @Nullable String createSortingCatKeyFromRealCat(Category cat, @Nullable StringBuilder type, @Nullable StringBuilder value) {

			String typeStr = null;
			String valueStr = null;

			// Checks run in this order and the first matching class decides the key;
			// ContentCategory is tested last.
			if (cat instanceof GraspCategory) {

				typeStr = "FCD";
				valueStr = typeStr;
			}
			else if (cat instanceof FavoritesCategory) {
				
				typeStr = "feature";
				valueStr = "favorites";
			}
			else if (cat instanceof NotesCategory) {
				
				typeStr = "feature";
				valueStr = "notes";
			}
			else if (cat instanceof HistoryCategory) {
				
				typeStr = "feature";
				valueStr = "recent";
			}
			else if (cat instanceof ForuCategory) {
				
				ForuCategory foruCat = (ForuCategory) cat;
				switch (foruCat.getForuType()) {
					
					// Journal categories get "JNL"; every other ForU type gets "FRU".
					case foru_journals:
						typeStr = "JNL";
						break;
					default:
						typeStr = "FRU";
				}
				
				valueStr = typeStr;
			}
			else if (cat instanceof MedlineCategory) {
				
				typeStr = "MLC";
				valueStr =  typeStr;
			}
			else if (cat instanceof WebCategory) {
				
				WebCategory webCat = (WebCategory) cat;
				
				typeStr = "ICL";
				// Web categories are keyed by resource ID rather than name.
				valueStr = webCat.getResId() + "";
			}
			else if (cat instanceof ContentCategory) {
				
				ContentCategory cCat = (ContentCategory) cat;
				
				typeStr = "category";
				valueStr = cCat.getCatCode() + "";
			}
			
			if (type != null) {
				
				if (typeStr != null) {

					type.append(typeStr);
				}
			}
			if (value != null) {
				
				if (valueStr != null) {

					value.append(valueStr);
				}
			}
			
			return(typeStr != null ? SortingCat.createKey(typeStr, valueStr) : null);
		}
	}	
}
