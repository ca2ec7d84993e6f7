/*
 * Callback receiving the proxy of a single event when it is clicked.
 */
package com.pelvelio.istudiezpro.utils;

import com.pelvelio.istudiezpro.model.SingleEventProxyObject;

public interface ISingleEventClickHandler
{
    boolean onSingleEventClicked(SingleEventProxyObject event);
}
