/*
 * One payment record: status, price, purchase time and title, all as strings.
 */
package com.quamerex.cwlib.data.model;

public class PayRecordsInfo {
    public String status;
    public String price;
    public String purchaseTime;
    public String title;
}
