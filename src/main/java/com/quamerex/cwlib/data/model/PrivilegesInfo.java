/*
 * Holds privilege entries together with the currentVip value and the member name.
 */
package com.quamerex.cwlib.data.model;

public class PrivilegesInfo {
    public MemberPrivilegesInfo[] memberPrivileges;
    public String currentVip;
    public String memberName;
}
