/*
 * Serializable membership offer whose price is a double, while standardPrice and discount stay
 * strings.
 */
package com.quamerex.cwlib.data.model;

import java.io.Serializable;

public class MemberInfos implements Serializable {
    public String name;
    public String standardPrice;
    public String discount;
    public double price;
    public String id;
    public String comment;
}
