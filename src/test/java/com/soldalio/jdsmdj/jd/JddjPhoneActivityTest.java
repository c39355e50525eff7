/*
 * Drives the phone-registration flow end to end: log in, have a code sent to a mobile number,
 * check it, go on to the second screen, upload, then inspect what the server stored. Each step
 * whose result comes later than the click goes through waitUntil instead of being asserted right
 * after the click. The toast and dialog assertions depend on the order of clicks shown here.
 */
package com.soldalio.jdsmdj.jd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.soldalio.jdsmdj.ServerTestBase;
import com.soldalio.jdsmdj_zz.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JddjPhoneActivityTest extends ServerTestBase {

    @Test
    public void checkedPhoneNumberLeadsToTheUpload() throws Exception {
        login("320113198511263450", "654321");
        JddjPhoneActivity phone = Robolectric.buildActivity(JddjPhoneActivity.class).setup().get();
        // A five-digit number fails the phone-number check, so the only result expected is the
        // refusal toast.
        type(phone, R.id.jdsmdj_et_sjhm, "12345");
        phone.findViewById(R.id.jdsmdj_fsyzm_Btn).performClick();
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());

        type(phone, R.id.jdsmdj_et_sjhm, "13812345678");
        phone.findViewById(R.id.jdsmdj_fsyzm_Btn).performClick();
        waitUntil(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
        String code = server.lastCode("13812345678");

        // This picks a code that is sure to be wrong. If the sent code happens to be 000000, the
        // test types 111111; otherwise it types 000000. The check then always ends in the error
        // dialog.
        type(phone, R.id.jdsmdj_et_yzm, code.equals("000000") ? "111111" : "000000");
        assertEquals("验证码错误", dialogAfterClick(phone, R.id.jdsmdj_next_Btn));
        type(phone, R.id.jdsmdj_et_yzm, code);
        phone.findViewById(R.id.jdsmdj_next_Btn).performClick();
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity on the next
        // line can still take it.
        waitUntil(() -> shadowOf(phone).peekNextStartedActivity() != null);
        Intent next = shadowOf(phone).getNextStartedActivity();
        assertEquals(JddjPhoneSetp2Activity.class.getName(), next.getComponent().getClassName());

        // Step two is built from the intent that step one started. The assertion below shows that
        // the number reaches the read-only view through that intent.
        JddjPhoneSetp2Activity step2 = Robolectric.buildActivity(JddjPhoneSetp2Activity.class, next).setup().get();
        assertEquals("13812345678", ((TextView) step2.findViewById(R.id.jdsmdj_et_sjhm_view)).getText().toString());
        type(step2, R.id.jdsmdj_et_dh, "ZT2001");
        // The wait ends only when a different dialog object becomes the latest one. An earlier
        // dialog with the same title cannot end it by mistake.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        step2.findViewById(R.id.jdsmdj_upload_Btn).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        assertEquals("上传成功，是否继续添加信息？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // get(0) expects this upload to be the first one the server holds in this test. The fields
        // checked are the values the app put into the request.
        JSONObject upload = server.uploads().get(0);
        assertEquals("1001", upload.getString("functioncode"));
        assertEquals("51", upload.getString("jjrzjlx"));
        assertEquals("13812345678", upload.getString("jjrzjhm"));
        assertEquals("ZT2001", upload.getString("hydh"));
    }
}
