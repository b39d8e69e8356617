/*
 * One page of accounts from a paged user or salesman list, with its paging counters.
 */
package com.bralevex.app.webservice.user;

import android.support.annotation.Keep;

import java.util.List;

@Keep
public class SalesmanListValue {
    public int currentPageNo;
    public List<AccountInfo> data;
    public int pageSize;
    public int totalPages;
    public int totalRecord;
}
