/*
 * Three strings, mobileSupplier, province and nationwide, with no logic or defaults.
 */
package com.quamerex.cwlib.data.model;

public class QueryTrafficStandardInfo {
    public String mobileSupplier;
    public String province;
    public String nationwide;
}
