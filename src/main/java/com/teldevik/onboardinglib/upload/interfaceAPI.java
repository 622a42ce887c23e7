/*
 * Declares the Retrofit endpoints that the onboarding code calls: one multipart image upload and
 * three form-encoded posts for PAN, Aadhaar and general validation. Each method returns the
 * server's JSON reply as a Gson JsonObject, and all calls share one base URL.
 */
package com.teldevik.onboardinglib.upload;

import com.google.gson.JsonObject;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * Paths are relative and resolve against the Retrofit base URL.
 * Retrofit builds the requests from these declarations; each Call runs only when executed or
 * enqueued, and a converter able to produce a Gson JsonObject is needed.
 */
public interface interfaceAPI {

    /**
     * The three text values go as named RequestBody parts, while the file part has no name in its
     * annotation, so the MultipartBody.Part passed in must carry its own form name and filename.
     */
    @Multipart
    @POST("uploadImage_pan")
    public Call<JsonObject> uploadImage(
            @Part("pId") RequestBody pId,
            @Part("mCode") RequestBody mCode,
            @Part("token") RequestBody token,
            @Part MultipartBody.Part file);

    /**
     * Unlike uploadImage, the image travels here as a plain string form field rather than a
     * multipart part; the wire names come from the annotations, not the parameter names.
     */
    @FormUrlEncoded
    @POST("api/v1/service/onboard/sdk/onboardmobileapi/panImageVerification")
    public Call<JsonObject> getPanValidate(
            @Field("token") String token,
            @Field("partnerid") String partnerid,
            @Field("partnerapikey") String partnerAPikey,
            @Field("merchantcode") String merchantcode,
            @Field("type") String type,
            @Field("file") String file
    );

    /**
     * Both card sides go as string fields; Retrofit omits any form field whose value is null.
     */
    @FormUrlEncoded
    @POST("api/v1/service/onboard/sdk/onboardmobileapi/addharVerification")
    public Call<JsonObject> getAadhaarVerification(
            @Field("token") String token,
            @Field("partnerid") String partnerid,
            @Field("partnerapikey") String partnerAPikey,
            @Field("merchantcode") String merchantcode,
            @Field("state") String state,
            @Field("state_name") String state_name,
            @Field("front") String front,
            @Field("back") String back,
            @Field("type") String type
    );

    /**
     * Coordinates go as strings under lat and lng, not under the parameter names loginLat and
     * loginLong.
     */
    @FormUrlEncoded
    @POST("api/v1/service/onboard/sdk/onboardmobileapi/index")
    public Call<JsonObject> validate(
            @Field("token") String token,
            @Field("pipe") String pipe,
            @Field("partnerid") String partnerId,
            @Field("partnerapikey") String partnerApiKey,
            @Field("merchantcode") String merchantCode,
            @Field("mobile") String mobile,
            @Field("lat") String loginLat,
            @Field("lng") String loginLong,
            @Field("firmname") String firmName,
            @Field("email") String email,
            @Field("validate_package") String validatePackage,
            @Field("version_name") String versionName
            );
}
