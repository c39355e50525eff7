/*
 * Lays a half-transparent, full-size RelativeLayout and a centred 150-by-150 ProgressBar over a
 * FrameLayout the caller supplies, and shows them as soon as the constructor runs. close removes
 * both views. Nothing adds them back, so a new instance is needed to show the overlay again.
 */
package com.soldalio.jdsmdj.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.soldalio.jdsmdj_zz.R;

/**
 * 等待条
 * */
@SuppressLint("NewApi")
public class LoadingDialog {
	
	ProgressBar loadingProgressBar;
	FrameLayout rootFrameLayout;
	RelativeLayout rl;
	
	/**
	 * 显示
	 * */
	public LoadingDialog(Context context,FrameLayout frameLayout) {
		
		rootFrameLayout = frameLayout;
		
		//设置弹出框
		rl = new RelativeLayout(context);
		RelativeLayout.LayoutParams relLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		//伪透明
		rl.setAlpha((float) 0.5);
		// Added before the progress bar; FrameLayout draws later children on top, so the spinner
		// appears above the dimmed layer.
		rootFrameLayout.addView(rl, relLayoutParams);
		
		//等待图标
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(150,150);
		// Centring works because these are FrameLayout params and the bar is added directly to
		// that FrameLayout.
		layoutParams.gravity = Gravity.CENTER;
		loadingProgressBar = new ProgressBar(context);
		loadingProgressBar.setLayoutParams(layoutParams);
		loadingProgressBar.setVisibility(View.VISIBLE);
		loadingProgressBar.setIndeterminate(false);
		loadingProgressBar.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.dialog_loading));
		rootFrameLayout.addView(loadingProgressBar);
	}
	
	public void close(){
		rootFrameLayout.removeView(loadingProgressBar);
		rootFrameLayout.removeView(rl);
	}
}
