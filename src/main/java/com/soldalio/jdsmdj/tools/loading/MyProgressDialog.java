/*
 * Shows a dialog with no title, a message and an icon that runs the given animation resource only
 * while the dialog is showing.
 */
package com.soldalio.jdsmdj.tools.loading;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldalio.jdsmdj_zz.R;

/**
 * 等待对话框：动画图标加提示文字
 */
public class MyProgressDialog extends Dialog {

	private ImageView loadingIv;
	private Animation animation;

	public MyProgressDialog(Context context, String message, int animRes) {
		super(context);
		// Must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.htja_loading_progress_dialog);
		((TextView) findViewById(R.id.loadingTv)).setText(message);
		loadingIv = (ImageView) findViewById(R.id.loadingIv);
		animation = AnimationUtils.loadAnimation(context, animRes);
	}

	@Override
	public void show() {
		super.show();
		// Started after show, once the icon is in a visible window.
		loadingIv.startAnimation(animation);
	}

	@Override
	public void dismiss() {
		// Stopped before dismissing, so the animation does not keep running on a hidden view.
		loadingIv.clearAnimation();
		super.dismiss();
	}
}
