/*
 * One payment entry: traffic package, creation time, status, mobile and paid amount, all as
 * strings.
 */
package com.quamerex.cwlib.data.model;

public class PaymentInfos {
    public String trafficPackage;
    public String createTime;
    public String payStatus;
    public String mobile;
    public String paidAmount;
}
