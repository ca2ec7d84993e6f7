/*
 * Supplies the TabLayout that an implementer exposes to other code.
 */
package com.pelvelio.istudiezpro.utils;

import android.support.design.widget.TabLayout;

public interface ITabsProvider
{
    TabLayout getTabLayout();
}
