package com.pelvelio.istudiezpro.utils;

import android.support.v4.view.ViewPager;

/**
 * Implemented by screens whose content is a ViewPager driven by tabs.
 */
public interface PagedViewObject
    {

    public ViewPager getViewPager();

    }
