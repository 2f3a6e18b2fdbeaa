/*
 * Retrofit interface describing one authenticated GET search request whose JSON reply is parsed
 * into a BingSearchResponse.
 */
package com.talretor.securebrowser.service;

import com.talretor.securebrowser.model.BingSearchResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface BingService {

    @GET("")
    Call<BingSearchResponse> search(
            @Header("Ocp-Apim-Subscription-Key") String headerValue,
            @Url String url,
            @Query("$skip") int paging,
            @Query("$top") int count,
            @Query("responseFilter") String filter
    );
}
