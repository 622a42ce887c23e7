package com.teldevik.onboardinglib.upload;

import com.teldevik.onboardinglib.appvitals.AppConstants;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Hands out interfaceAPI: getApi() on the onboarding server, getApi2() on the upload server. Each
 * call reads the base URL from AppConstants, so a changed setting takes effect at once.
 */
public class RetrofitClient {
    private static RetrofitClient mInstance;

    public static synchronized RetrofitClient getInstance() {
        if (mInstance == null) {
            mInstance = new RetrofitClient();
        }
        return mInstance;
    }

    public interfaceAPI getApi() {
        return create(AppConstants.INSTANCE.getBaseUrl());
    }

    public interfaceAPI getApi2() {
        return create(AppConstants.INSTANCE.getUploadBaseUrl());
    }

    private interfaceAPI create(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(interfaceAPI.class);
    }
}
