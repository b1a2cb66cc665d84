/*
 * Collects the fixed message texts for solver errors, grouped by the component that raises them.
 * Five helpers build messages by joining a prefix constant with a type name, an operator or a
 * number. Every constant is public static final, so callers read it without an instance.
 */
package com.oracle.labs.mso.rdsolver.common;

public class RDMessageConstants {
	
	// Misc factor tables errors
		public final static String EMPTY_FROM_TO_ARRAY = "Empty from/to array";
		public final static String FROM_TO_ARRAY_LENGTH_MUST_BE_GTE_N = "From/to array length must be >= n";
		public final static String ARRAYS_OF_DIFFERENT_SIZES = "Arrays are of different sizes";
		public final static String ROW_AND_TABLE_LENGTHS_NOT_EQUAL = "Row and table lengths not equal";
		/**
		 * Used as the prefix of messageNotCodedFor, which appends a space and the type name.
		 */
		public final static String NOT_CODED_FOR_PREFIX = "Not coded for";
		public final static String EPSILON_MUST_BE_GT_ZERO = "Epsilon must be > 0";
		public final static String CAN_NOT_BE_USED_WITH_SETEPSILONACTIVE = "Can not be used with setEpsilonActive";
		public final static String MUST_BE_REIMPLEMENTED = "Must be re-implemented"; 
		// Misc var vals errors
		public final static String NOT_CODED_FOR_THIS_RSNUMTYPE = "Not coded for this RSNumType";
		/**
		 * Prefix for both messageIncompatibleTypes overloads.
		 */
		public final static String INCOMPATIBLE_TYPES_PREFIX = "Incompatible types";
		/**
		 * Prefix for messageOperationNotDefined, which appends a colon, a space and the operator.
		 */
		public final static String OPERATION_NOT_DEFINED_PREFIX = "Operation not defined";
		// DV perturb errors
		public final static String MIN_MAX_GROUPSIZERNDVARS_INCORRECTLY_SET_EXPLOIT = "Min/max groupSizeRndVars incorrectly set (Exploit)";
		public final static String MIN_MAX_GROUPSIZERNDVARS_INCORRECTLY_SET_EXPLORE = "Min/max groupSizeRndVars incorrectly set (Explore)";
		// Searcher errors
		public final static String FINDING_INIT_FEASIBLE_POINT_RETURNED_BUT_PT_NOT_FEASIBLE = "Finding init feasible point returned, but pt not feasible?!";
		public final static String NUM_EE_LOOPS_AND_TRIALS_RUNTIME_PARAMETERS_NOT_SET_CORRECTLY = "Num EE loops and trials runtime parameters not set correctly";
		public final static String NO_FEASIBLE_SOLUTION_FOUND = "something is very wrong: not feasible solution!";
		public final static String SOMETHING_IS_TERRIBLY_WRONG = "Something is terribly wrong";
		// Local search errors
		public final static String CONSTRAINT_ACTIVE_BUT_NO_VARS_USED = "Should not be here. Constraint active, but no vars used?!";
		public final static String RDSOLEVER_NOT_IDENTIFYING_OR_MARKING_CONSIDERED_VARS = 
				"Should not be here. Check if RDSolever properly identified/marked considered vars, or maybe the other code is overriding RDSolver marking!";
		// General types and errors
		public final static String DOMAIN_AND_IMAGE_ARRAYS_MUST_BE_OF_THE_SAME_LENGTH = "domain and image arrays must be of the same length";
		/**
		 * Also serves as the prefix of messageImageNotDefined.
		 */
		public final static String IMAGE_NOT_DEFINED = "Image not defined";
		public final static String OUT_OF_DOMAIN = "Out of domain";
		public final static String IMAGE_NOT_DEFINED_OR_SOMETHING_WRONG_WITH_DOMAIN_INDEX = "Image not defined or something wrong with domain index";
		public final static String LOCAL_NEIGH_NOT_DEFINED = "Local neigh not defined";
		public final static String MIN_VALUE_MUST_BE_SMALLER_THAN_MAX_VALUE = "min value must be smaller than max value";
		public final static String INPUT_MUST_BE_INTEGER = "Input must be integer";
		public final static String VARIABLE_CAN_NOT_BE_CHANGED =
				"variable can not be changed: it is defined as fixed";
		public final static String OUT_OF_MIN_MAX_RANGE = "Out of min/max range";
		public final static String UNUSED = "Unused";
		
		// Methods for exceptions
		public static String messageNotCodedFor(String type) {
			// For the type "int" this returns "Not coded for int".
			return NOT_CODED_FOR_PREFIX + " " + type;
		}
		
		public static String messageIncompatibleTypes(String thisType) {
			// With thisType "int" the result is "Incompatible types. This var type: int".
			return INCOMPATIBLE_TYPES_PREFIX + ". This var type: " + thisType;
		}
		
		public static String messageIncompatibleTypes(String thisType, String otherType) {
			// Extends the single-type message, so "int" and "real" give "Incompatible types. This
			// var type: int, other var type: real".
			return INCOMPATIBLE_TYPES_PREFIX + ". This var type: " + thisType + 
					", other var type: " + otherType;
		}
		
		public static String messageOperationNotDefined(String op) {
			// For op "+" the result is "Operation not defined: +".
			return OPERATION_NOT_DEFINED_PREFIX + ": " + op;
		}
		
		public static String messageImageNotDefined(int n) {
			// The number is appended after a colon and a space, so 7 gives "Image not defined: 7".
			return IMAGE_NOT_DEFINED + ": " + n;
		}


}
