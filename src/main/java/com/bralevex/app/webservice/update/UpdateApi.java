package com.bralevex.app.webservice.update;

import com.bralevex.app.webservice.BaseResponse;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * update related api
 */
public interface UpdateApi {

    /**
     * get latest version
     */
    @GET("v1/update/latest")
    Call<BaseResponse<VersionInfo>> getLatestVersion();

}
