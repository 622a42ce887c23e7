/*
 * Declares the onboarding server's form-posted endpoints and builds their Retrofit client. Each
 * method sends url-encoded fields named by its @Field values to a path resolved against
 * AppConstants.baseUrl, and Gson turns the JSON reply into the declared model. Calls come back as
 * RxJava Observables, which emit one converted body and complete, or signal an error, including
 * for non-2xx replies. The caller picks the threads.
 */
package com.teldevik.onboardinglib.interfaces

import com.teldevik.onboardinglib.appvitals.AppConstants
import com.teldevik.onboardinglib.models.PinCodeResult
import com.teldevik.onboardinglib.models.ValidationResult

import io.reactivex.Observable

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * The onboarding server's calls as RxJava Observables; the screens subscribe on io and observe on
 * the main thread.
 */
interface DataInterface {

    @FormUrlEncoded
    @POST("api/v1/service/onboard/sdk/onboardmobileapi/index")
    fun validate(
        @Field("token") token: String,
        @Field("partnerid") partnerId: String,
        @Field("partnerapikey") partnerApiKey: String,
        @Field("merchantcode") merchantCode: String,
        @Field("mobile") mobile: String,
        @Field("lat") lat: String,
        @Field("lng") lng: String,
        @Field("firmname") firmName: String,
        @Field("email") email: String,
        @Field("validate_package") validatePackage: String,
        @Field("version_name") versionName: String
    ): Observable<ValidationResult>

    @FormUrlEncoded
    @POST("api/v1/service/onboard/sdk/onboardmobileapi/panVerification")
    fun panIdValidate(
        @Field("token") token: String,
        @Field("partnerid") partnerId: String,
        @Field("partnerapikey") partnerApiKey: String,
        @Field("merchantcode") merchantCode: String,
        @Field("pannumber") panNumber: String
    ): Observable<ValidationResult>

    @FormUrlEncoded
    @POST("api/v1/service/onboard/sdk/onboardmobileapi/panImageVerification")
    fun panImageValidate(
        @Field("token") token: String,
        @Field("partnerid") partnerId: String,
        @Field("partnerapikey") partnerApiKey: String,
        @Field("merchantcode") merchantCode: String,
        @Field("file") file: String
    ): Observable<ValidationResult>

    /**
     * state is an Int and is sent as its decimal text; every other field is a String.
     */
    @FormUrlEncoded
    @POST("api/v1/service/onboard/sdk/onboardmobileapi/addharVerification")
    fun aadhaarValidate(
        @Field("token") token: String,
        @Field("partnerid") partnerId: String,
        @Field("partnerapikey") partnerApiKey: String,
        @Field("merchantcode") merchantCode: String,
        @Field("state") state: Int,
        @Field("state_name") stateName: String,
        @Field("front") front: String,
        @Field("back") back: String
    ): Observable<ValidationResult>

    /**
     * Only the token and pin code are sent here, with no partner or merchant fields, and the reply
     * uses its own model, PinCodeResult.
     */
    @FormUrlEncoded
    @POST("api/v1/service/onboard/sdk/onboardmobileapi/pinCode")
    fun getPinCodeData(
        @Field("token") token: String,
        @Field("pincode") pinCode: String
    ): Observable<PinCodeResult>

    @FormUrlEncoded
    @POST("api/v1/service/onboard/sdk/onboardmobileapi/updateDetails")
    fun updateDetails(
        @Field("token") token: String,
        @Field("partnerid") partnerId: String,
        @Field("partnerapikey") partnerApiKey: String,
        @Field("merchantcode") merchantCode: String,
        @Field("dob") dob: String,
        @Field("address") address: String,
        @Field("pincode") pinCode: String,
        @Field("city") city: String,
        @Field("email") email: String,
        @Field("firmname") firmName: String,
        @Field("shopaddress") shopAddress: String
    ): Observable<ValidationResult>

    /**
     * AadhaarEKYCActivity calls this with AppConstants.token and its pId, pApiKey and mCode
     * extras.
     */
    @FormUrlEncoded
    @POST("api/v1/service/onboard/sdk/onboardmobileapi/aadhaarEKYC")
    fun aadhaarEKYC(
        @Field("token") token: String,
        @Field("partnerid") partnerId: String,
        @Field("partnerapikey") partnerApiKey: String,
        @Field("merchantcode") merchantCode: String,
        @Field("aadhaarnumber") aadhaarNumber: String
    ): Observable<ValidationResult>

    companion object {
        // AppConstants.baseUrl is read when create() runs, so it must be set before the first
        // call, and a later change does not affect instances already built. Retrofit requires that
        // URL to end in "/". Each call builds a new Retrofit instance. The synchronous RxJava2
        // adapter runs the request on the subscribing thread, so callers add subscribeOn to keep
        // it off the main thread.
        fun create(): DataInterface = Retrofit.Builder()
            .baseUrl(AppConstants.baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(DataInterface::class.java)
    }
}
