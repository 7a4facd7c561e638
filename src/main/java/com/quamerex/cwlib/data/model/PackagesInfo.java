/*
 * Holds a package's id and packageName strings.
 */
package com.quamerex.cwlib.data.model;

public class PackagesInfo {
    public String id;
    public String packageName;
}
