package com.soldalio.jdsmdj.tools;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @ClassName: ValidatorUtils
 * @Description: 验证工具类
 */
public class ValidatorUtils {
	/**
	 * @Title: isMobileNO
	 * @Description: 验证手机号码
	 * @param mobiles
	 * @return
	 */
	public static boolean isMobileNO(String mobiles) {
		String telRegex = "[1][34578]\\d{9}";// "[1]"代表第1位为数字1，"[34578]"代表第二位可以为3、4、5、7、8中的一个，"\\d{9}"代表后面是可以是0～9的数字，有9位。
		if (Tools.isEmpty(mobiles))
			return false;
		else
			return mobiles.matches(telRegex);
	}

	/**
	 * @Title: isDhNO
	 * @Description: 验证电话号码
	 * @param mobiles
	 * @return
	 */
	public static boolean isDhNO(String mobiles) {
		// 只能是电话或者是固话
		String telRegex = "(^((\\(\\d{2,3}\\))|(\\d{3}\\-))?(\\(0\\d{2,3}\\)|0\\d{2,3}-?)?[1-9]\\d{6,7}(\\-\\d{1,4})?$)|(^((\\(\\d{2,3}\\))|(\\d{3}\\-))?(13|14|15|17|18)\\d{9}$)";
		if (Tools.isEmpty(mobiles))
			return false;
		else
			return mobiles.matches(telRegex);
	}

	/**
	 * @Title: isZInt
	 * @Description: 验证正整数
	 * @param data
	 * @return
	 */
	public static boolean isZInt(Object data) {
		Pattern pattern = Pattern.compile("^[1-9]*[1-9][0-9]*$");
		Matcher matcher = pattern.matcher(String.valueOf(data));
		return matcher.matches();
	}

	/**
	 * @Title: isZDouble
	 * @Description: 验证正数
	 * @param data
	 * @return
	 */
	public static boolean isZDouble(Object data) {
		Pattern pattern = Pattern.compile("^[+]?\\d+(\\.\\d+)?$");
		Matcher matcher = pattern.matcher(String.valueOf(data));
		return matcher.matches();
	}

	/**
	 * @Title: isNumberAndChar
	 * @Description: 验证数字字符
	 * @param data
	 * @return
	 */
	public static boolean isNumberAndChar(Object data) {
		Pattern pattern = Pattern.compile("^[A-Za-z0-9_-]+$");
		Matcher matcher = pattern.matcher(String.valueOf(data));
		return matcher.matches();
	}

	/**
	 * @Title: isIdCardNo
	 * @Description: 验证身份证号码
	 * @param idCardNo
	 * @return
	 */
	public static boolean isIdCardNo(String idCardNo) {
		return IdcardValidator.isValidatedAllIdcard(idCardNo);
	}

}
