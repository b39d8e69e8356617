/*
 * Pairs a category id with its title, embedded in each HomePageCategory.
 */
package com.bralevex.app.webservice.feed;

import android.support.annotation.Keep;

@Keep
public class FeedCategory {
    public int id;
    public String title;
}
