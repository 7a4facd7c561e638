/*
 * One privilege entry: a title, a detail text and an icon URL.
 */
package com.quamerex.cwlib.data.model;

public class MemberPrivilegesInfo {
    public String detail;
    public String iconUrl;
    public String title;
}
