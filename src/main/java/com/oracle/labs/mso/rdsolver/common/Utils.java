/*
 * Static helpers used across the solver for array and table work: growing, joining and filtering
 * arrays of primitives and solver types, building int tables whose rows are int[] (including cross
 * products and permutations), converting between int, double and RDNumber arrays, small numeric
 * routines, seeded random data, console printing and parsing numbers from Scanner input. Most grow
 * and join methods allocate a new array and copy references into it, so callers must keep the
 * returned array; many treat a null argument as empty and then return the other argument itself
 * rather than a copy. Table rows are shared by reference unless a method clones them explicitly.
 * Permutation generation is the only code with shared state: makePermutationTableNoRepetition
 * resets a static field that the recursive perm2 then fills.
 */
package com.oracle.labs.mso.rdsolver.common;

import com.oracle.labs.mso.rdsolver.constraints.RDConstraint;
import com.oracle.labs.mso.rdsolver.interfaces.IRDConstraintFunct;
import com.oracle.labs.mso.rdsolver.interfaces.IRDDecisionVar;
import com.oracle.labs.mso.rdsolver.kernel.DecisionVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Random;
import java.util.Scanner;

/**
 * Miscellaneous maths and array functions
 */
public class Utils {
	
	/**
	 * Unboxes values in the collection's iteration order; a null element throws
	 * NullPointerException when it is unboxed into the int slot.
	 */
	public static int[] toPrimitive(Collection<Integer> collection) {
	    int[] res = new int[collection.size()];
	    int i = 0;
	    for (Integer val : collection) {
	        res[i++] = val;
	    }
	    return res;
	}
		
	/**
	 * Copies the first n references into a new array of length n; the constraint objects
	 * themselves are shared, and n larger than from.length throws ArrayIndexOutOfBoundsException.
	 */
	public static RDConstraint[] ArraysCopyOf(RDConstraint[] from, int n) {
		RDConstraint[] rVal = new RDConstraint[n];
		for (int i = 0; i < n; i++) {
			rVal[i] = from[i];
		}
		return rVal;
	}
	
	/**
	 * Copies into an existing array in place; unlike the two-argument overload the arrays may
	 * differ in length, as long as both hold at least n entries.
	 */
	public static void copyArrayVals(int[] to, int[] from, int n) {
		if (from == null || to == null)
			throw new RuntimeException("Empty from/to array");
		if (to.length < n || from.length < n)
			throw new RuntimeException("From/to array length must be >= n");
		for (int i = 0; i < n; i++) {
			to[i] = from[i];
		}
	}
	
	/**
	 * Requires equal lengths and overwrites every entry of to.
	 */
	public static void copyArrayVals(int[] to, int[] from) {
		if (from == null || to == null)
			throw new RuntimeException("Empty from/to array");
		if (to.length != from.length)
			throw new RuntimeException("Arrays are of different sizes");
		for (int i = 0; i < to.length; i++) {
			to[i] = from[i];
		}
	}
	
	/**
	 * Writes values into the existing RDNumber objects of to through setValue instead of replacing
	 * the references, so every slot of to must already hold an object, and anyone else holding
	 * those objects sees the new values.
	 */
	public static void copyArrayVals(RDNumber[] to, RDNumber[] from) {
		if (from == null || to == null)
			throw new RuntimeException("Empty from/to array");
		if (to.length != from.length)
			throw new RuntimeException("Arrays are of different sizes");
		for (int i = 0; i < to.length; i++) {
			to[i].setValue(from[i]);
		}
	}
	
	/**
	 * A null side returns the other array itself, not a copy, so the result may alias an input;
	 * otherwise a new array holds x's entries followed by y's, e.g. {1,2} and {3} give {1,2,3}.
	 */
	public static int[] joinArrays(int[] x, int[] y) {
		if (x == null)
			return y;
		if (y == null)
			return x;
		int xCol = x.length;
		int yCol = y.length;
		int[] rVal = new int[xCol + yCol];
		int i = 0;
		for (int xc = 0; xc < xCol; xc++) {
			rVal[i++] = x[xc];
		}
		for (int yc = 0; yc < yCol; yc++) {
			rVal[i++] = y[yc];
		}
		return rVal;
	}
	
	/**
	 * Same null handling and ordering as the int overload.
	 */
	public static double[] joinArrays(double[] x, double[] y) {
		if (x == null)
			return y;
		if (y == null)
			return x;
		int xCol = x.length;
		int yCol = y.length;
		double[] rVal = new double[xCol + yCol];
		int i = 0;
		for (int xc = 0; xc < xCol; xc++) {
			rVal[i++] = x[xc];
		}
		for (int yc = 0; yc < yCol; yc++) {
			rVal[i++] = y[yc];
		}
		return rVal;
	}
	
	/**
	 * Elements are cloned only on the path where both inputs are present; if either is null the
	 * other array is returned as is, with its original objects.
	 */
	public static RDNumber[] joinArrays(RDNumber[] x, RDNumber[] y) {
		if (x == null)
			return y;
		if (y == null)
			return x;
		int xCol = x.length;
		int yCol = y.length;
		RDNumber[] rVal = new RDNumber[xCol + yCol];
		int i = 0;
		for (int xc = 0; xc < xCol; xc++) {
			rVal[i++] = x[xc].clone();
		}
		for (int yc = 0; yc < yCol; yc++) {
			rVal[i++] = y[yc].clone();
		}
		return rVal;
	}
	
	/**
	 * Grows by one and puts y last, copying the element references unchanged; a null x gives a
	 * one-element array. Each call reallocates and copies, so building k entries by repeated
	 * appends costs time proportional to k squared.
	 */
	public static RDNumber[] appendToArray(RDNumber[] x, RDNumber y) {
		if (x == null)
			return new RDNumber[] {y};
		int xCol = x.length;
		RDNumber[] rVal = new RDNumber[xCol + 1];
		int i = 0;
		for (int xc = 0; xc < xCol; xc++) {
			rVal[i++] = x[xc];
		}
		rVal[i] = y;
		return rVal;
	}

	public static int[] appendToArray(int[] x, int y) {
		if (x == null)
			return new int[] {y};
		int xCol = x.length;
		int[] rVal = new int[xCol + 1];
		int i = 0;
		for (int xc = 0; xc < xCol; xc++) {
			rVal[i++] = x[xc];
		}
		rVal[i] = y;
		return rVal;
	}
	
	public static boolean[] appendToArray(boolean[] x, boolean y) {
		if (x == null)
			return new boolean[] {y};
		int xCol = x.length;
		boolean[] rVal = new boolean[xCol + 1];
		int i = 0;
		for (int xc = 0; xc < xCol; xc++) {
			rVal[i++] = x[xc];
		}
		rVal[i] = y;
		return rVal;
	}
	
	public static IRDDecisionVar[] appendToArray(IRDDecisionVar[] x, IRDDecisionVar y) {
		if (x == null)
			return new IRDDecisionVar[] {y};
		int xCol = x.length;
		IRDDecisionVar[] rVal = new IRDDecisionVar[xCol + 1];
		int i = 0;
		for (int xc = 0; xc < xCol; xc++) {
			rVal[i++] = x[xc];
		}
		rVal[i] = y;
		return rVal;
	}

	public static double[] appendToArray(double[] x, double y) {
		if (x == null)
			return new double[] {y};
		int xCol = x.length;
		double[] rVal = new double[xCol + 1];
		int i = 0;
		for (int xc = 0; xc < xCol; xc++) {
			rVal[i++] = x[xc];
		}
		rVal[i] = y;
		return rVal;
	}
	
	/**
	 * Used by scanLineString to collect tokens one at a time, starting from null.
	 */
	public static String[] appendToArray(String[] x, String y) {
		if (x == null)
			return new String[] {y};
		int xCol = x.length;
		String[] rVal = new String[xCol + 1];
		int i = 0;
		for (int xc = 0; xc < xCol; xc++) {
			rVal[i++] = x[xc];
		}
		rVal[i] = y;
		return rVal;
	}
	
	/**
	 * Unequal lengths raise an exception instead of returning false; otherwise Arrays.equals
	 * compares entry by entry.
	 */
	public static boolean equal(int[] x, int[] y) {
		if (x.length != y.length)
			throw new RuntimeException("Arrays are of different sizes");
		else
			return Arrays.equals(x, y);
	}

	public static boolean equal(boolean[] x, boolean[] y) {
		if (x.length != y.length)
			throw new RuntimeException("Arrays are of different sizes");
		else
			return Arrays.equals(x, y);
	}	

	public static int[][] removeRow(int[][] table, int[] row) {

		// returns the table without the rows equal to row
		if (table == null)
			return null;
		// neq marks each row that differs from row, and cnt counts them, so the second pass can
		// size the result exactly.
		int cnt = 0;
		boolean[] neq = new boolean[table.length];
		// Only the first row's width is checked against row; other rows go through Arrays.equals,
		// which reports false for any length difference, so they are kept.
		if (table[0].length != row.length)
			throw new RuntimeException("Row and table lengths not equal");
		for (int i = 0; i < table.length; i++) {
			if (!Arrays.equals(table[i], row)) {
				cnt++;
				neq[i] = true;
			}
		}
		// No row matched, so the input table itself is returned.
		if (cnt == table.length)
			return table;
		// Every row matched; null stands for the empty table, matching the null-as-empty
		// convention of addRowToTable.
		if (cnt == 0)
			return null;
		int[][] rVal = new int[cnt][];
		cnt = 0;
		for (int i = 0; i < table.length; i++) {
			if (neq[i]) {
				// Kept rows are shared with the input table, not copied.
				rVal[cnt++] = table[i];
			}
		}
		return rVal;
	}
	
	public static int[] findRow(int[][] table, int[] row) {

		// returns the indices of the rows equal to row
		if (table == null)
			return null;
		int cnt = 0;
		boolean[] equ = new boolean[table.length];
		if (table[0].length != row.length)
			throw new RuntimeException("Row and table lengths not equal");
		for (int i = 0; i < table.length; i++) {
			if (Arrays.equals(table[i], row)) {
				cnt++;
				equ[i] = true;
			}
		}
		// When every row matches, the indices are simply 0 to cnt-1, e.g. three identical rows
		// give {0,1,2}.
		if (cnt == table.length)
			return constructIntArray(0, cnt);
		// No match gives null rather than an empty array.
		if (cnt == 0)
			return null;
		int[] rVal = new int[cnt];
		cnt = 0;
		for (int i = 0; i < table.length; i++) {
			if (equ[i]) {
				rVal[cnt++] = i;
			}
		}
		return rVal;
	}
	
	public static int[][] removeRows(int[][] table, int[] rowsToRemove) {

		if (table == null)
			return null;
		if (rowsToRemove == null || rowsToRemove.length == 0)
			return table;
		
		// The result size assumes rowsToRemove holds distinct, valid row indices; each index is
		// marked in rem and unmarked rows are copied in their original order, shared by reference.
		int[][] rVal = new int[table.length - rowsToRemove.length][];
		boolean[] rem = new boolean[table.length];
		for (int i = 0; i < rowsToRemove.length; i++) {
			rem[rowsToRemove[i]] = true;
		}
		int cnt = 0;
		for (int i = 0; i < table.length; i++) {
			if (!rem[i]) {
				rVal[cnt++] = table[i];
			}
		}
		return rVal;
	}
	
	public static int[][] addColumnToTableCombineRowsUnique(int[][] x, int[] y) {
		// Builds the full cross product first, then keeps only rows whose entries are pairwise
		// distinct. For x = {{1},{2}} and y = {1,2} the product is {1,1},{1,2},{2,1},{2,2} and
		// only {1,2} and {2,1} survive; null is returned when nothing survives.
		int[][] tmp = addColumnToTableCombineRows(x, y);
		int[][] rVal = null;
		for (int[] row : tmp) {
			if (Utils.uniqueArrayEntries(row, null)) {
				rVal = Utils.addRowToTable(rVal, row);
			}
		}
		return rVal;
	}
	
	/**
	 * Cross product: each row of x, in the outer loop, is paired with each value of y, giving
	 * xRow*yRow rows of width xCol+1; e.g. x = {{0},{1}} and y = {5,6} give
	 * {0,5},{0,6},{1,5},{1,6}.
	 */
	public static int[][] addColumnToTableCombineRows(int[][] x, int[] y) {
		if (y == null)
			return x;
		// With no table yet, each y value becomes a one-column row, so a combination table can be
		// grown column by column starting from null.
		if (x == null) {
			int[][] rVal = new int[y.length][1];
			for (int i = 0; i < y.length; i++) {
				rVal[i][0] = y[i];
			}
			return rVal;
		}
		int xCol = x[0].length;
		int xRow = x.length;
		int yRow = y.length;
		int[][] rVal = new int[xRow * yRow][xCol + 1];
		int i = 0;
		for (int xr = 0; xr < xRow; xr++) {
			for (int yr = 0; yr < yRow; yr++) {
				int j = 0;
				for (int xc = 0; xc < xCol; xc++) {
					rVal[i][j++] = x[xr][xc];
				}
				rVal[i][j] = y[yr];
				i++;
			}
		}
		return rVal;
	}
	
	public static int[][] addColumnToTable(int[][] x, int[] y) {
		// Appends all of y to the end of every row; width is read from x[0], so rows are taken to
		// share that width. Arrays.copyOf pads each row with zeros that the inner loop then
		// overwrites.
		int xCol = x[0].length;
		int xRow = x.length;
		int yCol = y.length;
		int[][] rVal = new int[xRow][];
		for (int i = 0; i < xRow; i++) {
			rVal[i] = Arrays.copyOf(x[i], xCol + yCol);
			for (int j = 0; j < yCol; j++)
				rVal[i][j+xCol] = y[j];
		}
		return rVal;
	}
	
	/**
	 * Turns a vector into an n-by-1 table, one new single-entry row per value.
	 */
	public static double[][] rowToColumn(double[] x) {
		double[][] rVal = new double[x.length][];
		for (int i = 0; i < x.length; i++) {
			rVal[i] = new double[] {x[i]};
		}
		return rVal;
	}
	
	/**
	 * Unlike the int overload, this appends one value, y[i], to row i, so y needs at least
	 * x.length entries; a null x starts a one-column table from y.
	 */
	public static double[][] addColumnToTable(double[][] x, double[] y) {
		if (x == null)
			return rowToColumn(y);
		int xRow = x.length;
		double[][] rVal = new double[xRow][];
		for (int i = 0; i < xRow; i++) {
			rVal[i] = appendToArray(x[i], y[i]);
		}
		return rVal;
	}
	
	/**
	 * Joins row i of x with row i of y side by side; through joinArrays a null row on either side
	 * yields the other row itself rather than a copy.
	 */
	public static double[][] concatenateTablesByColumns(double[][] x, double[][] y) {
		int xRow = x.length;
		double[][] rVal = new double[xRow][];
		for (int i = 0; i < xRow; i++) {
			rVal[i] = joinArrays(x[i], y[i]);
		}
		return rVal;
	}
	
	/**
	 * Returns a new outer array one row longer; row arrays, including y, are shared. A null y
	 * leaves x unchanged and a null x starts a one-row table, which is how tables are built up
	 * from null elsewhere in this class.
	 */
	public static RDNumber[][] addRowToTable(RDNumber[][] x, RDNumber[] y) {
		if (y == null)
			return x;
		if (x == null)
			return new RDNumber[][] {y};
		int xRow = x.length;
		RDNumber[][] rVal = new RDNumber[xRow + 1][];
		for (int i = 0; i < xRow; i++) {
			rVal[i] = x[i];
		}
		rVal[xRow] = y;
		return rVal;
	}
	
	public static int[][] addRowToTable(int[][] x, int[] y) {
		if (y == null)
			return x;
		if (x == null)
			return new int[][] {y};
		int xRow = x.length;
		int[][] rVal = new int[xRow + 1][];
		for (int i = 0; i < xRow; i++) {
			rVal[i] = x[i];
		}
		rVal[xRow] = y;
		return rVal;
	}
	
	/**
	 * Stacks y's rows under x's in a new outer array; rows are shared, and a null side returns the
	 * other table itself.
	 */
	public static int[][] concatenateTablesByRows(int[][] x, int[][] y) {
		if (y == null)
			return x;
		if (x == null)
			return y;
		int xRow = x.length;
		int yRow = y.length;
		int[][] rVal = new int[xRow + yRow][];
		for (int i = 0; i < xRow; i++) {
			rVal[i] = x[i];
		}
		for (int i = xRow; i < rVal.length; i++) {
			rVal[i] = y[i - xRow];
		}
		return rVal;
	}
	
	public static double[][] concatenateTablesByRows(double[][] x, double[][] y) {
		if (y == null)
			return x;
		if (x == null)
			return y;
		int xRow = x.length;
		int yRow = y.length;
		double[][] rVal = new double[xRow + yRow][];
		for (int i = 0; i < xRow; i++) {
			rVal[i] = x[i];
		}
		for (int i = xRow; i < rVal.length; i++) {
			rVal[i] = y[i - xRow];
		}
		return rVal;
	}
	
	public static double[][] addRowToTable(double[][] x, double[] y) {
		if (y == null)
			return x;
		if (x == null)
			return new double[][] {y};
		int xRow = x.length;
		double[][] rVal = new double[xRow + 1][];
		for (int i = 0; i < xRow; i++) {
			rVal[i] = x[i];
		}
		rVal[xRow] = y;
		return rVal;
	}
	
	/**
	 * Accumulator for permutation rows; it is static, so each run's result stays referenced here
	 * until the next call to makePermutationTableNoRepetition resets it.
	 */
	private static int[][] permTable;
	
	/**
	 * Returns all n! orderings of the entries, one per row; repeated values in array produce
	 * repeated rows, and an empty array yields null because perm2 never reaches n == 1. The input
	 * is permuted during recursion but restored by the paired swaps.
	 */
	public static int[][] makePermutationTableNoRepetition(int[] array) {
		permTable = null;
		perm2(array, array.length);
		return permTable;
	}

	/**
	 * Recursive swap enumeration: for each i, x[i] is moved into slot n-1, the first n-1 slots are
	 * permuted, then the swap is undone so x is unchanged on return. For {1,2} this records {2,1}
	 * and then {1,2}.
	 */
	private static void perm2(int[] x, int n) {
		if (n == 1) {
			// A clone is stored because x keeps being mutated by the enclosing calls.
			permTable = Utils.addRowToTable(permTable, x.clone());
		} else {
			for (int i = 0; i < n; i++) {
				swap(x, i, n - 1);
				perm2(x, n - 1);
				swap(x, i, n - 1);
			}
		}
	}

	private static void swap(int[] row, int i, int j) {
		int c;
		c = row[i];
		row[i] = row[j];
		row[j] = c;
	}

	/**
	 * Cross product of rows: every x row concatenated with every y row, x in the outer loop, so 2
	 * x rows and 3 y rows give 6 rows of width xCol+yCol. Widths come from row 0 of each table, so
	 * both must be non-empty.
	 */
	public static int[][] joinTablesCombineRows(int[][] x, int[][] y) {
		int xCol = x[0].length;
		int yCol = y[0].length;
		int xRow = x.length;
		int yRow = y.length;
		int[][] rVal = new int[xRow * yRow][xCol + yCol];
		int i = 0;
		for (int xr = 0; xr < xRow; xr++) {
			for (int yr = 0; yr < yRow; yr++) {
				int j = 0;
				for (int xc = 0; xc < xCol; xc++) {
					rVal[i][j++] = x[xr][xc];
				}
				for (int yc = 0; yc < yCol; yc++) {
					rVal[i][j++] = y[yr][yc];
				}
				i++;
			}
		}
		return rVal;
	}

	/**
	 * A null array contains nothing, which lets the optional skip and ignoreVal arguments
	 * elsewhere be passed as null.
	 */
	public static boolean inArray(int[] array, int x) {
		if (array == null)
			return false;
		for (int n : array) {
			if (n == x)
				return true;
		}
		return false;
	}
	
	/**
	 * Matches with RDNumber.eq, so every element of array must be non-null.
	 */
	public static boolean inArray(RDNumber[] array, RDNumber x) {
		if (array == null)
			return false;
		for (RDNumber n : array) {
			if (n.eq(x))
				return true;
		}
		return false;
	}
	
	/**
	 * Index of the first match; -1 when the value is absent or the array is null.
	 */
	public static int arrayPosition(int[] array, int x) {
		if (array == null)
			return -1;
		for (int i = 0; i < array.length; i++) {
			if (array[i] == x)
				return i;
		}
		return -1;
	}
	
	public static int arrayPosition(RDNumber[] array, RDNumber x) {
		if (array == null)
			return -1;
		for (int i = 0; i < array.length; i++) {
			if (array[i].eq(x))
				return i;
		}
		return -1;
	}

	/**
	 * Sorts x in place, so the caller's array is reordered even when a new array is returned.
	 * Distinct values are counted by comparing neighbours; e.g. {3,1,3,2} sorts to {1,2,3,3}, cnt
	 * is 3, and {1,2,3} is returned. When all values are distinct x itself is returned; null or
	 * empty input gives null.
	 */
	public static int[] sortAndRemoveMultipleEntries(int[] x) {
		if (x == null)
			return null;
		if (x.length == 0)
			return null;
		Arrays.sort(x);
		int cnt = 1;
		for (int i = 1; i < x.length; i++) {
			if (x[i] != x[i-1]) {
				cnt++;
			}
		}
		if (cnt == x.length)
			return x;
		int[] rVal = new int[cnt];
		rVal[0] = x[0];
		cnt = 1;
		for (int i = 1; i < x.length; i++) {
			if (x[i] != x[i-1]) {
				rVal[cnt++] = x[i];
			}
		}
		return rVal;		
	}
	
	/**
	 * The neighbour test uses !=, so NaN entries, which Arrays.sort places last, each count as
	 * distinct, while -0.0 and 0.0 compare equal and collapse to the first in sorted order.
	 */
	public static double[] sortAndRemoveMultipleEntries(double[] x) {
		if (x == null)
			return null;
		if (x.length == 0)
			return null;
		Arrays.sort(x);
		int cnt = 1;
		for (int i = 1; i < x.length; i++) {
			if (x[i] != x[i-1]) {
				cnt++;
			}
		}
		if (cnt == x.length)
			return x;
		double[] rVal = new double[cnt];
		rVal[0] = x[0];
		cnt = 1;
		for (int i = 1; i < x.length; i++) {
			if (x[i] != x[i-1]) {
				rVal[cnt++] = x[i];
			}
		}
		return rVal;		
	}
	/**
	 * Unlike appendToArray, a null y is ignored and x is returned unchanged.
	 */
	public static IRDConstraintFunct[] appendToConstFArray(IRDConstraintFunct[] x, IRDConstraintFunct y) {
		if (y == null)
			return x;
		if (x == null)
			return new IRDConstraintFunct[] {y};		
		int xCol = x.length;
		IRDConstraintFunct[] rVal = new IRDConstraintFunct[xCol + 1];
		int i = 0;
		for (int xc = 0; xc < xCol; xc++) {
			rVal[i++] = x[xc];
		}
		rVal[i] = y;
		return rVal;
	}

	public static RDConstraint[] appendToConstArray(RDConstraint[] x, RDConstraint y) {
		if (y == null)
			return x;
		if (x == null)
			return new RDConstraint[] {y};		
		int xCol = x.length;
		RDConstraint[] rVal = new RDConstraint[xCol + 1];
		int i = 0;
		for (int xc = 0; xc < xCol; xc++) {
			rVal[i++] = x[xc];
		}
		rVal[i] = y;
		return rVal;
	}
	
	/**
	 * x is checked before y, so a null x with a null y gives a one-element array holding null,
	 * while a non-null x with a null y is returned unchanged.
	 */
	public static IRDDecisionVar[] appendToDecVarArray(IRDDecisionVar[] x, IRDDecisionVar y) {
		if (x == null)
			return new IRDDecisionVar[] {y};	
		if (y == null)
			return x;
		int xCol = x.length;
		IRDDecisionVar[] rVal = new IRDDecisionVar[xCol + 1];
		int i = 0;
		for (int xc = 0; xc < xCol; xc++) {
			rVal[i++] = x[xc];
		}
		rVal[i] = y;
		return rVal;
	}

	/**
	 * Same rules as joinArrays: a null side returns the other array, otherwise x's references
	 * followed by y's.
	 */
	public static RDConstraint[] joinConstraintArrays(RDConstraint[] x, RDConstraint[] y) {
		if (x == null)
			return y;
		if (y == null)
			return x;
		int xCol = x.length;
		int yCol = y.length;
		RDConstraint[] rVal = new RDConstraint[xCol + yCol];
		int i = 0;
		for (int xc = 0; xc < xCol; xc++) {
			rVal[i++] = x[xc];
		}
		for (int yc = 0; yc < yCol; yc++) {
			rVal[i++] = y[yc];
		}
		return rVal;
	}
	
	public static IRDConstraintFunct[] joinConstraintFArrays(IRDConstraintFunct[] x, IRDConstraintFunct[] y) {
		if (x == null)
			return y;
		if (y == null)
			return x;
		int xCol = x.length;
		int yCol = y.length;
		IRDConstraintFunct[] rVal = new IRDConstraintFunct[xCol + yCol];
		int i = 0;
		for (int xc = 0; xc < xCol; xc++) {
			rVal[i++] = x[xc];
		}
		for (int yc = 0; yc < yCol; yc++) {
			rVal[i++] = y[yc];
		}
		return rVal;
	}

	public static IRDDecisionVar[] joinDecVarArrays(IRDDecisionVar[] x, IRDDecisionVar[] y) {
		if (x == null)
			return y;
		if (y == null)
			return x;
		int xCol = x.length;
		int yCol = y.length;
		IRDDecisionVar[] rVal = new IRDDecisionVar[xCol + yCol];
		int i = 0;
		for (int xc = 0; xc < xCol; xc++) {
			rVal[i++] = x[xc];
		}
		for (int yc = 0; yc < yCol; yc++) {
			rVal[i++] = y[yc];
		}
		return rVal;
	}

	/**
	 * Compares by content with Arrays.equals; ArrayList.contains would compare int[] by identity
	 * and miss equal rows held in different arrays.
	 */
	public static boolean listContains(ArrayList<int[]> x, int[] y) {
		for (int[] p : x) {
			if (Arrays.equals(p, y))
				return true;
		}
		return false;
	}
	
	public static int[] constructRndIntArray(int min, int max, Random rndG) {
		// Builds min to max-1, then takes rVal.length entries from a GenerateRndArray built over
		// that array and generator.
		int[] rVal = constructIntArray(min, max);
		GenerateRndArray rndA = new GenerateRndArray(rVal, rndG);
		rVal = rndA.getNext(rVal.length);
		return rVal;
	}
	
	/**
	 * Build an array of ints with entries from min to max-1
	 */
	public static int[] constructIntArray(int min, int max) {
		// max equal to min gives an empty array; max below min makes the allocation throw
		// NegativeArraySizeException.
		int N = max - min;
		int[] rVal = new int[N];
		for (int i = 0; i < N; i++) {
			rVal[i] = min + i;
		}
		return rVal;
	}
	
	/**
	 * Values found in skip are left out: rVal is sized for the full range and trimmed with
	 * Arrays.copyOf only when something was skipped, e.g. min 0, max 5 and skip {1,3} give
	 * {0,2,4}.
	 */
	public static int[] constructIntArray(int min, int max, int[] skip) {
		if (skip == null)
			return constructIntArray(min, max);
		int N = max - min;
		int[] rVal = new int[N];
		int cnt = 0;
		for (int i = 0; i < N; i++) {
			int num = min + i;
			if (!Utils.inArray(skip, num))
				rVal[cnt++] = num;
		}
		if (cnt == N)
			return rVal;
		else
			return Arrays.copyOf(rVal, cnt);
	}

	public static RDNumber[] constructRSNumIntArray(int min, int max) {
		int N = max - min;
		RDNumber[] rVal = new RDNumber[N];
		for (int i = 0; i < N; i++) {
			rVal[i] = new RDNumber(min + i);
		}
		return rVal;
	}

	/**
	 * Creates N separate RDNumber objects rather than one shared instance, so mutating one entry
	 * leaves the others unchanged.
	 */
	public static RDNumber[] constructRSNumArray(int N, int value) {
		RDNumber[] rVal = new RDNumber[N];
		for (int i = 0; i < N; i++) {
			rVal[i] = new RDNumber(value);
		}
		return rVal;
	}

	/**
	 * Compares every later entry with x[0], skipping entries listed in ignoreVal; x[0] is the
	 * reference even if it is itself in ignoreVal. e.g. {2,0,2} with ignoreVal {0} is true.
	 */
	public static boolean equalArrayEntries(int[] x, int[] ignoreVal) {
		int val = x[0];
		for (int n = 1; n < x.length; n++) {
			if (!Utils.inArray(ignoreVal, x[n]) && x[n] != val)
				return false;
		}
		return true;
	}
	
	/**
	 * True when no value outside ignoreVal appears twice; e.g. {1,0,0,2} with ignoreVal {0} is
	 * true, {1,2,1} is false.
	 */
	public static boolean uniqueArrayEntries(int[] x, int[] ignoreVal) {
		HashSet<Integer> set = new HashSet<Integer>();
		for (int i : x) {
			if (!Utils.inArray(ignoreVal, i)) {
				if (set.contains(i)) {
					return false;
				}
				set.add(i);
			}
		}
		return true;
	}

	/**
	 * Counts repeats rather than distinct values: each occurrence after the first adds one, so
	 * {4,4,4,5} gives 2 and an array of distinct values gives 0.
	 */
	public static int countNUniqueArrayEntries(int[] x, int[] ignoreVal) {
		int rVal = 0;
		HashSet<Integer> set = new HashSet<Integer>();
		for (int i : x) {
			if (!Utils.inArray(ignoreVal, i)) {
				if (set.contains(i)) {
					rVal++;
				}
				set.add(i);
			}
		}
		return rVal;
	}
	
	public static boolean uniqueArrayEntries(RDNumber[] x) {
		HashSet<Integer> set = new HashSet<Integer>();
		// Only the first element's type is checked; every element is then compared through getInt.
		if (x[0].getType() != RDNumType.INTEGER_NUM)
			throw new RuntimeException(RDMessageConstants.messageNotCodedFor(x[0].getType().toString()));
		for (RDNumber i : x) {
			if (set.contains(i.getInt())) {
				return false;
			}
			set.add(i.getInt());
		}
		return true;
	}

	public static int countNUniqueArrayEntries(RDNumber[] x) {
		HashSet<Integer> set = new HashSet<Integer>();
		int rVal = 0;
		// Same type check as uniqueArrayEntries; counts each repeat after the first occurrence, as
		// the int overload does.
		if (x[0].getType() != RDNumType.INTEGER_NUM)
			throw new RuntimeException(RDMessageConstants.messageNotCodedFor(x[0].getType().toString()));
		for (RDNumber i : x) {
			if (set.contains(i.getInt())) {
				rVal++;
			}
			set.add(i.getInt());
		}
		return rVal;
	}
	
	/**
	 * Each value is followed by a space, so the result ends with a space; an empty array gives an
	 * empty string.
	 */
	public static String sprintf(int[] x) {
		String rVal = "";
		for (int y : x) {
			rVal += y + " ";
		}
		return rVal;
	}
	
	public static void printlnTable(String msg, int[][] x) {
		System.out.println(msg + " ");
		printlnTable(x);
	}
	
	/**
	 * Prints one row per line, then a blank line to separate the table from later output.
	 */
	public static void printlnTable(int[][] x) {
		for (int[] y : x) {
			printlnArray(y);
		}
		System.out.println("");
	}
	
	public static void printlnTable(boolean[][] x) {
		for (boolean[] y : x) {
			printlnArray(y);
		}
		System.out.println("");
	}
	
	public static void printlnArray(RDNumber[] x) {
		for (RDNumber y : x) {
			System.out.print(y.getValue() + " ");
		}
		System.out.println("");
	}
	
	public static void printlnArray(String[] x) {
		for (String y : x) {
			System.out.print(y + " ");
		}
		System.out.println("");
	}
	
	public static void printlnArray(int[] x) {
		for (int y : x) {
			System.out.print(y + " ");
		}
		System.out.println("");
	}
	
	public static void printlnArray(boolean[] x) {
		for (boolean y : x) {
			System.out.print(y + " ");
		}
		System.out.println("");
	}
	
	public static void printlnArray(double[] x) {
		for (double y : x) {
			System.out.print(y + " ");
		}
		System.out.println("");
	}
	
	public static void printlnArray(String msg, int[] x) {
		System.out.print(msg + " ");
		printlnArray(x);
	}
	
	public static void printlnArray(String msg, double[] x) {
		System.out.print(msg + " ");
		printlnArray(x);
	}
	
	/**
	 * Unlike printlnArray, ends without a line break so more output can follow on the same line.
	 */
	public static void printArray(RDNumber[] x) {
		for (RDNumber y : x) {
			System.out.print(y.getValue() + " ");
		}
	}
	
	public static void printArray(int[] x) {
		for (int y : x) {
			System.out.print(y + " ");
		}
	}
	
	public static void printArray(String msg, int[] x) {
		System.out.print(msg + " ");
		printArray(x);
	}
	
	public static void printArray(String msg, RDNumber[] x) {
		System.out.print(msg + " ");
		printArray(x);
	}
	
	public static void printDecVector(DecisionVector dv) {
		// Prints the value that getVarDomainValue returns for each position of the vector, on one
		// line.
		for (int i =0; i < dv.size(); i++) {
			System.out.print(dv.getVarDomainValue(i) + " ");
		}
		System.out.println("");
	}

	/**
	 * Changes x in place; nothing is returned.
	 */
	public static void addToArrayEntries (int[] x, int n) {
		for (int i = 0; i < x.length; i++) {
			x[i] += n;
		}
	}
	
	/**
	 * The first pass counts survivors; when n does not occur x itself is returned, otherwise a new
	 * array without every occurrence of n.
	 */
	public static int[] removeEntryFromArray (int[] x, int n) {
		int cnt = 0;
		for (int i = 0; i < x.length; i++) {
			if (x[i] != n)
				cnt++;
		}
		if (cnt == x.length)
			return x;
		int[] rVal = new int[cnt];
		cnt = 0;
		for (int i = 0; i < x.length; i++) {
			if (x[i] != n)
				rVal[cnt++] = x[i];
		}
		return rVal;
	}
	
	public static int[] removeEntriesFromArray (int[] x, int[] y) {
		// y must hold at least one entry because y[0] is read before the loop; each further value
		// is removed from the previous result in turn.
		if (y == null)
			return x;
		int[] rVal = removeEntryFromArray(x, y[0]);
		for (int i = 1; i < y.length; i++) {
			rVal = removeEntryFromArray(rVal, y[i]);
		}
		return rVal;
	}
	
	/**
	 * Each row is rendered with Arrays.toString and followed by a space; null or an empty table
	 * gives an empty string.
	 */
	public static String makeString(int[][] x) {
		String rVal = "";
		if (x == null || x.length == 0)
			return rVal;
		for (int i = 0; i < x.length; i++) {
			rVal += Arrays.toString(x[i]) + " ";
		}
		return rVal;
	}
	
	/**
	 * Fills min to max-1 and shuffles with a Fisher-Yates pass: step i swaps slot i with a random
	 * slot in 0..i, giving every ordering equal probability. A fresh Random is seeded on each
	 * call, so the same seed always gives the same order.
	 */
	public static int[] getRndArray(int min, int max, long seed) {
		int n = max - min;
		java.util.Random rndGen = new Random(seed);
		int[] rVal = new int[n];
		for (int i = 0; i < n; i++)
			rVal[i] = i + min;
		for (int i = 0; i < n; i++)
		{
			int rndNum = rndGen.nextInt(i + 1);
			int tmp = rVal[rndNum];
			rVal[rndNum] = rVal[i];
			rVal[i] = tmp;
		}
		return rVal;
	}
	
	/**
	 * Sorts the rows in place by their first entry only; Arrays.sort on objects is stable, so rows
	 * with equal first entries keep their relative order.
	 */
	public static void sortByRows(int[][] table, boolean ascend) {
		
		Comparator<int[]> comp;
		if (ascend) {
			comp = new Comparator<int[]>() {
				@Override
				public int compare(int[] o1, int[] o2) {
					if (o1[0] > o2[0])
						return 1;
					else if (o1[0] < o2[0])
						return -1;
					return 0;
				}				
			};
		}
		else {
			comp = new Comparator<int[]>() {
				@Override
				public int compare(int[] o1, int[] o2) {
					if (o1[0] < o2[0])
						return 1;
					else if (o1[0] > o2[0])
						return -1;
					return 0;
				}				
			};			
		}
		Arrays.sort(table, comp);
	}
	
	/**
	 * Double counterpart of the int version, ordering rows by their first entry only.
	 */
	public static void sortByRows(double[][] table, boolean ascend) {
		
		Comparator<double[]> comp;
		if (ascend) {
			comp = new Comparator<double[]>() {
				@Override
				public int compare(double[] o1, double[] o2) {
					if (o1[0] > o2[0])
						return 1;
					else if (o1[0] < o2[0])
						return -1;
					return 0;
				}				
			};
		}
		else {
			comp = new Comparator<double[]>() {
				@Override
				public int compare(double[] o1, double[] o2) {
					if (o1[0] < o2[0])
						return 1;
					else if (o1[0] > o2[0])
						return -1;
					return 0;
				}				
			};			
		}
		Arrays.sort(table, comp);
	}
	
	/**
	 * The outer array is cloned, then each slot is replaced with the element's own clone instead
	 * of the shared reference.
	 */
	public static RDNumber[] cloneRSNumberArray(RDNumber[] x) {
		RDNumber[] rVal = x.clone();
		for (int i = 0; i < x.length; i++) {
			rVal[i] = x[i].clone();
		}
		return rVal;
	}
	
	/**
	 * Converts row by row, so rows of different lengths keep their lengths.
	 */
	public static RDNumber[][] convertToRDNumber(int[][] x) {
		RDNumber[][] rVal = new RDNumber[x.length][];
		for (int i = 0; i < x.length; i++) {
			rVal[i] = convertToRSNumberArray(x[i]);
		}
		return rVal;
	}
	
	public static RDNumber[][] convertToRDNumber(double[][] x) {
		RDNumber[][] rVal = new RDNumber[x.length][];
		for (int i = 0; i < x.length; i++) {
			rVal[i] = convertToRSNumberArray(x[i]);
		}
		return rVal;
	}
	
	public static RDNumber[] convertToRSNumberArray(int[] x) {
		RDNumber[] rVal = new RDNumber[x.length];
		for (int i = 0; i < x.length; i++) {
			rVal[i] = new RDNumber(x[i]);
		}
		return rVal;
	}
	
	public static RDNumber[] convertToRSNumberArray(double[] x) {
		RDNumber[] rVal = new RDNumber[x.length];
		for (int i = 0; i < x.length; i++) {
			rVal[i] = new RDNumber(x[i]);
		}
		return rVal;
	}
	
	/**
	 * Deep copy: both the outer array and every row are cloned, so writes to the copy do not reach
	 * x.
	 */
	public static int[][] cloneMatix(int[][] x) {
		int[][] rVal = x.clone();
		for (int i = 0; i < x.length; i++) {
			rVal[i] = x[i].clone();
		}
		return rVal;
	}
	
	public static double[][] cloneMatix(double[][] x) {
		double[][] rVal = x.clone();
		for (int i = 0; i < x.length; i++) {
			rVal[i] = x[i].clone();
		}
		return rVal;
	}
	
	/**
	 * Every row must have an entry at the given column index.
	 */
	public static double[] getColumn(double[][] x, int column) {
		double[] rVal = new double[x.length];
		for (int i = 0; i < x.length; i++) {
			rVal[i] = x[i][column];
		}
		return rVal;
	}
	
	public static double[][] intToDoubleMatix(int[][] x) {
		double[][] rVal = new double[x.length][];
		for (int i = 0; i < x.length; i++) {
			rVal[i] = intToDoubleArray(x[i]);
		}
		return rVal;
	}
	
	public static double[] intToDoubleArray(int[] x) {
		double[] rVal = new double[x.length];
		for (int i = 0; i < x.length; i++) {
			rVal[i] = x[i];
		}
		return rVal;
	}
	
	/**
	 * The cast truncates toward zero, so -2.7 becomes -2; scanLineInt rounds instead.
	 */
	public static int[] doubleToIntArray(double[] x) {
		int[] rVal = new int[x.length];
		for (int i = 0; i < x.length; i++) {
			rVal[i] = (int) x[i];
		}
		return rVal;
	}
	
	public static int[][] doubleToIntMatix(double[][] x) {
		int[][] rVal = new int[x.length][];
		for (int i = 0; i < x.length; i++) {
			rVal[i] = doubleToIntArray(x[i]);
		}
		return rVal;
	}
	
	// Calculates all of the combinations of r elements from n. Is n!/(r!(n-r)!)
    public static int nChooseR(int n, int r) {
		if (r == 0 || r == n)
			return 1;
		// Starting from the larger of r and n-r keeps the loop short. After each step k equals
		// C(m, d), so every division is exact: for n 6, r 3, k starts at 4, then 4*5/2 = 10, then
		// 10*6/3 = 20.
		int k = Math.max(r, n - r) + 1;
    	  int m = k + 1;
    	  int d = 2;
    	  while(m <= n) {
    		 k *=  m;
    		 k /= d;
    		 m++;
    		 d++;
    	  }
    	  return k; 
    } 	
    
    /**
     * Index of the smallest non-excluded entry, the first one on ties because of the strict
     * comparison; -1 when every entry is excluded. exclude must be at least as long as x.
     */
    public static int minIx(int[] x, boolean[] exclude) {
		int n = Integer.MAX_VALUE;
		int rVal = -1;
		for (int i = 0; i < x.length; i++) {
			if (x[i] < n && !exclude[i]) {
				n = x[i];
				rVal = i;
			}
		}
		return rVal;
	}
	
	/**
	 * Mirror of minIx: first index of the largest non-excluded entry, or -1 when all are excluded.
	 */
	public static int maxIx(int[] x, boolean[] exclude) {
		int n = Integer.MIN_VALUE;
		int rVal = -1;
		for (int i = 0; i < x.length; i++) {
			if (x[i] > n && !exclude[i]) {
				n = x[i];
				rVal = i;
			}
		}
		return rVal;
	}
	
	/**
	 * First index of the largest entry; -1 for an empty array.
	 */
	public static int maxIx(int[] x) {
		int n = Integer.MIN_VALUE;
		int rVal = -1;
		for (int i = 0; i < x.length; i++) {
			if (x[i] > n) {
				n = x[i];
				rVal = i;
			}
		}
		return rVal;
	}

	public static double max(double[] x) {
		// Requires a non-empty array; starting from x[0] means a NaN there is returned, while
		// later NaN entries never win the comparison.
		double n = x[0];
		int rIx = 0;
		for (int i = 1; i < x.length; i++) {
			if (x[i] > n) {
				n = x[i];
				rIx = i;
			}
		}
		return x[rIx];
	}
	
	public static double min(double[] x) {
		double n = x[0];
		int rIx = 0;
		for (int i = 1; i < x.length; i++) {
			if (x[i] < n) {
				n = x[i];
				rIx = i;
			}
		}
		return x[rIx];
	}
	
	public static int max(int[] x) {
		int n = x[0];
		int rIx = 0;
		for (int i = 1; i < x.length; i++) {
			if (x[i] > n) {
				n = x[i];
				rIx = i;
			}
		}
		return x[rIx];
	}
	
	public static int min(int[] x) {
		int n = x[0];
		int rIx = 0;
		for (int i = 1; i < x.length; i++) {
			if (x[i] < n) {
				n = x[i];
				rIx = i;
			}
		}
		return x[rIx];
	}
	
	public static int sum(int[] x) {
		int rVal = 0;
		for (int v : x) {
			rVal += v;
		}
		return rVal;
	}
	
	public double sum(double[] vars) {
		double rVal = 0;
		for (int i = 0; i < vars.length; i++) {
			rVal += vars[i];
		}
		return rVal;
	}

	/**
	 * Adds into the passed rVal and returns that same object, so the caller's starting value is
	 * changed by the call.
	 */
	public static RDNumber sum(RDNumber rVal, RDNumber[] vars) {
		for (int i = 0; i < vars.length; i++) {
			rVal.add(vars[i]);
		}
		return rVal;
	}
	
	public static RDNumber dot(RDNumber rVal, RDNumber[] coeffs, RDNumber[] vars) {
		// tmpV is a scratch RDNumber built from rVal; for each i it is set from vars[i],
		// multiplied by coeffs[i] and added into rVal, which is updated in place and returned.
		RDNumber tmpV = new RDNumber(rVal);
		for (int i = 0; i < vars.length; i++) {
			tmpV.setValue(vars[i]);
			tmpV.mult(coeffs[i]);
			rVal.add(tmpV);
		}
		return rVal;
	}
	
	/**
	 * coeffs sets the length, so vars must be at least as long; e.g. {2,3} and {4,5} give 2*4 +
	 * 3*5 = 23.
	 */
	public static int dot(int[] coeffs, int[] vars) {
		int rVal = 0;
		for (int i = 0; i < coeffs.length; i++) {
			rVal += coeffs[i] * vars[i];
		}
		return rVal;
	}
	
	public static double dot(double[] coeffs, double[] vars) {
		double rVal = 0;
		for (int i = 0; i < coeffs.length; i++) {
			rVal += coeffs[i] * vars[i];
		}
		return rVal;
	}
	
	/**
	 * Each entry lies in [a, b) because nextInt(b-a) returns 0 to b-a-1, so b must exceed a; e.g.
	 * a 1 and b 4 give values 1, 2 or 3.
	 */
	public static int[][] generateRandomMatrixInt(int m, int n, Random rndGen, int a, int b) {
    	int[][] A = new int[m][n];
        for (int i = 0; i < m; i++) {
            for (int j = 0; j < n; j++) {
            	A[i][j] = rndGen.nextInt(b-a) + a;
            }
        }
        return A;
    }
	
	/**
	 * Each entry lies in [a, b), scaled from nextDouble's range of 0 inclusive to 1 exclusive.
	 */
	public static double[][] generateRandomMatrixDouble(int m, int n, Random rndGen, double a, double b) {
    	double[][] A = new double[m][n];
        for (int i = 0; i < m; i++) {
            for (int j = 0; j < n; j++) {
            	A[i][j] = rndGen.nextDouble() * (b-a) + a;
            }
        }
        return A;
    }
	
	public static int[] generateRandomVectorInt(int m, Random rndGen, int a, int b) {
    	int[] A = new int[m];
        for (int i = 0; i < m; i++) {
            	A[i] = rndGen.nextInt(b-a) + a;
        }
        return A;
    }
	
	/**
	 * One-dimensional counterpart of the overload above, with entries in [a, b).
	 */
	public static double[] generateRandomMatrixDouble(int m, Random rndGen, double a, double b) {
    	double[] A = new double[m];
        for (int i = 0; i < m; i++) {
            	A[i] = rndGen.nextDouble() * (b-a) + a;
        }
        return A;
    }
	
	/**
	 * Matrix-vector product; only the first row's width is checked against x, and each result
	 * entry is row i dotted with x.
	 */
	public static int[] mult(int[][] A, int[] x) {
		if (A[0].length != x.length)
			throw new RuntimeException("Arrays are of different sizes");
		int[] rVal = new int[A.length];
		for (int i = 0; i < A.length; i++) {
			int sum = 0;
			for (int j = 0; j < x.length; j++) {
				sum += A[i][j] * x[j];
			}
			rVal[i] = sum;
		}
		return rVal;
	}
	
	/**
	 * Element-wise sum into a new array; the inputs are left unchanged.
	 */
	public static int[] add(int[] a, int[] b) {
		int[] rVal = new int[a.length];
		if (a.length != b.length)
			throw new RuntimeException("Arrays are of different sizes");
		for (int i = 0; i < a.length; i++) {
			rVal[i] = a[i] + b[i];
		}
		return rVal;
	}	
	
	/**
	 * Adds b to a copy of every entry, leaving a unchanged, unlike addToArrayEntries.
	 */
	public static int[] add(int[] a, int b) {
		int[] rVal = new int[a.length];
		for (int i = 0; i < a.length; i++) {
			rVal[i] = a[i] +  b;
		}
		return rVal;
	}	

	/**
	 * Scanner.useDelimiter takes a regular expression; tokens are trimmed and empty ones dropped,
	 * so repeated delimiters add no empty entries. Returns null when the line has no tokens.
	 */
	public static String[] scanLineString(String line, String delimiter) {
		Scanner scanner = new Scanner(line.trim());
		scanner.useDelimiter(delimiter);
		String[] rVal = null;
		while(scanner.hasNext()) {
			String S = scanner.next().trim();
			if (S.isEmpty()) 
				continue;
			rVal = appendToArray(rVal, S);
		}
		return rVal;
	}
	
	/**
	 * Each token the caller's scanner returns may hold several space-separated numbers, which
	 * scanLineInt splits. Values are copied until n are collected and the surplus of the last
	 * token is dropped; if input runs out first, the remaining slots stay 0.
	 */
	public static int[] scanArrayInt(Scanner scanner, int n) {
		int[] rVal = new int[n];
		int cnt = 0;
		while (scanner.hasNext()) {
			String str = scanner.next();
			int[] lineData = scanLineInt(str);
			if (lineData == null || lineData.length == 0)
				continue;
			for (int i = 0; i < lineData.length; i++) {
				if (cnt < n)
					rVal[cnt++] = lineData[i];
				else
					break;
			}
			if (cnt >= n)
				break;
		}
		return rVal;
	}
	
	/**
	 * Reads exactly n tokens, one row each, and throws if input ends early. A token with no
	 * numbers parses to null, which addRowToTable ignores, so the table can end up with fewer than
	 * n rows.
	 */
	public static double[][] scanMatrixDouble(Scanner scanner, int n) {
		double[][] rVal = null;

		for (int i=0; i < n; i++) {
			if (scanner.hasNext()) {
				String str = scanner.next();
				double[] lineData = scanLineDouble(str);
				rVal = addRowToTable(rVal, lineData);
			}
			else
				throw new RuntimeException("Data file wrong");
		}
		return rVal;
	}

	/**
	 * Splits on single spaces; the empty tokens left by repeated spaces are skipped. A blank line
	 * returns null, not an empty array.
	 */
	public static double[] scanLineDouble(String line) {
		Scanner scanner = new Scanner(line.trim());
		scanner.useDelimiter(" ");
		double[] rVal = null;
		while (scanner.hasNext()) {
			String S = scanner.next().trim();
			if (S.isEmpty()) 
				continue;
			rVal = appendToArray(rVal, Double.parseDouble(S));
		}
		return rVal;
	}
	
	public static int[] scanLineInt(String line) {
		Scanner scanner = new Scanner(line.trim());
		scanner.useDelimiter(" ");
		int[] rVal = null;
		while (scanner.hasNext()) {
			String S = scanner.next().trim();
			if (S.isEmpty()) 
				continue;
			// Parses as double and rounds, so 2.6 becomes 3 and 2.0 becomes 2; Math.round returns
			// a long, hence the cast.
			rVal = appendToArray(rVal, (int) Math.round(Double.parseDouble(S)));
		}
		return rVal;
	}
		
	/**
	 * Double counterpart of scanArrayInt, with the same stopping and zero-fill rules.
	 */
	public static double[] scanArrayDouble(Scanner scanner, int n) {
		double[] rVal = new double[n];
		int cnt = 0;
		while (scanner.hasNext()) {
			String str = scanner.next();
			double[] lineData = scanLineDouble(str);
			if (lineData == null || lineData.length == 0)
				continue;
			for (int i = 0; i < lineData.length; i++) {
				if (cnt < n)
					rVal[cnt++] = lineData[i];
				else
					break;
			}
			if (cnt >= n)
				break;
		}
		return rVal;
	}
	
	/**
	 * Returns false on the first nonzero diagonal entry or the first pair with A[i][j] different
	 * from A[j][i]; every row must have at least A.length entries. e.g. {{0,2},{2,0}} is true.
	 */
	public static boolean isMatrixSymmetricAndZeroD(int[][] A) {
		for (int i = 0; i < A.length; i++) {
			if (A[i][i] != 0)
				return false;
			for (int j = 0; j < A.length; j++) {
				if (A[i][j] != A[j][i])
					return false;
			}
		}
		return true;
	}
}
