/*
 * Builder contract for attaching request parameters, as one string or key-value pairs.
 */
package com.quamerex.cwlib.httputil.builder;

public interface HasParamsable
{
    public abstract OkHttpRequestBuilder params(String params);

    public abstract OkHttpRequestBuilder addParams(String key, String val);

}
