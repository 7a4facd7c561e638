package com.quamerex.stub;

/** Part of StubServer (see there). */
public class FlowconApi {
    public FlowconApi(StubServer server) {
    }
}
