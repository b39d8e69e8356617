/*
 * Carries a feed id and its new favorite state, posted on the bus once the server accepts a
 * change.
 */
package com.bralevex.app.homepage;

public class FavoriteChangedEvent {

    public long feedId;
    public boolean favorited;

    public FavoriteChangedEvent(long feedId, boolean favorited) {
        this.feedId = feedId;
        this.favorited = favorited;
    }

}
