/*
 * Builds HEAD requests, reusing GetBuilder's url, tag, params, headers and id, and passing the
 * method name HEAD to OtherRequest.
 */
package com.quamerex.cwlib.httputil.builder;

import com.quamerex.cwlib.httputil.request.OtherRequest;
import com.quamerex.cwlib.httputil.request.RequestCall;

public class HeadBuilder extends GetBuilder
{
    @Override
    public RequestCall build()
    {
        return new OtherRequest(null, null, "HEAD", url, tag, params, headers,id).build();
    }
}
