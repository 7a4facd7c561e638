package com.quamerex.cwlib.httputil.request;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * A request with any method. The body is requestBody, else content sent as JSON, else none
 * (GET, HEAD). params is the JSON the builder held; it travels only as content or in requestBody.
 * No builder sets a tag or headers, so they are not passed on.
 */
public class OtherRequest
{
    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    private RequestBody requestBody;
    private String content;
    private String method;
    private String url;
    private int id;

    public OtherRequest(RequestBody requestBody, String content, String method, String url, Object tag,
                        String params, Map<String, String> headers, int id)
    {
        this.requestBody = requestBody;
        this.content = content;
        this.method = method;
        this.url = url;
        this.id = id;
    }

    public RequestCall build()
    {
        if (requestBody == null && content != null)
        {
            requestBody = RequestBody.create(MEDIA_TYPE_JSON, content);
        }
        return new RequestCall(new Request.Builder().url(url).method(method, requestBody).build(), id);
    }
}
