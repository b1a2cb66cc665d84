package com.oracle.labs.mso.rdsolver.common;

/**
 * Kind of value an RDNumber holds.
 */
public enum RDNumType {
	/**
	 * add and mult keep INTEGER_NUM only while both operands are INTEGER_NUM.
	 */
	INTEGER_NUM,
	REAL_NUM;
}
