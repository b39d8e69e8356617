/*
 * Carries a feed id and its new error flag to bus subscribers that update that feed.
 */
package com.bralevex.app.homepage;

public class ErrorStatusChangedEvent {

    public long feedId;
    public boolean hasError;

    public ErrorStatusChangedEvent(long feedId, boolean hasError) {
        this.feedId = feedId;
        this.hasError = hasError;
    }

}
