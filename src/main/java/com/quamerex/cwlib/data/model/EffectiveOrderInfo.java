/*
 * Holds order ids and traffic figures, all as strings, so any arithmetic on them needs parsing
 * first; two telecom fields sit alongside.
 */
package com.quamerex.cwlib.data.model;

public class EffectiveOrderInfo {
    public String cwOrderId;
    public String lastBuyedTime;
    public String packageId;
    public String restOfThisMonth;
    public String thisMonthBuyed;
    public String todayUsedFlows;

    /**
     * The same three figures again under 4KB-suffixed names; nothing here converts between the two
     * sets.
     */
    public String thisMonthBuyed4KB;
    public String restOfThisMonth4KB;
    public String todayUsedFlows4KB;

    public String telecomAccessToken;
    public String telecomOrderId;
}
