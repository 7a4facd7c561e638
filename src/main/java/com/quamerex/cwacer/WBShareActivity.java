/*
 * Uses the share library's WBShareCallBackActivity unchanged, as a class in this package.
 */
package com.quamerex.cwacer;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {
}
