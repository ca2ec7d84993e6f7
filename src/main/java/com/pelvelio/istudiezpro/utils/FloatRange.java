/*
 * Half-open float range: contains accepts start but not end, so 1 to 2 holds 1.0 but not 2.0, and
 * the default 0 to 0 holds nothing.
 */
package com.pelvelio.istudiezpro.utils;

public class FloatRange
    {
    public float start = 0, end = 0;

    public FloatRange()
        {
        }

    public FloatRange(float start, float end)
        {
        this.start = start;
        this.end = end;
        }

    public boolean contains(float value)
        {
        return value >= start && value < end;
        }
    }
