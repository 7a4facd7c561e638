/*
 * Pairs a coupon count with an array of IndexInfos entries.
 */
package com.quamerex.cwlib.data.model;

public class NoEffectiveOrderInfo {
    public int couponSize;
    public IndexInfos[] indexInfos;
}
