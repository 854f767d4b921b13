/*
 * Retrofit declaration of a translation request in which the text, source and target language,
 * format and key all travel as query parameters. The key is marked encoded, so Retrofit sends it
 * without percent-encoding it again.
 */
package com.eltatro.conversation.services;

import com.eltatro.conversation.models.GoogleTranslateReponse;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface GoogleTranslateService {
    @GET("language/translate/v2")
    Observable<GoogleTranslateReponse> translate(@Query("q") String query,
                                                 @Query("source") String sourceLanguage,
                                                 @Query("target") String targetLanguage,
                                                 @Query("format") String format,
                                                 @Query(value = "key", encoded = true) String apiKey);
}
