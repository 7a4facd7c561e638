/*
 * Holds pid, pname and id; the strings start empty and id starts at zero.
 */
package com.quamerex.cwlib.data.model;

public class InitInfo {
    public String pid = "";
    public String pname = "";
    public int id = 0;
}
