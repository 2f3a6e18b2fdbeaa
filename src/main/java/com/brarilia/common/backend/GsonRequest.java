package com.brarilia.common.backend;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/**
 * A Volley request whose body is the Gson form of a request object and whose answer is parsed by the subclass
 * into {@code mResponseClass}.
 * @param <S> The type of the request body.
 * @param <T> The type of the expected response.
 */
public abstract class GsonRequest<S, T> extends Request<T> {
    protected final Gson mGson = new Gson();
    protected final Class<T> mResponseClass;
    private final S mRequestBody;
    private final Map<String, String> mHeaders;
    private final Listener<T> mListener;

    public GsonRequest(String url, S requestBody, Class<T> responseClass, Map<String, String> headers,
                       Listener<T> listener, ErrorListener errorListener) {
        this(Method.POST, url, requestBody, responseClass, headers, listener, errorListener);
    }

    public GsonRequest(int method, String url, S requestBody, Class<T> responseClass, Map<String, String> headers,
                       Listener<T> listener, ErrorListener errorListener) {
        super(method, url, errorListener);
        mRequestBody = requestBody;
        mResponseClass = responseClass;
        mHeaders = headers;
        mListener = listener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return mHeaders != null ? mHeaders : Collections.<String, String>emptyMap();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        return mRequestBody == null ? null : mGson.toJson(mRequestBody).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected void deliverResponse(T response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }
}
