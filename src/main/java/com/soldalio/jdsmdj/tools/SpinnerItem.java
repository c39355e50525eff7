/*
 * Pairs a code with its label; toString gives the label, so anything showing toString shows text
 * while code stays available.
 */
package com.soldalio.jdsmdj.tools;

/**
 * 下拉框选项：code 为代码，text 为显示的文字
 */
public class SpinnerItem {

	public String code;
	public String text;

	public SpinnerItem(String code, String text) {
		this.code = code;
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
