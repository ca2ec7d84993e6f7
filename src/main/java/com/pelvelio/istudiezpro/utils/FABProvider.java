/*
 * Implemented by components that can supply a floating action button to others.
 */
package com.pelvelio.istudiezpro.utils;

import android.support.design.widget.FloatingActionButton;

public interface FABProvider
    {

    public FloatingActionButton provideFAB();
    
    }
