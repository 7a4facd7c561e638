/*
 * Update details: an int display value, message and remark, local and remote URLs, version strings
 * and phone_type.
 */
package com.quamerex.cwlib.data.model;

public class UpdateInfo {
    public int display;
    public String message;
    public String remark;
    public String url_local;
    public String url_remote;
    public String version;
    public String version_code;
    public String phone_type;
}
