/*
 * One point exchange entry: creation time, amount, remark and phoneMobile strings.
 */
package com.quamerex.cwlib.data.model;

public class PointExchangeInfos {
    public String createTime;
    public String amount;
    public String remark;
    public String phoneMobile;
}
