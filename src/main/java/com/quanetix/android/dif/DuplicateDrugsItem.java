/*
 * DuplicateDrugsItem groups the names of drugs that share one generic name, together with an
 * optional drug id used to look them up.
 */
package com.quanetix.android.dif;

import java.util.HashSet;

/**
 * Item der den Record eines Medikamentes beschreibt, welches in der selected Liste gefunden wurde.
 * 
 */
public class DuplicateDrugsItem {
	
	private Integer drugid;
	private String genericName;
	/**
	 * A HashSet keeps each name only once.
	 */
	private HashSet<String> drugs;
	
	public DuplicateDrugsItem(Integer id, String generic, String name){
		drugid = id;
		genericName = generic;
		drugs = new HashSet<String>();
		drugs.add(name);
	}
	
	/**
	 * This constructor leaves drugid unset until setDrugId is called.
	 */
	public DuplicateDrugsItem(String generic){
		genericName = generic;
		drugs = new HashSet<String>();
	}
	
	public void addDrug(String name){
		drugs.add(name);
	}
	
	public int size(){
		return drugs.size();
	}
	
	/**
	 * The id is compared by equals with the stored Integer.
	 */
	public boolean contains(Integer id){
		return id.equals(drugid);
	}
	
	public String getGenericName(){
		return genericName;
	}
	
	public HashSet<String> getDrugs(){
		return this.drugs;
	}
	
	public void setDrugId(int id){
		this.drugid = id;
	}
	
	public int getDrugId(){
		return this.drugid;
	}
	
}
