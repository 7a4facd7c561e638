package com.quamerex.cwlib.httputil;

import com.quamerex.cwlib.httputil.builder.PostFormBuilder;

/**
 * Entry point of the app's requests: OkHttpUtils.post().url(path).params(json).build().execute(cb).
 */
public class OkHttpUtils
{
    public static PostFormBuilder post()
    {
        return new PostFormBuilder();
    }
}
