/*
 * Supplies the Toolbar that an implementer exposes to other code.
 */
package com.pelvelio.istudiezpro.utils;

import android.support.v7.widget.Toolbar;

public interface IToolbarProvider
{
    Toolbar getObjectToolbar();
}
