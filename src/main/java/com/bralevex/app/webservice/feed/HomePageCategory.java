/*
 * Pairs a FeedCategory with its list of feeds for the home page calls.
 */
package com.bralevex.app.webservice.feed;

import android.support.annotation.Keep;

import java.util.List;

@Keep
public class HomePageCategory {
    public FeedCategory category;
    public List<Feed> pList;
}
