package com.quamerex.stub;

/** Part of StubServer (see there). */
public class AppApi {
    public AppApi(StubServer server) {
    }
}
