package com.quamerex.cwlib.httputil.request;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * A request with any method. The body is requestBody, else content sent as JSON, else none
 * (GET, HEAD). params is the JSON the builder held; it travels only as content or in requestBody.
 */
public class OtherRequest
{
    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    private RequestBody requestBody;
    private String content;
    private String method;
    private String url;
    private Object tag;
    private Map<String, String> headers;
    private int id;

    public OtherRequest(RequestBody requestBody, String content, String method, String url, Object tag,
                        String params, Map<String, String> headers, int id)
    {
        this.requestBody = requestBody;
        this.content = content;
        this.method = method;
        this.url = url;
        this.tag = tag;
        this.headers = headers;
        this.id = id;
    }

    public RequestCall build()
    {
        if (requestBody == null && content != null)
        {
            requestBody = RequestBody.create(MEDIA_TYPE_JSON, content);
        }
        Request.Builder builder = new Request.Builder().url(url).tag(tag).method(method, requestBody);
        if (headers != null)
        {
            for (Map.Entry<String, String> header : headers.entrySet())
            {
                builder.addHeader(header.getKey(), header.getValue());
            }
        }
        return new RequestCall(builder.build(), id);
    }
}
