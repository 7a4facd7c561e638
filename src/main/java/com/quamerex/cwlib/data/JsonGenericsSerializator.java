/*
 * Turns a response body into an instance of the given class with Gson, for
 * GenericsMyCallback.parseNetworkResponse.
 */
package com.quamerex.cwlib.data;

import com.google.gson.Gson;
import com.quamerex.cwlib.httputil.callback.IGenericsSerializator;

public class JsonGenericsSerializator implements IGenericsSerializator {

    private Gson mGson = new Gson();

    @Override
    public <T> T transform(String response, Class<T> classOfT) {
        return mGson.fromJson(response, classOfT);
    }
}
