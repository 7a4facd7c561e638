/*
 * Groups privilege entries, VIP level values, flow offers and an instructions string.
 */
package com.quamerex.cwlib.data.model;

public class IndexInfos {

    public MemberPrivilegesInfo[] privileges;

    public String vipLevel;

    public String vipLevelName;

    public FlowsInfo[] flows;

    public String instructions;
}
