package com.pelvelio.istudiezpro.model;

import com.pelvelio.istudiezpro.bridge.Bridge;

/**
 * All semesters, grouped current, past and future.
 */
public class SemestersContainer extends ObjectsContainer {

    public SemestersContainer() {
        super(Bridge.createSemestersContainer());
    }
}
