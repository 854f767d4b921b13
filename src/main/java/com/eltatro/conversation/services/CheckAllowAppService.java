/*
 * Retrofit call that completes when the server accepts the given Android app version and fails
 * otherwise.
 */
package com.eltatro.conversation.services;

import io.reactivex.Completable;

import retrofit2.http.GET;
import retrofit2.http.Path;

public interface CheckAllowAppService {
    @GET("check/android/{allowVersion}")
    Completable check(@Path("allowVersion") String allowVersion);
}
