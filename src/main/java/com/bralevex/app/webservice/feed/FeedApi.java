package com.bralevex.app.webservice.feed;

import com.bralevex.app.webservice.BaseResponse;

import d.a.a_2;
import d.a.f;
import d.a.o;
import d.a.t;
import converter.b_2;

import java.util.List;

public interface FeedApi {
    /**
     * pull and load take the same category and timestamp arguments and return the same type.
     */
    @f(a = "v1/feed/pull")
    b_2<BaseResponse<FeedResponseValue>> pullFeeds(@t(a = "category") int category,
                                                   @t(a = "timestamp") long timestamp);

    @f(a = "v1/feed/load")
    b_2<BaseResponse<FeedResponseValue>> loadFeeds(@t(a = "category") int category,
                                                   @t(a = "timestamp") long timestamp);

    /**
     * Add and remove take only fid and return no Feed, so a local favorited flag is not updated by
     * them.
     */
    @o(a = "v1/feed/favorite/add")
    b_2<BaseResponse> addFavorite(@t(a = "fid") long fid);

    @o(a = "v1/feed/favorite/remove")
    b_2<BaseResponse> removeFavorite(@t(a = "fid") long fid);

    @f(a = "v1/feed/homepage")
    b_2<BaseResponse<List<HomePageCategory>>> getHomepage();

    @f(a = "v1/feed/favorite")
    b_2<BaseResponse<List<Feed>>> getFavorites();

    @f(a = "v1/feed/info")
    b_2<BaseResponse<Feed>> getFeed(@t(a = "fid") long fid);

    /**
     * reportError and updateErrorReason both take a whole FeedError.
     */
    @o(a = "v1/feed/error/report")
    b_2<BaseResponse> reportError(@a_2 FeedError feedError);

    @o(a = "v1/feed/error/update/reason")
    b_2<BaseResponse> updateErrorReason(@a_2 FeedError feedError);

    @f(a = "v1/feed/error/get")
    b_2<BaseResponse<FeedErrorResponseValue>> getFeedError(@t(a = "fid") long fid);

    /**
     * Takes no arguments and returns the same type as getHomepage.
     */
    @f(a = "v1/feed/visitor/homepage")
    b_2<BaseResponse<List<HomePageCategory>>> getVisitorHomepage();
}
