package com.quamerex.cwacer.widget;

import android.app.Dialog;
import android.content.Context;

import com.quamerex.cwacer.R;

/**
 * Modal "loading" spinner shown while a request runs. The back key closes it, a touch outside
 * does not.
 */
public class WeiXinLoadingDialog extends Dialog {

	private WeiXinLoadingDialog(Context context) {
		super(context, R.style.WeiXinLoadingDialog);
		setContentView(R.layout.weixin_loading_dialog);
		setCanceledOnTouchOutside(false);
	}

	public static WeiXinLoadingDialog show(Context context) {
		WeiXinLoadingDialog dialog = new WeiXinLoadingDialog(context);
		dialog.show();
		return dialog;
	}
}
