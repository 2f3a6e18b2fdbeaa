/*
 * Gson target for a JSON search reply whose hits sit in webPages.value as SearchResult objects.
 */
package com.talretor.securebrowser.model;

import com.google.gson.annotations.SerializedName;

public class BingSearchResponse {
    @SerializedName("webPages")
    public ResultsValues webPages;

    public static class ResultsValues{
        @SerializedName("value")
        public SearchResult[] value;
    }
}
