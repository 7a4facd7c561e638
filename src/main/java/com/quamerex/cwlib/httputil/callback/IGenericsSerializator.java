/*
 * Converts a response string into an instance of the requested class.
 */
package com.quamerex.cwlib.httputil.callback;

public interface IGenericsSerializator {

    <T> T transform(String response, Class<T> classOfT);

}
