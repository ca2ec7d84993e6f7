/*
 * Strings container restricted to entity type 3, whose mask is 1 << 3 = 8.
 */
package com.pelvelio.istudiezpro.model;

public class ClassTypesStringsContainer extends ModelStringsContainer {
    public ClassTypesStringsContainer() {
        super(Database.getMaskForEntityTypes(3));
    }
}
