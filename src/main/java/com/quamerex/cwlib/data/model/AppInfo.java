/*
 * Plain holder for one app's ids, names, version, icon and level; strings start empty and ints
 * zero, so unset values are not null.
 */
package com.quamerex.cwlib.data.model;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class AppInfo implements Serializable {
    public String pid = "";
    public String pname = "";
    public String appName = "";
    public String versionName = "";
    public int versionCode = 0;
    public Drawable appIcon = null;
    public String level = "";
    public int id = 0;
}
