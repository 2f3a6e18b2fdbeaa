package com.talretor.securebrowser.service;

import android.os.Handler;
import android.os.Looper;

import com.brarilia.common.backend.Backend;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit client of the page-safety service; its base URL follows the server setting (Backend.onServer).
 */
public class SafetyRestClient {
    private static final String BASE_URL = "https://safety.example/";

    private final SafetyService safetyService;

    public SafetyRestClient() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Backend.onServer(BASE_URL))
                .addConverterFactory(GsonConverterFactory.create())
                // Answers reach the callers on the main thread: their callbacks update the screen.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
        safetyService = retrofit.create(SafetyService.class);
    }

    public SafetyService getSafetyService() {
        return safetyService;
    }
}
