/*
 * JSON body whose items list of longs limits a ranged search.
 */
package com.bralevex.app.webservice.search;

import android.support.annotation.Keep;

import java.util.List;

@Keep
public class RangeSearchBody {
    public List<Long> items;
}
