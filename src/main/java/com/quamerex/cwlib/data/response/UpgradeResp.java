/*
 * Upgrade check reply whose body is an UpgradeInfo directly.
 */
package com.quamerex.cwlib.data.response;

import com.quamerex.cwlib.data.model.UpgradeInfo;

public class UpgradeResp extends BaseResp {

    public UpgradeInfo body;

}
