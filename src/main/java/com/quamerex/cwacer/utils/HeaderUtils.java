package com.quamerex.cwacer.utils;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quamerex.cwacer.R;

/**
 * Fills the common title bar (layout/common_header): the title, and on request a left image and
 * a right text with their click actions. The left image stays hidden until setLeftImage.
 */
public class HeaderUtils {

	private View mLeftLayout;
	private ImageView mLeftImage;
	private TextView mLeftText;
	private TextView mRightText;

	public HeaderUtils(Activity activity, String title) {
		this(activity.getWindow().getDecorView(), title);
	}

	public HeaderUtils(View root, String title) {
		mLeftLayout = root.findViewById(R.id.header_left_layout);
		mLeftImage = (ImageView) root.findViewById(R.id.header_left_image);
		mLeftText = (TextView) root.findViewById(R.id.header_left_text);
		mRightText = (TextView) root.findViewById(R.id.header_right_text);
		((TextView) root.findViewById(R.id.header_title)).setText(title);
		mLeftImage.setVisibility(View.GONE);
	}

	/**
	 * Shows the image on the left; a click anywhere on the left part runs listener.
	 */
	public HeaderUtils setLeftImage(int resId, View.OnClickListener listener) {
		mLeftImage.setImageResource(resId);
		mLeftImage.setVisibility(View.VISIBLE);
		mLeftLayout.setOnClickListener(listener);
		return this;
	}

	public HeaderUtils setRightText(String text, View.OnClickListener listener) {
		mRightText.setText(text);
		mRightText.setVisibility(View.VISIBLE);
		mRightText.setOnClickListener(listener);
		return this;
	}

	public TextView getHeaderLeftText() {
		return mLeftText;
	}

	public TextView getHeaderRightText() {
		return mRightText;
	}
}
