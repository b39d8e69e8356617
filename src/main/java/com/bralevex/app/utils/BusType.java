package com.bralevex.app.utils;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/** The app's two event buses: DEFAULT for app events, MESSAGE for chat events. */
public enum BusType {
    DEFAULT,
    MESSAGE;

    // Events are posted from worker threads too (e.g. the response converter), so no thread is enforced.
    private final Bus bus = new Bus(ThreadEnforcer.ANY, name());

    public Bus getBus() {
        return bus;
    }
}
