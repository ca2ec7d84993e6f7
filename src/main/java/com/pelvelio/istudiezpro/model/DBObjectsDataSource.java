/*
 * Base for enum data sources over database objects: once registered as an entities listener, each
 * change notification becomes a signalDataChanged call for its observers. Item order is not
 * inverted by default.
 */
package com.pelvelio.istudiezpro.model;

import com.pelvelio.istudiezpro.binding.EnumItemsDataSource;
import com.pelvelio.istudiezpro.utils.ObservableDataObjectBase;

public abstract class DBObjectsDataSource extends ObservableDataObjectBase implements EnumItemsDataSource, Database.EntitiesChangedListener {
    @Override
    public void onDBEntitiesChanged(Database db) {
        signalDataChanged();
    }

    @Override
    public boolean isOrderInverted() { return false; }
}
