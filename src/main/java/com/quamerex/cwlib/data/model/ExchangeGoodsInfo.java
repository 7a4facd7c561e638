/*
 * Describes a goods item with texts, id, date range and price as strings, and its cost in points
 * as an int.
 */
package com.quamerex.cwlib.data.model;

public class ExchangeGoodsInfo {
    public String descriptions;
    public String endDate;
    public String id;
    public String instructions;
    public String name;
    public int points;
    public String price;
    public String startDate;
}
