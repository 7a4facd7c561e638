/*
 * One goods item bought with points; exchangePoint is an int, and every other field is a string.
 */
package com.quamerex.cwlib.data.model;

public class PointGoodsInfos {
    public String name;
    public String specification;
    public String id;
    public int exchangePoint;
    public String goodsPrice;
    public String periodDate;
}
