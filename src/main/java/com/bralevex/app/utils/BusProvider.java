package com.bralevex.app.utils;

import com.squareup.otto.Bus;

/** The webservice layer's name for the app's event buses: the same buses as {@link BusType}. */
public enum BusProvider {
    DEFAULT(BusType.DEFAULT);

    private final BusType type;

    BusProvider(BusType type) {
        this.type = type;
    }

    public Bus getBus() {
        return type.getBus();
    }
}
