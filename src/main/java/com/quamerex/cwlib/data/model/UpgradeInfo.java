/*
 * Upgrade details: a message, a load URL, and the upgrade and forceUpgrade flags.
 */
package com.quamerex.cwlib.data.model;

public class UpgradeInfo {
    public String upgradeMessage;
    public String loadUrl;
    public boolean upgrade;
    public boolean forceUpgrade;
}
