/*
 * Holds one process-wide Volley queue that uses HurlStack for HTTP and NoCache, so no response is
 * ever served from a cache.
 */
package com.brarilia.common.backend.oe;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

public class OeRequestQueue extends RequestQueue {
    private static OeRequestQueue INSTANCE;

    private OeRequestQueue(Cache cache, Network network) {
        super(cache, network);
    }

    /**
     * Synchronized, so concurrent first calls create and start only one queue. Later calls ignore
     * the context and return the existing instance, which stays started.
     */
    public static synchronized OeRequestQueue getInstance(Context context) {
        if (INSTANCE == null) {
            HttpStack stack = new HurlStack();
            Network network = new BasicNetwork(stack);
            INSTANCE = new OeRequestQueue(new NoCache(), network);
            INSTANCE.start();
        }
        return INSTANCE;
    }
}
