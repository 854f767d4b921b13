/*
 * Wraps the translation call so that callers get an Observable without handling the API key.
 * getTranslate builds the service from the shared Retrofit instance on each call and passes the
 * key from remote config along with the text and language codes.
 */
package com.eltatro.conversation.utils;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.eltatro.conversation.models.GoogleTranslateReponse;
import com.eltatro.conversation.services.GoogleTranslateService;

import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Singleton Retrofit client for the Google Translation API. Connects and reads time out after 10
 * seconds each. The base URL is the system property google.translate.base.url, by default Google's.
 */
public class GoogleTranslateUtils {

    private static GoogleTranslateUtils m_Instance;

    public static GoogleTranslateUtils instance()
    {
        if (m_Instance == null)
        {
            m_Instance = new GoogleTranslateUtils();
        }

        return m_Instance;
    }

    private final Retrofit m_RetrofitApi;

    public GoogleTranslateUtils()
    {
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(10, TimeUnit.SECONDS)
                .connectTimeout(10, TimeUnit.SECONDS).build();
        // IDENTITY naming keeps JSON field names exactly the same as the model's Java field names.
        m_RetrofitApi = new Retrofit.Builder()
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create()))
                .baseUrl(System.getProperty("google.translate.base.url", "https://translation.googleapis.com"))
                .build();
    }

    /**
     * Returns a cold Observable, so nothing is sent until it is subscribed. The format is fixed to
     * "text", and the key is read again from remote config on every call.
     */
    public Observable<GoogleTranslateReponse> getTranslate(final String text, final String sourceLanguage, final String targetLanguage)
    {
        return m_RetrofitApi.create(GoogleTranslateService.class).translate(text, sourceLanguage, targetLanguage, "text", FirebaseRemoteConfigUtils.instance().getGoogleTranslateApiKey());
    }
}
