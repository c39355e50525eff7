/*
 * Tests the server-address screen opened from the login screen's address icon. The field must
 * start out showing server.address(). Saving a new address must toast, close the screen and change
 * what GetServerUrl.getSystemUrl returns. An empty address must be refused with a toast, keep the
 * screen open and leave the stored address unchanged.
 */
package com.soldalio.jdsmdj.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.soldalio.jdsmdj.ServerTestBase;
import com.soldalio.jdsmdj.login.LoginMainActivity;
import com.soldalio.jdsmdj.updateApk.GetServerUrl;
import com.soldalio.jdsmdj_zz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SysAddressConfigActivityTest extends ServerTestBase {

    /** Opens the address screen from the login screen's address icon. */
    private SysAddressConfigActivity openFromLogin() {
        LoginMainActivity login = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
        login.findViewById(R.id.jdsmdj_uploadAddress).performClick();
        Intent started = shadowOf(login).getNextStartedActivity();
        // Checks that the icon targets this screen before building it, so a wrong intent fails
        // here with a class mismatch.
        assertEquals(SysAddressConfigActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(SysAddressConfigActivity.class, started).setup().get();
    }

    @Test
    public void newAddressIsSavedAndTheScreenCloses() {
        SysAddressConfigActivity config = openFromLogin();
        EditText address = config.findViewById(R.id.jdsmdj_et_upload_address);
        // The field is prefilled from the stored setting, which must equal server.address() before
        // any change.
        assertEquals(server.address(), address.getText().toString());

        type(config, R.id.jdsmdj_et_upload_address, "http://10.1.2.3:8080/app_shd");
        config.findViewById(R.id.jdsmdj_save_Btn).performClick();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertTrue(config.isFinishing());
        // The value is read back through GetServerUrl rather than from the field, proving that it
        // reached the stored settings.
        assertEquals("http://10.1.2.3:8080/app_shd", GetServerUrl.getSystemUrl(app));
    }

    @Test
    public void emptyAddressIsRefused() {
        SysAddressConfigActivity config = openFromLogin();
        type(config, R.id.jdsmdj_et_upload_address, "");
        config.findViewById(R.id.jdsmdj_save_Btn).performClick();
        assertEquals("请填写地址", ShadowToast.getTextOfLatestToast());
        assertFalse(config.isFinishing());
        // A refused save must not write anything, so the stored value still equals the test
        // server's address.
        assertEquals(server.address(), GetServerUrl.getSystemUrl(app));
    }
}
