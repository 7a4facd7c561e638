/*
 * Shows the payment-failed page, where the two header buttons and the back key each start
 * HomeActivity.
 */
package com.quamerex.cwacer.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.quamerex.cwacer.R;
import com.quamerex.cwacer.utils.HeaderUtils;

/*
* 支付失败
* */
public class PayFailActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.pay_fail);
        initDisplay();
    }
    private void initDisplay() {
        new HeaderUtils(this, "支付失败")
                .setRightText("完成", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This handler starts HomeActivity but does not call finish on this page.
                        startActivity(new Intent(PayFailActivity.this, HomeActivity.class));
                    }
                })
                .setLeftImage(R.drawable.icon_return, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(PayFailActivity.this, HomeActivity.class));
                    }
                });
    }
    @Override
    public void onBackPressed() {
        // HomeActivity is started first, and then the default back handling finishes this page.
        startActivity(new Intent(PayFailActivity.this, HomeActivity.class));
        super.onBackPressed();
    }
}
