/*
 * Contract for a chain of menu handlers: each validator shows or handles items and names the next.
 */
package com.pelvelio.istudiezpro.fragments;

import android.view.MenuItem;

public interface MenuItemValidator
{
    boolean onValidateMenuItem(MenuItem menuItem);
    boolean onOptionsItemSelected(MenuItem menuItem);
    MenuItemValidator getNextValidator(MenuItemValidator parent);
    MenuItemValidator getFirstMenuValidator();
}
