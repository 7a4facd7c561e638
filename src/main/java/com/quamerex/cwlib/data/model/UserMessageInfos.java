/*
 * One user message: title, content and createTime strings.
 */
package com.quamerex.cwlib.data.model;

public class UserMessageInfos {
    public String content;
    public String title;
    public String createTime;
}
