/*
 * Retrofit declarations for the voucher endpoint: applyCode sends the request body with PUT to the
 * code's path, and getCode reads it with GET and yields an untyped body. Both pass the caller's
 * Authorization header as given.
 */
package com.eltatro.conversation.services;

import com.eltatro.conversation.models.ApplyCodeRequest;
import com.eltatro.conversation.models.ApplyCodeResponse;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface ApplyCodeService {
    @PUT("vouchers/{voucherCode}")
    Observable<ApplyCodeResponse> applyCode(@Header("Authorization") String authorization, @Path("voucherCode") String voucherCode, @Body ApplyCodeRequest applyCodeRequest);

    @GET("vouchers/{voucherCode}")
    Observable<Object> getCode(@Header("Authorization") String authorization, @Path("voucherCode") String voucherCode);
}
