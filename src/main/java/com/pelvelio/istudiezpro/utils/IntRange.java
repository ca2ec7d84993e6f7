/*
 * Half-open integer interval starting at location and spanning length values.
 */
package com.pelvelio.istudiezpro.utils;

public class IntRange
{
    public int location = -1;
    public int length = 0;
    
    public IntRange()
    {
    
    }
    
    public IntRange(int location, int length)
    {
        this.location = location;
        this.length = length;
    }
    
    public boolean contains(int value)
    {
        // For example, (5, 3) contains 5, 6 and 7 but not 8.
        return value >= location && value < location + length;
    }
}
