/*
 * Storage contract for OkHttp cookies keyed by HttpUrl, supporting add, lookup, listing, single
 * removal and clearing.
 */
package com.quamerex.cwlib.httputil.cookie.store;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public interface CookieStore {

    void add(HttpUrl uri, List<Cookie> cookie);

    List<Cookie> get(HttpUrl uri);

    List<Cookie> getCookies();

    boolean remove(HttpUrl uri, Cookie cookie);

    boolean removeAll();

}
