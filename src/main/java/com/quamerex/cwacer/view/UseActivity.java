/*
 * Shows the static tutorial layout under a header titled 使用教程, whose return icon closes the
 * screen.
 */
package com.quamerex.cwacer.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.quamerex.cwacer.R;
import com.quamerex.cwacer.utils.HeaderUtils;

/**
 * 使用教程
 *
 */
public class UseActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.use_activity);
        initDisplay();
    }

    /**
     * The tutorial content comes entirely from use_activity; only the header needs code.
     */
    private void initDisplay() {
        new HeaderUtils(this, "使用教程").setLeftImage(R.drawable.icon_return, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }
}
