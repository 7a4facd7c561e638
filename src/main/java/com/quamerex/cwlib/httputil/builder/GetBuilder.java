/*
 * Builds a GET request. It passes neither a body nor content, so OtherRequest sends it without a
 * body.
 */
package com.quamerex.cwlib.httputil.builder;

import com.quamerex.cwlib.httputil.request.OtherRequest;
import com.quamerex.cwlib.httputil.request.RequestCall;

public class GetBuilder extends OkHttpRequestBuilder<GetBuilder>
{
    @Override
    public RequestCall build()
    {
        return new OtherRequest(null, null, "GET", url, tag, params, headers, id).build();
    }
}
