package com.quamerex.stub;

/** Part of StubServer (see there). */
public class ReportApi {
    public ReportApi(StubServer server) {
    }
}
