package com.oracle.labs.mso.rdsolver.common;

/**
 * Number used throughout RDSolver (an integer or a real value).
 * It is mutable: setValue, add and mult change it in place.
 */
public class RDNumber {
	private RDNumType type;
	private double value;

	public RDNumber(int value) {
		this.type = RDNumType.INTEGER_NUM;
		this.value = value;
	}

	public RDNumber(double value) {
		this.type = RDNumType.REAL_NUM;
		this.value = value;
	}

	/**
	 * Both the type and the value are taken from x.
	 */
	public RDNumber(RDNumber x) {
		setValue(x);
	}

	public RDNumber clone() {
		return new RDNumber(this);
	}

	public void setValue(RDNumber x) {
		this.type = x.type;
		this.value = x.value;
	}

	public RDNumType getType() {
		return type;
	}

	public double getValue() {
		return value;
	}

	/**
	 * The cast truncates toward zero: 2.7 gives 2 and -2.7 gives -2.
	 */
	public int getInt() {
		return (int) value;
	}

	/**
	 * Only values are compared, so the integer 3 equals the real 3.0.
	 */
	public boolean eq(RDNumber x) {
		return value == x.value;
	}

	public boolean gt(RDNumber x) {
		return value > x.value;
	}

	public boolean gte(RDNumber x) {
		return value >= x.value;
	}

	public void add(RDNumber x) {
		value += x.value;
		joinType(x);
	}

	public void mult(RDNumber x) {
		value *= x.value;
		joinType(x);
	}

	// int op int stays an integer, anything else is real
	private void joinType(RDNumber x) {
		// A real this stays real even when x is an integer, so only an integer this can change
		// type.
		if (x.type != RDNumType.INTEGER_NUM) {
			type = RDNumType.REAL_NUM;
		}
	}
}
