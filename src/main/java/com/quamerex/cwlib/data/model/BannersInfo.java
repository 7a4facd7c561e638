/*
 * Holds one banner's image URL, link type and link target as strings, all null until set.
 */
package com.quamerex.cwlib.data.model;

public class BannersInfo {
    public String imgUrl;
    public String linkType;
    public String link;
}
