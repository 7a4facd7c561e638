package com.quamerex.cwlib.httputil.builder;

import com.quamerex.cwlib.TCWGlobalConstants;
import com.quamerex.cwlib.httputil.request.RequestCall;

import java.util.Map;

/**
 * Common part of the request builders. Paths are relative to the API base address
 * (TCWGlobalConstants); params holds the request's JSON text.
 */
public abstract class OkHttpRequestBuilder<T extends OkHttpRequestBuilder>
{
    protected String url;
    protected Object tag;
    protected Map<String, String> headers;
    protected String params;
    protected int id;

    public T url(String url)
    {
        return url(url, false);
    }

    /**
     * pay true marks a payment path; the payment paths are served under the same base address.
     */
    public T url(String url, boolean pay)
    {
        this.url = TCWGlobalConstants.getServerUrl() + url;
        return (T) this;
    }

    public T params(String params)
    {
        this.params = params;
        return (T) this;
    }

    public abstract RequestCall build();
}
