/*
 * Holds one coupon's name, id, status, remark and effectiveTime as strings, with the price as a
 * double.
 */
package com.quamerex.cwlib.data.model;

public class CouponsInfo {
    public String effectiveTime;
    public String name;
    public double price;
    public String status;
    public String remark;
    public String id;
}
