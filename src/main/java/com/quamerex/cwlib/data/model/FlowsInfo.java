/*
 * Describes one traffic package offer: an int size, and current and standard prices as doubles; it
 * is Serializable.
 */
package com.quamerex.cwlib.data.model;

import java.io.Serializable;

public class FlowsInfo implements Serializable {
    public String id;
    public String trafficName;
    public int trafficPackage;
    public double price;
    public double standardPrice;
}
