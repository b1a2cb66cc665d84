/*
 * Maps each comparison operator to a test on two RDNumber values and to the symbol printed for it;
 * every test is built from just the eq, gt and gte methods, and callers pick a constant and call
 * compare(lhs, rhs).
 */
package com.oracle.labs.mso.rdsolver.common;

/** 
 * 
 * General operator that compares two real numbers,
 * used throughout RDSolver package 
 *  
 */

public enum CompareOp {
	/**
	 * Always true and prints as an empty string, so it imposes no condition on the two numbers.
	 */
	NONE
	{
		@Override	
		public boolean compare(RDNumber lhs, RDNumber rhs) {
			return true;
		}
		
		@Override
		public String toString() {
			return "";
		}

		
	}, 
	NOT_EQUALS 
	{

		@Override
		public boolean compare(RDNumber lhs, RDNumber rhs) {
			return !lhs.eq(rhs);
		}

		@Override
		public String toString() {
			return "!=";
		}
		
		
	},
	EQUALS 
	{

		@Override
		public boolean compare(RDNumber lhs, RDNumber rhs) {
			return lhs.eq(rhs);
		}

		@Override
		public String toString() {
			return "==";
		}
	},
	GREATER_THAN 
	{

		@Override
		public boolean compare(RDNumber lhs, RDNumber rhs) {
			return (lhs.gt(rhs));
		}

		@Override
		public String toString() {
			return ">";
		}
	},
	GREATER_THAN_EQUALS
	{

		@Override
		public boolean compare(RDNumber lhs, RDNumber rhs) {
			return (lhs.gte(rhs));
		}

		@Override
		public String toString() {
			return ">=";
		}
		
		
	},
	LESS_THAN 
	{

		@Override
		public boolean compare(RDNumber lhs, RDNumber rhs) {
			// Swaps the operands of gt, so 2 < 5 is evaluated as 5 > 2.
			return rhs.gt(lhs);
		}

		@Override
		public String toString() {
			return "<";
		}
	},
	LESS_THAN_EQUALS
	{

		@Override
		public boolean compare(RDNumber lhs, RDNumber rhs) {
			// Likewise reuses gte with swapped operands, so 3 <= 3 becomes 3 >= 3.
			return rhs.gte(lhs);
		}

		@Override
		public String toString() {
			return "<=";
		}
		
		
	};
	
    	abstract public boolean compare(RDNumber lhs, RDNumber rhs);
       
  
}
