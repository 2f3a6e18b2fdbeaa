package com.talretor.securebrowser.service;

import android.os.Handler;
import android.os.Looper;

import com.brarilia.common.backend.Backend;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit client of the web search API (relative "bing/v5.0/search" URLs); every request carries the given
 * authorization as its only subscription-key header. The base URL follows the server setting (Backend.onServer).
 */
public class BingRestClient {
    private static final String BASE_URL = "https://api.cognitive.microsoft.com/";
    private static final String KEY_HEADER = "Ocp-Apim-Subscription-Key";

    private final BingService bingService;

    public BingRestClient(final String authHeader) {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header(KEY_HEADER, authHeader).build()))
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Backend.onServer(BASE_URL))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                // Answers reach the callers on the main thread: their callbacks update the screen.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
        bingService = retrofit.create(BingService.class);
    }

    public BingService getBingService() {
        return bingService;
    }
}
