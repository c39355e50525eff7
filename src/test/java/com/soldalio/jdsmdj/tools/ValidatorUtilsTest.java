/*
 * Pins the input validators with accepted and refused samples. It is plain JUnit with no
 * Robolectric runner, since these methods are called without any Android object.
 */
package com.soldalio.jdsmdj.tools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ValidatorUtilsTest {

    @Test
    public void identityNumbers() {
        assertTrue(ValidatorUtils.isIdCardNo("11010519491231002X"));
        assertTrue(ValidatorUtils.isIdCardNo("11010519491231002x"));
        // Only the final character differs from the valid sample above, so this number fails on
        // its check character. A lower-case x is accepted like X.
        assertFalse("bad check character", ValidatorUtils.isIdCardNo("110105194912310021"));
        // The date part 19900230 has the right shape but no such day exists. The validator must
        // check real calendar dates, not just digit ranges.
        assertFalse("30 February", ValidatorUtils.isIdCardNo("110101199002301236"));
        assertFalse(ValidatorUtils.isIdCardNo("11010519491231002"));
        assertFalse(ValidatorUtils.isIdCardNo(null));
        // The old 15-digit form carries a six-digit date, here 491231, and has no check character.
        assertTrue("15-digit form", ValidatorUtils.isIdCardNo("110105491231002"));
        assertFalse("15-digit form, 30 February", ValidatorUtils.isIdCardNo("110105490230002"));
    }

    @Test
    public void mobileAndPhoneNumbers() {
        assertTrue(ValidatorUtils.isMobileNO("13812345678"));
        // A mobile number needs 11 digits and an accepted prefix. "128" is refused, and the next
        // sample fails on length alone.
        assertFalse(ValidatorUtils.isMobileNO("12812345678"));
        assertFalse(ValidatorUtils.isMobileNO("1381234567"));
        assertFalse(ValidatorUtils.isMobileNO(""));
        // isDhNO accepts a landline with a hyphenated area code as well as a mobile number. It
        // refuses short input and null.
        assertTrue(ValidatorUtils.isDhNO("0571-88886666"));
        assertTrue(ValidatorUtils.isDhNO("13812345678"));
        assertFalse(ValidatorUtils.isDhNO("12345"));
        assertFalse(ValidatorUtils.isDhNO(null));
    }

    @Test
    public void quantityAndWaybill() {
        assertTrue(ValidatorUtils.isZDouble("2"));
        assertTrue(ValidatorUtils.isZDouble("1.5"));
        assertFalse(ValidatorUtils.isZDouble("-1"));
        // Positive decimals only: a minus sign or a trailing point with no digits after it is
        // refused.
        assertFalse(ValidatorUtils.isZDouble("1."));
        assertTrue(ValidatorUtils.isNumberAndChar("SF1234567890"));
        // Letters and ASCII digits only: a space or Chinese characters make the waybill invalid.
        assertFalse(ValidatorUtils.isNumberAndChar("SF 123"));
        assertFalse(ValidatorUtils.isNumberAndChar("单号1"));
    }
}
