package com.oracle.labs.mso.rdsolver.common;

/**
 * 
 * Holds values passed between solver components.
 * 
 */

public class RDMessage {

	public boolean b; // general-purpose flag

	/**
	 * Arrays stay null until a component fills them, so readers must check for null first.
	 */
	public boolean[] bArray = null;

	public int processingSearchSpaceRow;

	public int[][] searchSpaceIxTable = null; // Holds indices into a search
												// space table

	// Positions of the sub-variables in the random group list
	public int[] positionOfSubVarsInRndGrpList = null;

	public int[] kArray = null;

	public int[] varToContinueFrom = null;

	public int[][] tableInt = null;

	/**
	 * Starts false; set it only when the decision vector must return to its marked point.
	 */
	public boolean dvResetToMarkedPt = false; // Tells if DV needs
												// to be reset to
												// marked point

	

}
