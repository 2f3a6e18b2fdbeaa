/*
 * Retrofit interface for one form-encoded POST that sends a URL, a parent category, a version and
 * a local-database flag, and parses the reply into a SafetyResult.
 */
package com.talretor.securebrowser.service;

import com.talretor.securebrowser.model.SafetyResult;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface SafetyService {

    @POST("api/v1/validate/")
    @FormUrlEncoded
    Call<SafetyResult> getSafetyReport(@Field("url") String url,
                                       @Field("parent") String category,
                                       @Field("version") int version,
                                       @Field("use_local_db") int use_local_db);

}
