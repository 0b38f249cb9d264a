/*
 * Holds the column names and type enums shared by code that stores and lists Savable items.
 * SavableEntry gathers the column name strings, and getAllColumnsArray returns all ten in a fixed
 * order for queries that read every column. SavableType pairs each kind of saved item with its
 * display label, while SavableTypeCode gives the short codes.
 */
package com.quanetix.android.record;

/**
 * Stores Savable table constants
 */
public final class SavableContract {
	
	public static abstract class SavableEntry {
		
		public static final String COLUMN_NAME_KEYSTRING = "key_string";
		public static final String COLUMN_NAME_TIME = "time";
		public static final String COLUMN_NAME_CATCODE = "catcode";
		public static final String COLUMN_NAME_CODE = "code";
		public static final String COLUMN_NAME_TOC="toc";
		public static final String COLUMN_NAME_PAGE="page";
		public static final String COLUMN_NAME_TITLE= "title";
		public static final String COLUMN_NAME_TYPE = "type";
		public static final String COLUMN_NAME_PARAMS = "params";
		public static final String COLUMN_NAME_FORMPAGE = "form_page";

		/**
		 * Returns array of all saved and history columns
		 * @return the columns to get
		 */
		public static String[] getAllColumnsArray() {
			// A new array is built on each call, so callers may change it; cursors from a query
			// using it return columns in this order.
			return new String[] {
					SavableContract.SavableEntry.COLUMN_NAME_KEYSTRING,
					SavableContract.SavableEntry.COLUMN_NAME_TIME,
					SavableContract.SavableEntry.COLUMN_NAME_CATCODE,
					SavableContract.SavableEntry.COLUMN_NAME_CODE,
					SavableContract.SavableEntry.COLUMN_NAME_TOC,
					SavableContract.SavableEntry.COLUMN_NAME_PAGE,
					SavableContract.SavableEntry.COLUMN_NAME_TITLE,
					SavableContract.SavableEntry.COLUMN_NAME_TYPE,
					SavableContract.SavableEntry.COLUMN_NAME_PARAMS,
					SavableContract.SavableEntry.COLUMN_NAME_FORMPAGE
			};
		}
	}
	
	/**
	 * Each constant carries the upper-case label for its group, e.g. record shows as TOPICS.
	 */
	public enum SavableType {
		search ("SEARCHES"),
		citation ("ARTICLES"),
		record ("TOPICS");
		
		private String displayString;
		
		SavableType(String displayString) {
			this.displayString = displayString;
		}
		
		public String getDisplayString() {
			return displayString;
		}
	}
	
	public enum SavableTypeCode {
		MLS, //Multicategory search
		MLC, //Multicategory citation
		FTD, //Form topic document
		MLU //Multicategory Record Unbound
	}
	
}
