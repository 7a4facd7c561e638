/*
 * Holds one contact's numeric id, desplayName, phone number and sort key, with no logic.
 */
package com.quamerex.cwlib.data.model;

public class ContactInfo {
    public int contactId;
    public String desplayName;
    public String phoneNum;
    public String sortKey;
}
