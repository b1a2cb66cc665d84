package com.oracle.labs.mso.rdsolver.common;

import java.util.Arrays;
import java.util.Random;

/** 
 * 
 * Hands out the values of a randomly shuffled array
 * one by one. reshuffle() shuffles the array again
 * and restarts the sequence.
 *  
 */

public class GenerateRndArray {
	
	private int[] list;
	private int listPointer;
	private Random rndGen;

	/**
	 * The values start as 0..n-1 before shuffling. For example, n = 3 gives some order of 0, 1, 2.
	 */
	public GenerateRndArray(int n, Random rndGen) {
		list = new int[n];
		for (int i = 0; i < n; i++) {
			list[i] = i;
		}
		this.rndGen = rndGen;
		reshuffle();
	}
	
	/**
	 * The array is copied so that shuffling never reorders the caller's array.
	 */
	public GenerateRndArray(int[] list, Random rndGen) {
		this.list = list.clone();
		this.rndGen = rndGen;
		reshuffle();
	}
	
	/**
	 * Each position i swaps with a random index in 0..i, so every ordering is equally likely. The
	 * sequence then restarts from the first value.
	 */
	public void reshuffle() {
		for (int i = 0; i < list.length; i++) {
			// rndNum is in the range of 0 to i
			int rndNum = rndGen.nextInt(i + 1);
			int tmp = list[rndNum];
			list[rndNum] = list[i];
			list[i] = tmp;
		}
		listPointer = 0;
	}
	
	// Not only reshuffles, but updates
	// this.list with the passed list.
	// Values are copied in place
	// if this.list and list have the same length.
	public void reshuffle(int[] list) {
		if (list.length != this.list.length) {
			this.list = list.clone();
		}
		else {
			Utils.copyArrayVals(this.list, list);
		}
		reshuffle();
	}

	// Returns next number in sequence, and advances
	// sequence by one step.
	public int getNext() {
		// -1 marks an exhausted sequence.
		if (listPointer >= list.length) {
			return -1;
		}

		int rVal = list[listPointer];
		listPointer++;
		return rVal;
	}

	// Peeks `offset` steps forward from the current
	// position, and returns the value it finds there.
	public int peekNext(int offset) {
		// An offset of 0 returns the value the next getNext() call would return. The position does
		// not move.
		int ix = listPointer + offset;
		if (ix >= list.length) {
			return -1;
		}
		
		return list[ix];
	}
	
	// Returns array of the next n numbers in sequence,
	// and advances sequence by the number returned.
	public int[] getNext(int n) {
		// Returns null once nothing is left, and a shorter array when fewer than n values remain.
		// For example, with 5 values, pointer 3 and n = 4, two values are returned and the pointer
		// becomes 5.
		if (listPointer >= list.length) {
			return null;
		}

		int end = Math.min(listPointer + n, list.length);
		int[] rVal = Arrays.copyOfRange(list, listPointer, end);
		listPointer = end;
		return rVal;
	}
	
	public int varsLeft() {
		return list.length - listPointer;
	}
	
	public int arraySize() {
		return list.length;
	}


}
