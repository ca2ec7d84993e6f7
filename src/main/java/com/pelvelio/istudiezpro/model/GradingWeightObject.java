/*
 * A typed proxy over a database object that exposes its name and weight through numeric property
 * ids. Both setters pass false as setValueNamed's third argument, and the UI name is the plain
 * name.
 */
package com.pelvelio.istudiezpro.model;

public class GradingWeightObject extends DBObjectProxy {

	public GradingWeightObject(long ptr) {
		super(ptr);
	}
	
	public static final int PROP_NAME = 10600;
	public static final int PROP_WEIGHT = 10601;
	
	public String getName() {
		return (String) getValueNamed(PROP_NAME);
	}
	public void setName(String val) {
		setValueNamed(val, PROP_NAME, false);
	}
	
	public float getWeight() {
		return (Float) getValueNamed(PROP_WEIGHT);
	}
	public void setWeight(float val) {
		setValueNamed(val, PROP_WEIGHT, false);
	}
	
	@Override
	public String getNameForUI() {
		return getName();
	}
}
