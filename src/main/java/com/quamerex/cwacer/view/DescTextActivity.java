/*
 * Shows one static text page chosen by the "desc_id" extra: product introduction, common
 * questions, about us, or the user registration agreement for 1, 2, 3 and 5. Each case creates a
 * header whose back icon finishes the activity, and fills tv_desc from a string resource. Any
 * other value, including 4, leaves the inflated layout without a header or text.
 */
package com.quamerex.cwacer.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.quamerex.cwacer.R;
import com.quamerex.cwacer.utils.HeaderUtils;

public class DescTextActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Requested before setContentView, which the platform requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.desc_text_activity);
		initDisplay();
	}

	/**
	 * 初始化基本视图
	 */
	private void initDisplay() {
		// Defaults to 1, so an intent without the extra shows the product introduction.
		int type = getIntent().getIntExtra("desc_id", 1);
		switch (type) {
		case 1:
			new HeaderUtils(this, "产品介绍").setLeftImage(
					R.drawable.icon_return, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					});
			((TextView) findViewById(R.id.tv_desc)).setText(getResources()
					.getString(R.string.product_desc));

			break;
		case 2:
			new HeaderUtils(this, "常见问题").setLeftImage(
					R.drawable.icon_return, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					});
			((TextView) findViewById(R.id.tv_desc)).setText(getResources()
					.getString(R.string.problem));
			break;
		case 3:
			new HeaderUtils(this, "关于我们").setLeftImage(
					R.drawable.icon_return, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					});
			((TextView) findViewById(R.id.tv_desc)).setText(getResources()
					.getString(R.string.about_us));
			break;
		case 5:
			new HeaderUtils(this, "用户注册服务协议").setLeftImage(
					R.drawable.icon_return, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					});
			((TextView) findViewById(R.id.tv_desc)).setText(getResources()
					.getString(R.string.agreement));
			break;
		default:
			break;
		}
	}
}
