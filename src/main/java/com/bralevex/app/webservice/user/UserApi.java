package com.bralevex.app.webservice.user;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import com.bralevex.app.webservice.BaseResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import java.util.List;

/**
 * Apis for user operations, eg: register, login, modify information
 */
public interface UserApi {

    /**
     * register new user
     */
    @POST("v1/user/register")
    Call<BaseResponse> register(@Body RegisterBody signUp);

    /**
     * login with account information
     */
    @POST("v1/user/login")
    Call<BaseResponse<LoginResponseValue>> login(@Body LoginBody login);

    /**
     * reset user password
     */
    @POST("v1/user/pwd/reset")
    Call<BaseResponse> resetPassword(@Body ResetPasswordBody body);

    /**
     * invite new user with given account
     */
    @POST("v1/user/invite")
    Call<BaseResponse> invite(@Query("account") String account);


    /**
     * invite new user with given account
     * @param notify whether to notify the account
     */
    @POST("v1/user/invite2")
    Call<BaseResponse<InviteResponseValue>> inviteWithPassword(@Query("account") String account, @Query("notify") int notify);

    /**
     * logout current user account
     */
    @POST("v1/user/logout")
    Call<BaseResponse> logout();

    /**
     * change password
     */
    @POST("v1/user/cpwd")
    Call<BaseResponse> changePassword(@Body ChangePasswordBody body);

    /**
     * Takes the account as a query parameter, like inviteUser, and returns no typed value.
     */
    @POST("v1/user/pwd/default")
    Call<BaseResponse> resetPassword(@Query("account") String account);

    /**
     * get users profile
     */
    @GET("v1/user/info")
    Call<BaseResponse<AccountInfo>> getAccountInfo();

    /**
     * get users profile
     */
    @GET("v1/user/detail")
    Call<BaseResponse<AccountInfo>> getAccountInfo(@Query("uid") long uid);

    /**
     * change salesman
     * @param userId target user id
     * @param salesmanId salesman id
     */
    @POST("v1/user/salesman/change")
    Call<BaseResponse> changeSalesman(@Query("uid") long userId, @Query("salesmanId") long salesmanId);

    /**
     * update user profile
     */
    @POST("v1/user/info")
    Call<BaseResponse> updateUserInfo(@Body RequestBody profile);

    /**
     * update user avatar
     * @param avatarBody image file in multipart format
     * @return new avatar
     */
    @POST("v1/user/avatar")
    Call<BaseResponse<AvatarResponseValue>> uploadAvatar(@Body MultipartBody avatarBody);


    /**
     * get contact list
     */
    @GET("v1/user/contact/list")
    Call<BaseResponse<List<AccountInfo>>> getContacts();

    /**
     * add new delivery address
     */
    @POST("v1/user/address/add")
    Call<BaseResponse> addDeliveryAddress(@Body DeliveryAddress newAddress);

    /**
     * delete select address
     */
    @POST("v1/user/address/delete")
    Call<BaseResponse> deleteDeliveryAddress(@Query("id") int id);

    /**
     * list all delivery addresses
     */
    @GET("v1/user/address/list")
    Call<BaseResponse<List<DeliveryAddress>>> getDeliveryAddresses();

    /**
     * get select delivery address
     */
    @GET("v1/user/address/get")
    Call<BaseResponse<DeliveryAddress>> getDeliveryAddress(@Query("id") int id);

    /**
     * update select address
     */
    @POST("v1/user/address/update")
    Call<BaseResponse> updateDeliveryAddress(@Body DeliveryAddress newAddress);

    /**
     * get salesman list
     * @param pageNo page number
     * @param pageSize page size
     */
    @GET("v1/user/salesman/plist")
    Call<BaseResponse<SalesmanListValue>> loadSalesmen(@Query("pageNo") int pageNo, @Query("pageSize") int pageSize);


    /**
     * get user list filtered by the given body
     * @param pageNo page number
     * @param pageSize page size
     */
    @POST("v1/user/prop/plist")
    Call<BaseResponse<SalesmanListValue>> getUserList(@Query("pageNo") int pageNo, @Query("pageSize") int pageSize, @Body GetUserListBody body);
}
