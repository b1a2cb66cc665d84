package com.oracle.labs.mso.rdsolver.common;

/** 
 * 
 * This holds variable name (gettable via getVarName),
 * and its siblings. getSiblings() returns array of 
 * indices of subgroups.
 * 
 * setSiblings and setSiblings2 store copies of the
 * passed arrays; updates of the sibling values are
 * done directly on siblings.
 *  
 */

@SuppressWarnings("serial")
public class DecVarFeature {
	
	public int aValue;

	// varName is the name of the variable
	private String varName;
	
	private int[] siblings;
	private int[] siblings2;

	public DecVarFeature(String varName) {
		this.varName = varName;
		siblings2 = null;
		siblings = null;
	}

	/**
	 * The clone gets its own copies of both sibling arrays, so later changes on either object do
	 * not reach the other.
	 */
	@Override
	public DecVarFeature clone() {
		DecVarFeature rVal = new DecVarFeature(varName);
		rVal.setSiblings(siblings);
		rVal.setSiblings2(siblings2);
		
		return rVal;
	}

	public String getVarName() {
		return varName;
	}

	public int[] getSiblings() {
		return siblings;
	}

	// Stores a copy of x; a null x leaves siblings unchanged.
	public void setSiblings(int[] x) {
		
		if (x!=null)
			this.siblings = x.clone();
	}

	// Updates values of siblings in place
	public void updateSiblings(int[] x) {
		
		// A null x is ignored. Otherwise siblings must already be set and have the same length as
		// x, or copyArrayVals throws.
		if (x!=null) {
			Utils.copyArrayVals(this.siblings, x);
		}
	}
	
	/**
	 * siblings must already be set, and ix must be a valid index into it.
	 */
	public void updateSibling(int val, int ix) {
		
		this.siblings[ix] = val;
	}
	
	public int[] getSiblings2() {
		return siblings2;
	}

	// Stores a copy of x; a null x leaves siblings2 unchanged.
	public void setSiblings2(int[] x) {
		if (x!=null)
			this.siblings2 = x.clone();
	}
	
	
}
