/*
 * Drives the change-password screen against the test server. open() logs in and walks main menu,
 * settings and the password screen, building each one from the intent the previous screen
 * recorded. It then checks that the account field is prefilled. One test changes the password,
 * proves the new one logs in and shows that the old one is now rejected. The other shows that a
 * mismatched confirmation and a wrong old password both leave the screen open and the stored
 * password unchanged.
 */
package com.soldalio.jdsmdj.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.soldalio.jdsmdj.MainActivity;
import com.soldalio.jdsmdj.ServerTestBase;
import com.soldalio.jdsmdj.login.LoginMainActivity;
import com.soldalio.jdsmdj_zz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChangePwdActivityTest extends ServerTestBase {

    /**
     * One account feeds both the login and the prefilled-account check, so the two stay in step.
     */
    private static final String ACCOUNT = "320102198803151232";

    /** Logs in, then main menu cell 3 settings, item 2 change password. */
    private ChangePwdActivity open() throws Exception {
        // Robolectric does not launch started activities on its own, so each screen is built from
        // the intent that shadowOf(...).getNextStartedActivity() hands back.
        Activity menu = Robolectric.buildActivity(MainActivity.class, login(ACCOUNT, "123456")).setup().get();
        ((GridView) menu.findViewById(R.id.gv_words)).performItemClick(null, 3, 3);
        SysconfigMainActivity settings = Robolectric.buildActivity(SysconfigMainActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        ((ListView) settings.findViewById(R.id.sysconfig_main_listview)).performItemClick(null, 2, 2);
        Intent started = shadowOf(settings).getNextStartedActivity();
        ChangePwdActivity pwd = Robolectric.buildActivity(ChangePwdActivity.class, started).setup().get();
        // Proves the password screen received the logged-in account; a failure here points at the
        // navigation path, not at the password logic.
        assertEquals(ACCOUNT, ((TextView) pwd.findViewById(R.id.xtuser_et_account)).getText().toString());
        return pwd;
    }

    private static void fill(Activity pwd, String old, String fresh, String again) {
        type(pwd, R.id.changepwd_et_oldpwd, old);
        type(pwd, R.id.changepwd_et_newpwd, fresh);
        type(pwd, R.id.changepwd_et_renewpwd, again);
    }

    @Test
    public void newPasswordReplacesTheOldOne() throws Exception {
        ChangePwdActivity pwd = open();
        fill(pwd, "123456", "abc789", "abc789");
        pwd.findViewById(R.id.changePwdBtn).performClick();
        // The screen finishes only after the change is answered, so waiting on isFinishing keeps
        // the next login from racing the change.
        waitUntil(pwd::isFinishing);

        assertEquals(MainActivity.class.getName(), login(ACCOUNT, "abc789").getComponent().getClassName());
        LoginMainActivity again = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
        type(again, R.id.login_account, ACCOUNT);
        type(again, R.id.login_password, "123456");
        // The old password must now fail with the login error dialog, which proves it was replaced
        // rather than kept alongside the new one.
        assertEquals("出错：用户名或密码错误", dialogAfterClick(again, R.id.login_btn));
    }

    @Test
    public void mismatchAndWrongOldPasswordAreRefused() throws Exception {
        ChangePwdActivity pwd = open();
        fill(pwd, "123456", "abc789", "abc780");
        pwd.findViewById(R.id.changePwdBtn).performClick();
        // The mismatch is reported as a toast, while the wrong old password below comes back as a
        // dialog.
        assertEquals("两次密码输入密码不一致", ShadowToast.getTextOfLatestToast());

        // fill overwrites all three fields, so the confirmation now matches and only the old
        // password is wrong.
        fill(pwd, "000000", "abc789", "abc789");
        assertEquals("原密码错误", dialogAfterClick(pwd, R.id.changePwdBtn));
        assertFalse(pwd.isFinishing());
        // the password is unchanged: the old one still logs in
        assertEquals(MainActivity.class.getName(), login(ACCOUNT, "123456").getComponent().getClassName());
    }
}
