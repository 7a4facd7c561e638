/*
 * Holds a title and a content string, with no logic or defaults.
 */
package com.quamerex.cwlib.data.model;

public class HomeInfos {
    public String content;
    public String title;
}
