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
 * Retrofit builds the requests from these declarations; each Call runs only when executed or
 * enqueued, and a converter able to produce a Gson JsonObject is needed.
 */
public interface interfaceAPI {

    /**
     * The unnamed file part must be a MultipartBody.Part, since it carries its own form-data name
     * and filename.
     */
    @Multipart
    @POST("uploadImage_pan")
    public Call<JsonObject> uploadImage(
            @Part("pId") RequestBody pId,
            @Part("mCode") RequestBody mCode,
            @Part("token") RequestBody token,
            @Part MultipartBody.Part file);


@FormUrlEncoded
@POST("api/v1/service/onboard/sdk/onboardmobileapi/panImageVerification")
public Call<JsonObject> getPanValidate(
        @Field("token") String token,
        @Field("partnerid") String partnerId,
        @Field("partnerapikey") String partnerApiKey,
        @Field("merchantcode") String merchantCode,
        @Field("type") String pan,
        @Field("file") String imageType
);

    @FormUrlEncoded
    @POST("api/v1/service/onboard/sdk/onboardmobileapi/addharVerification")
    public Call<JsonObject> getAadhaarVerification(
            @Field("token") String f_name,
            @Field("partnerid") String partnerId,
            @Field("partnerapikey") String partnerApiKey,
            @Field("merchantcode") String merchantCode,
            @Field("state") String state,
            @Field("state_name") String stateName,
            @Field("front") String front,
            @Field("back") String back,
            @Field("type") String type
    );
    /**
     * Relative paths without a leading slash resolve against the base URL's path.
     */
    @FormUrlEncoded
    @POST("api/v1/service/onboard/sdk/onboardmobileapi/index")
    public Call<JsonObject> validate(
            @Field("token") String f_name,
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
            @Field("version_name") String appType
            );
}
