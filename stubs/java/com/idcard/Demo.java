/*
 * Stand-in for the identity-card OCR engine, a licensed outside SDK that is not served
 * anywhere and so cannot be built against here. It keeps only what the app calls:
 * initengine, uinitengine and the one recognition call made by RectPhoto.
 *
 * Its licence check always refuses: initengine answers 100 (licence expired), whatever
 * the device, date or settings, and there is no key, setting or flag that changes that.
 * So the app shows "引擎过期！" and never reaches recognition; recognize gives no result.
 * The project README names this stand-in.
 */
package com.idcard;

import android.content.Context;

import java.io.Serializable;

public class Demo implements Serializable {

	/*
	 * 初始化引擎并检查授权：1 = 可用，100 = 授权过期。
	 * 替身的授权检查永远不通过，固定返回 100。
	 */
	public int initengine(Context context) {
		return 100;
	}

	/*
	 * 释放引擎：1 = 成功。
	 */
	public int uinitengine() {
		return 1;
	}

	/*
	 * 识别身份证正面照片（JPEG）。
	 * 有结果时返回 {姓名, 公民身份号码, 民族, 住址}，无结果返回 null。
	 * 未授权的引擎不识别，替身总是返回 null。
	 */
	public String[] recognize(byte[] jpeg) {
		return null;
	}
}
