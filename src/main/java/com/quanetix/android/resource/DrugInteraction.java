/*
 * Holds one interaction between two named drugs, with a code and a significance level; the
 * no-argument constructor gives empty names, code 0 and level 5. InteractionFile sorts these by
 * level, lowest first.
 */
package com.quanetix.android.resource;

public class DrugInteraction {
	String drugAName,
	drugBName;
	int code,
	signifLevel;
	
	public DrugInteraction() {
		drugAName = "";
		drugBName = "";
		code = 0;
		signifLevel = 5;
	}
	public DrugInteraction(String drugAName, String drugBName, int code, int signif) {
		this.drugAName = drugAName;
		this.drugBName = drugBName;
		this.code = code;
		this.signifLevel = signif;
	}
	
	public String getDrugAName() {
		return drugAName;
	}
	public String getDrugBName() {
		return drugBName;
	}
	public int getCode() {
		return code;
	}
	public int getSignif() {
		return signifLevel;
	}
}
