/*
 * Declares the two POST endpoints for floating licenses, one to borrow a license for a time and
 * one to release it, each returning the response as a reactive Single.
 */
package com.zallavik.floating.api;

import com.zallavik.dto.LicenseRequest;
import com.zallavik.floating.dto.LicenseBorrowRequest;
import com.zallavik.floating.dto.LicenseBorrowResponse;

import io.reactivex.Single;

import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface FloatingApi {

    @POST("floating/borrow")
    Single<LicenseBorrowResponse> borrowLicense(@Body LicenseBorrowRequest borrowRequest);

    @POST("floating/release")
    Single<ResponseBody> releaseLicense(@Body LicenseRequest releaseRequest);
}
