/*
 * EffectItem records one effect, with its id, its text and a single-effect text, together with a
 * map from the drug ids that share the effect to their generic names.
 */
package com.quanetix.android.dif;

import java.util.HashMap;

public class EffectItem {
	
	private String effect;
	private String singleEffect;
	private int effectID;
	/**
	 * The flag starts false and changes only through setIsSingleEffect.
	 */
	private boolean isSingleEffect = false;
	
	/**
	 * The map is seeded by the constructor; adding an id that is already present replaces its
	 * generic.
	 */
	private HashMap<Integer, String> drugs = new HashMap<Integer, String>();
	
	public EffectItem(int effectID, String sEffect, String effect, Integer id, String generic){
		drugs.put(id, generic);
		this.effectID = effectID;
		this.singleEffect = sEffect;
		this.effect = effect;
	}
	
	public void addDrug(Integer id, String generic){
		drugs.put(id, generic);
	}
	
	public int size(){
		return drugs.size();
	}
	
	/**
	 * Checks every key and returns true if any equals id, which gives the same result as
	 * drugs.containsKey(id).
	 */
	public boolean contains(Integer id){
		boolean retval = false;
		for(Integer s : drugs.keySet()){
			if(s.equals(id)){
				retval = true;
			}
		}
		return retval;
	}
	
	public HashMap<Integer,String> getDrugs(){
		return drugs;
	}
	
	public String getEffect(){
		return effect;
	}
	
	public String getSingleEffect(){
		return singleEffect;
	}
	
	public boolean getIsSingleEffect(){
		return isSingleEffect;
	}
	
	public void setIsSingleEffect(boolean b){
		isSingleEffect = b;
	}
}
