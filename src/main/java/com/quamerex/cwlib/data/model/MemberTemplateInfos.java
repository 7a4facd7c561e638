/*
 * Serializable template whose id, name, days and price are all kept as strings.
 */
package com.quamerex.cwlib.data.model;

import java.io.Serializable;

public class MemberTemplateInfos implements Serializable {
    public String id;
    public String name;
    public String days;
    public String price;
}
