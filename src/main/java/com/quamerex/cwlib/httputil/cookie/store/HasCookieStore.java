/*
 * Exposes a CookieStore, so callers can reach the cookies an implementer holds.
 */
package com.quamerex.cwlib.httputil.cookie.store;

public interface HasCookieStore {

    public CookieStore getCookieStore();
}
