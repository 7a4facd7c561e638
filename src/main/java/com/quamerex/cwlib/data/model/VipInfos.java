/*
 * Groups a member name with membership offers and privilege entries.
 */
package com.quamerex.cwlib.data.model;

public class VipInfos {
    public String memberName;
    public MemberInfos[] memberInfos;
    public MemberPrivilegesInfo[] memberPrivileges;
}
