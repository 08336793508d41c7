package com.taldario.ugc.entity;

/**
 * The realxy service's answer: result is {x, y}.
 */
public class RealXY {
	private double[] result;

	public double[] getResult() {
		return result;
	}

	public void setResult(double[] result) {
		this.result = result;
	}
}
