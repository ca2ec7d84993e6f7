/*
 * Object container whose native backing is the upcoming-exams container created by the bridge.
 */
package com.pelvelio.istudiezpro.model;

import com.pelvelio.istudiezpro.bridge.Bridge;

public class ExamsUpcomingContainer extends ObjectsContainer {

    public ExamsUpcomingContainer() {
        super(Bridge.createUpcomingExamsContainer());
    }
}
