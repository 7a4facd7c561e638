/*
 * Pairs a level with a pname value; neither field has a default, so both start null.
 */
package com.quamerex.cwlib.data.model;

public class AppMatchResult {
    public String level;
    public String pname;
}
