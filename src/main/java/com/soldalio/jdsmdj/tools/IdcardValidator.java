/*
 * Checks Chinese resident ID numbers. A 15-character number must be all digits with a real date
 * 19YYMMDD taken from characters 7 to 12. An 18-character number needs 17 digits plus a digit or
 * X, a real date in characters 7 to 14, and a last character that matches its check character.
 */
package com.soldalio.jdsmdj.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * 居民身份证号码校验：18 位（出生日期、ISO 7064 MOD 11-2 校验码）和 15 位（出生日期）
 */
public class IdcardValidator {

	private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
	private static final String CHECK_CODES = "10X98765432";

	public static boolean isValidatedAllIdcard(String idcard) {
		if (idcard == null) {
			return false;
		}
		if (idcard.length() == 15) {
			return idcard.matches("\\d{15}") && isDate("19" + idcard.substring(6, 12));
		}
		if (idcard.length() != 18 || !idcard.matches("\\d{17}[\\dXx]") || !isDate(idcard.substring(6, 14))) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			// Weighted digit sum; its remainder mod 11 indexes CHECK_CODES, so remainder 0 needs
			// '1' and remainder 2 needs 'X'. A lowercase x is accepted.
			sum += (idcard.charAt(i) - '0') * WEIGHTS[i];
		}
		return CHECK_CODES.charAt(sum % 11) == Character.toUpperCase(idcard.charAt(17));
	}

	private static boolean isDate(String yyyyMMdd) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		// Non-lenient parsing rejects dates like 19900230 instead of rolling them into March.
		sdf.setLenient(false);
		try {
			sdf.parse(yyyyMMdd);
			return true;
		} catch (ParseException e) {
			return false;
		}
	}
}
