/*
 * Wraps a native grading scale that has a name, a minimum value and a maximum value, all read and
 * written by property ID. Every setter writes with the notify flag false.
 */
package com.pelvelio.istudiezpro.model;

public class GradingScaleObject extends DBObjectProxy {

    public final static int PROP_NAME       = 10800;
    public final static int PROP_MIN_VAL    = 10801;
    public final static int PROP_MAX_VAL    = 10802;

    public GradingScaleObject(long ptr) {
        super(ptr);
    }

    public String getName() { return (String) getValueNamed(PROP_NAME); }
    public void setName(String n) { setValueNamed(n, PROP_NAME, false); }

    public float getMinVal() { return (Float) getValueNamed(PROP_MIN_VAL); }
    public void setMinVal(float n) { setValueNamed(n, PROP_MIN_VAL, false); }

    public float getMaxVal() { return (Float) getValueNamed(PROP_MAX_VAL); }
    public void setMaxVal(float n) { setValueNamed(n, PROP_MAX_VAL, false); }
}
