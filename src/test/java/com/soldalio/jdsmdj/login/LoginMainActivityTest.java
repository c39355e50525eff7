/*
 * Tests the login screen against the server. A good account opens the main menu showing the
 * clerk's name, company and role. A wrong password shows the server's reason in a dialog, and
 * empty fields are refused locally with toasts. It also covers an unreachable server, a refusal
 * that comes after the screen is left, and the remember box keeping both fields for the next login
 * screen.
 */
package com.soldalio.jdsmdj.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.soldalio.jdsmdj.MainActivity;
import com.soldalio.jdsmdj.ServerTestBase;
import com.soldalio.jdsmdj.tools.SharedPrefsUtil;
import com.soldalio.jdsmdj_zz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginMainActivityTest extends ServerTestBase {

    @Test
    public void goodAccountOpensTheMainMenu() throws Exception {
        // login returns the intent the login screen started. That intent is then used to build the
        // main menu.
        Intent main = login("320102198803151232", "123456");
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Activity menu = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals("当前用户：张明(青禾快递有限公司)", text(menu, R.id.tv_curuser));
        assertEquals("用户角色：快递揽件员", text(menu, R.id.tv_curuserrole));
        // the remember box was not ticked, so the password is not kept
        assertEquals("", SharedPrefsUtil.getValue(app, "PWD", ""));
    }

    @Test
    public void wrongPasswordShowsTheServersReason() throws Exception {
        LoginMainActivity login = loginScreen("320102198803151232", "000000");
        assertEquals("出错：用户名或密码错误", dialogAfterClick(login, R.id.login_btn));
        // A refused login leaves the screen open, so the user can correct the password and try
        // again.
        assertTrue(!login.isFinishing());
    }

    @Test
    public void refusalAfterLeavingShowsNoDialog() throws Exception {
        // Taken before the screen exists. assertSame below then proves no dialog of any kind was
        // shown after the click.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        LoginMainActivity login = loginScreen("320102198803151232", "000000");
        login.findViewById(R.id.login_btn).performClick();
        leaveWhileWaiting(login);
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void emptyFieldsAreRefused() {
        LoginMainActivity login = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
        // The account is checked before the password. With both empty, the account toast comes
        // first; with only the account filled, the password toast follows.
        login.findViewById(R.id.login_btn).performClick();
        assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
        type(login, R.id.login_account, "320102198803151232");
        login.findViewById(R.id.login_btn).performClick();
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableServerIsReported() throws Exception {
        // The server is stopped before the screen is built. The message expected is the app's own
        // network text, not a reason from the server.
        server.stop();
        LoginMainActivity login = loginScreen("320102198803151232", "123456");
        assertEquals("无法连接网络，请检查网络连接是否正常！", dialogAfterClick(login, R.id.login_btn));
    }

    @Test
    public void rememberedPasswordFillsTheNextLogin() throws Exception {
        LoginMainActivity login = loginScreen("320113198511263450", "654321");
        ((CheckBox) login.findViewById(R.id.login_sfjzmm)).setChecked(true);
        login.findViewById(R.id.login_btn).performClick();
        // Waiting until the screen finishes makes sure the login completed before a new login
        // screen reads what was saved.
        waitUntil(login::isFinishing);

        // A fresh instance fills both fields during setup from what the previous login saved.
        LoginMainActivity next = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
        assertEquals("320113198511263450", ((EditText) next.findViewById(R.id.login_account)).getText().toString());
        assertEquals("654321", ((EditText) next.findViewById(R.id.login_password)).getText().toString());
    }
}
