/*
 * Shows a no-title popup over the welfare layout that closes on a tap on its background or back
 * icon, while its button opens MemberPrivilegeActivity and closes the popup.
 */
package com.quamerex.cwacer.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.quamerex.cwacer.R;

public class ShowDialogActivity extends Activity{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_welfare_activity);
        initDisplay();
    }

    private void initDisplay(){
        findViewById(R.id.rl_welfar_bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.iv_welfar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Setting even a null listener makes this view clickable, so taps on it are consumed here
        // instead of reaching a clickable parent.
        findViewById(R.id.rl_welfar_bg2).setOnClickListener(null);
        findViewById(R.id.btn_sub).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing after the start means going back from the privilege screen skips this
                // popup.
                startActivity(new Intent(ShowDialogActivity.this,MemberPrivilegeActivity.class));
                finish();
            }
        });
    }
}
