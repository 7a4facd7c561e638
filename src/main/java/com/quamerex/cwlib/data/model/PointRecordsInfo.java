/*
 * One points change record: status, changeValue, detail and time strings.
 */
package com.quamerex.cwlib.data.model;

public class PointRecordsInfo {
    public String status;
    public String changeValue;
    public String detail;
    public String time;
}
