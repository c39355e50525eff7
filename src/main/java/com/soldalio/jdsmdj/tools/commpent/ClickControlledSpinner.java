/*
 * Lets a listener take over taps. When one is set, performClick hands the tap to it and returns
 * true without calling Spinner's own performClick, so the dropdown does not open. With no listener
 * set the spinner behaves as usual.
 */
package com.soldalio.jdsmdj.tools.commpent;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * 点击时交给监听处理、不弹出下拉列表的 Spinner
 */
public class ClickControlledSpinner extends Spinner {

	public interface OnClickMyListener {
		void onClick();
	}

	/**
	 * Null until set; setting null restores the normal dropdown.
	 */
	private OnClickMyListener onClickMyListener;

	public ClickControlledSpinner(Context context) {
		super(context);
	}

	public ClickControlledSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnClickMyListener(OnClickMyListener listener) {
		this.onClickMyListener = listener;
	}

	@Override
	public boolean performClick() {
		if (onClickMyListener != null) {
			onClickMyListener.onClick();
			return true;
		}
		return super.performClick();
	}
}
