/*
 * Drug represents one selectable drug: its id, brand name, generic name, class name and a
 * selection flag, plus a map from drug ids to generic names that starts with the drug's own id.
 * Callers can add more id/generic pairs, then read them back as a quoted generic list or as a list
 * of id strings. compareTo orders drugs by generic name, ignoring case.
 */
package com.quanetix.android.dif;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Drug implements Comparable<Drug> {

    private int id = -1;

    private String name = "";
    private String genericName = "";
    private String className = "";
    private boolean isSelected = false;
    
    /**
     * Maps drug id to generic name. A repeated id overwrites the earlier generic, and later calls
     * to setId or setGenericName do not change entries already stored here.
     */
    private HashMap<Integer, String> drugs = new HashMap<Integer, String>();
    
    public Drug(int id, String name, String generic){
    	this.id = id;
    	this.name = name;
    	this.genericName = generic;
    	drugs.put(id, genericName);
    }

    public boolean getIsSelected(){
    	return isSelected;
    }
    
    public void setIsSelected(boolean selected){
    	isSelected = selected;
    }
    
    public String getName(){
    	return name;
    }
    
    public void setName(String name){
    	this.name = name;
    }
    
    public int getId(){
    	return id;
    }
    
    public void setId(int id){
    	this.id = id;
    }
    
    public void setGenericName(String genericName){
    	this.genericName = genericName;
    }
    
    public String getGenericName(){
    	return genericName;
    }
    
    public void setClassName(String className){
    	this.className = className;
    }
    
    public String getClassName(){
    	return className;
    }
    
    public String toString(){
    	return getId() + " " + getName() + " " +getGenericName() + " " + getClassName();
    }

    public boolean contains(Integer id){
    	return drugs.containsKey(id);
    }
    
    public void addDrug(Integer i, String g) {
        drugs.put(i, g);
    }
    
    /**
     * Wraps each generic in single quotes and joins them with ", ", in HashMap order rather than
     * insertion order; for the generics a and b this gives "'a', 'b'", and an empty map gives "".
     */
    public String getAllGenericsAsCommaSeparatedList() {
    	String ret = "";
    	
    	for (String t : drugs.values()) {
    		ret += "'" + t + "', ";
    	}
    	
    	// The regex removes only the ", " left after the last entry.
    	ret = ret.replaceAll(", $", "");
    	return ret;
    }
    
    /**
     * Each id key becomes a string, for example 12 becomes "12", in the map's iteration order.
     */
    public ArrayList<String> getDrugIdsAsArrayList() {
    	ArrayList<String> ret = new ArrayList<String>();
    	
    	Iterator i = drugs.entrySet().iterator();
    	while (i.hasNext()) {
    		Map.Entry mi = (Map.Entry)i.next();
    		ret.add(mi.getKey() + "");
    	}
    	
    	return ret;
    }
    
    public HashMap<Integer, String> getDrugs() {
    	return drugs;
    }

	/**
	 * Lower-casing both generic names makes "aspirin" and "Aspirin" compare equal.
	 */
	@Override
	public int compareTo(Drug another) {		
		return getGenericName().toLowerCase().compareTo(another.getGenericName().toLowerCase());
	}
}
