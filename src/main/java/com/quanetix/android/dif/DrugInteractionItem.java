package com.quanetix.android.dif;

import android.app.Activity;

/**
 * Data object to hold interaction item information.
 * 
 */
public class DrugInteractionItem implements Comparable<DrugInteractionItem> {

    public enum Type {
        SIG_DIF_ITEM, NAME_DIF_ITEM, SIG_HEADER_ITEM, NAME_HEADER_ITEM
    };

    private Type type = Type.SIG_DIF_ITEM;

    private int druga;
    private int drugb;

    private String drugaName = "";
    private String drugbName = "";

    private String drugaGeneric = "";
    private String drugbGeneric = "";

    private String drugAClass = "";
    private String drugBClass = "";

    private String severity = "N";

    private int code = -1;

    private String severityText;
    
    /**
     * Normal interaction item.
     * @param druga
     * @param drugb
     * @param drugaName
     * @param drugbName
     * @param code
     * @param severity
     */
    DrugInteractionItem(int druga, int drugb, String drugaName,
	    String drugbName, int code, String severity) {

	this.druga = druga;
	this.drugb = drugb;
	this.drugaName = drugaName;
	this.drugbName = drugbName;
	this.code = code;
	this.severity = severity;

    }
    
    /**
     * Sets only the B generic, type, code and severity; the ids stay 0 and the names stay empty.
     */
    DrugInteractionItem(String generic,  int code, Type type, String severity){
    	this.type = type;
    	this.code = code;
    	this.drugbGeneric = generic;
    	this.severity = severity;
    }

    /**
     * Used for group by header items only.
     * @param severity
     * @param activity
     * @param type
     */
    DrugInteractionItem(String severity, Activity activity, Type type) {

	// Only SIG_HEADER_ITEM looks its text up through DIFDB; other header types use the raw
	// severity string as their text.
	this.type = type;
	this.severity = severity;
	if (type == Type.SIG_HEADER_ITEM)
	    this.severityText = DIFDB.getInstance(activity).getSeverityText(
		    this.severity);
	else
	    this.severityText = severity;
    }

    /**
     * Sets druga generic.
     * 
     * @param generic
     */
    public void setDrugaGeneric(String generic) {
	// Null is stored as "" so that equals, compareTo and contains never meet a null generic.
	this.drugaGeneric = (generic == null) ? "" : generic;
    }

    /**
     * Sets drugb generic.
     * 
     * @param generic
     */
    public void setDrugbGeneric(String generic) {
	this.drugbGeneric = (generic == null) ? "" : generic;
    }

    public void setDrugA(int id) {
	this.druga = id;
    }

    public void setDrugB(int id) {
	this.drugb = id;
    }

    /**
     * Returns drugaGeneric name.
     */
    public String getDrugaGeneric() {
	return drugaGeneric;
    }

    /**
     * Returns drugbGeneric name.
     */
    public String getDrugbGeneric() {
	return drugbGeneric;
    }

    public int getCode() {
	return code;
    }

    public int getDrugA() {
	return druga;
    }

    public int getDrugB() {
	return drugb;
    }

    public String getDrugNameA() {
	return drugaName;
    }

    public String getDrugNameB() {
	return drugbName;
    }

    public void setDrugNameA(String name) {
	this.drugaName = name;
    }

    public void setDrugNameB(String name) {
	this.drugbName = name;
    }

    /**
     * Checks if an id or drug name is contained by the item
     * @param id
     * @param generic
     * @return true/false
     */
    public boolean contains(int id, String generic) {
	// Matches either id, or compares the given string with the brand names drugaName/drugbName,
	// ignoring case; the generic fields are not checked.
	return (getDrugA() == id || getDrugB() == id
		|| drugaName.equalsIgnoreCase(generic) || drugbName
		    .equalsIgnoreCase(generic));
    }

    /**
     * Checks if a generic name is contained by the item
     * @param generic
     * @return true/false
     */
    public boolean contains(String generic) {
	// Exact, case-sensitive match on the generic fields, unlike equals.
	return (getDrugaGeneric().equals(generic) || getDrugbGeneric().equals(generic));
    }

    public void setSeverity(String severity) {
	this.severity = severity;
    }

    /**
     * Returns severity abbr.
     * 
     * @return
     */
    public String getSeverity() {
	return this.severity;
    }

    /**
     * Returns the severity definitions.
     * 
     * @return
     */
    public String getSeverityText() {
	return this.severityText;
    }

    public void setSeverityText(String theText) {
	this.severityText = theText;
    }

    public Type getType() {
	return this.type;
    }

    public void setType(Type type) {
	this.type = type;
    }

    /**
     * Returns the class name of drugA.
     * 
     * @return
     */
    public String getDrugAClass() {
	return drugAClass;
    }

    /**
     * Sets the class name of drugA.
     */
    public void setDrugAClass(String className) {
	this.drugAClass = className;
    }

    /**
     * Returns the class name of drugB.
     * 
     * @return
     */
    public String getDrugBClass() {
	return drugBClass;
    }

    /**
     * Sets the classname of drugB.
     */
    public void setDrugBClass(String className) {
	this.drugBClass = className;
    }

    /**
     * Compares the generic names of the two drugs in the interaction and the code.
     */
    public boolean equals(Object corr) {
	// Both generics must match in the same A/B order, ignoring case, and the codes must be equal.
	// An item with A and B swapped is not equal.
	return ((corr instanceof DrugInteractionItem) ? (((DrugInteractionItem) corr)
		.getDrugaGeneric().equalsIgnoreCase(drugaGeneric)
		&& ((DrugInteractionItem) corr).getDrugbGeneric()
			.equalsIgnoreCase(drugbGeneric) && ((DrugInteractionItem) corr)
		.getCode() == code) : false);
    }
    
    /**
     * Equals only on the generic drug names
     */
    public boolean equalsGenerics (DrugInteractionItem diff){
    	// Case-sensitive, but accepts the pair in either order; the code is ignored.
    	return ((diff.getDrugaGeneric().equals(drugaGeneric) && diff.getDrugbGeneric().equals(drugbGeneric)) || (diff.getDrugaGeneric().equals(drugbGeneric) && diff.getDrugbGeneric().equals(drugaGeneric)));
    }

    public String toString() {
	return "a[ " + druga + " " + drugaName + " " + drugaGeneric + "] b[" + drugb + " " +drugbName + " " + drugbGeneric + "] code: " +getCode() + " severity: " + getSeverity();
    }
    
    /**
     * Checks if the two generic names of the drugs in the interaction are the same.
     * @return
     */
    public boolean sameGeneric(){
    	return drugaGeneric.equals(drugbGeneric);
    }

	@Override
	public int compareTo(DrugInteractionItem another) {
		
		// Orders by drug A generic, then by drug B generic, ignoring case. Code and severity are
		// not compared, so items for the same pair compare as 0.
		int val = getDrugaGeneric().toLowerCase().compareTo(another.getDrugaGeneric().toLowerCase());
		
		if(val == 0){
			val = getDrugbGeneric().toLowerCase().compareTo(another.getDrugbGeneric().toLowerCase());
		}
		
		return val;
	}
	
	/**
	 * Swaps every A/B field (id, name, generic, class) in place; code, severity and type are
	 * unchanged. Calling it twice restores the original.
	 */
	public void flipDrugs(){
		DrugInteractionItem obj = this;
		
		int tida = obj.getDrugA();
		int tidb = obj.getDrugB();
		
		String tname = obj.getDrugNameA();
		String tnameb = obj.getDrugNameB();
		
		String tgenA = obj.getDrugaGeneric();
		String tgenB = obj.getDrugbGeneric();
		
		String classA = obj.getDrugAClass();
		String classB = obj.getDrugBClass();
		
		obj.setDrugA(tidb);
		obj.setDrugB(tida);
		
		obj.setDrugNameA(tnameb);
		obj.setDrugNameB(tname);
		
		obj.setDrugaGeneric(tgenB);
		obj.setDrugbGeneric(tgenA);
		
		obj.setDrugAClass(classB);
		obj.setDrugBClass(classA);
	}
	
	/**
	 * The six-argument constructor does not set the class, generic, type and severity-text fields,
	 * so they are copied afterwards.
	 */
	public DrugInteractionItem clone(){
		DrugInteractionItem obj = new DrugInteractionItem(this.druga, this.drugb, this.drugaName, this.drugbName, this.code, this.severity);
		obj.setDrugAClass(drugAClass);
		obj.setDrugBClass(drugBClass);
		obj.setDrugaGeneric(drugaGeneric);
		obj.setDrugbGeneric(drugbGeneric);
		obj.setType(type);
		obj.setSeverityText(severityText);
		return obj;
	}
}
