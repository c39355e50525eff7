/*
 * Checks the current-user screen reached through main menu cell 3 and settings item 1. Its fields
 * must show the logged-in account, name and unit, and its QR image must decode to the expected
 * text. The second test shows that the switch-user button starts the login screen and finishes the
 * user, settings and menu screens together. open() keeps the menu and settings activities in
 * fields so that this test can check them afterwards.
 */
package com.soldalio.jdsmdj.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.soldalio.jdsmdj.MainActivity;
import com.soldalio.jdsmdj.ServerTestBase;
import com.soldalio.jdsmdj.login.LoginMainActivity;
import com.soldalio.jdsmdj_zz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CurUserActivityTest extends ServerTestBase {

    /**
     * Set by open() and read after the switch-user click to prove that these earlier screens were
     * finished too.
     */
    private Activity menu;
    private SysconfigMainActivity settings;

    /** Main menu, cell 3 settings, item 1 current user. */
    private CurUserActivity open() throws Exception {
        menu = Robolectric.buildActivity(MainActivity.class, login("320102198803151232", "123456")).setup().get();
        ((GridView) menu.findViewById(R.id.gv_words)).performItemClick(null, 3, 3);
        settings = Robolectric.buildActivity(SysconfigMainActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        ((ListView) settings.findViewById(R.id.sysconfig_main_listview)).performItemClick(null, 1, 1);
        Intent started = shadowOf(settings).getNextStartedActivity();
        return Robolectric.buildActivity(CurUserActivity.class, started).setup().get();
    }

    @Test
    public void showsTheClerkAndTheCompanyQrCode() throws Exception {
        CurUserActivity user = open();
        assertEquals("320102198803151232", text(user, R.id.xtuser_et_account));
        assertEquals("张明", text(user, R.id.xtuser_et_xm));
        assertEquals("青禾快递有限公司", text(user, R.id.xtuser_et_ssdw));

        // The drawable must be a BitmapDrawable; any other drawable type fails this cast before
        // the QR is read.
        Bitmap qr = ((BitmapDrawable) ((ImageView) user.findViewById(R.id.qyewm_imageview)).getDrawable()).getBitmap();
        int w = qr.getWidth();
        int h = qr.getHeight();
        // getPixels fills a row-major ARGB array with stride w, the layout RGBLuminanceSource
        // reads; for example, a 300 by 300 image gives 90000 entries.
        int[] pixels = new int[w * h];
        qr.getPixels(pixels, 0, w, 0, 0, w, h);
        // HybridBinarizer reduces luminance to black and white modules; QRCodeReader.decode throws
        // when no code is found, which fails the test.
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
        // The decoded code matches the qybm value the upload tests expect.
        assertEquals("QYBM:3201000001", new QRCodeReader().decode(image).getText());
    }

    @Test
    public void switchUserGoesBackToLoginClosingMenuAndSettings() throws Exception {
        CurUserActivity user = open();
        user.findViewById(R.id.changeUserBtn).performClick();
        Intent started = shadowOf(user).getNextStartedActivity();
        assertEquals(LoginMainActivity.class.getName(), started.getComponent().getClassName());
        // All three screens must be finishing, not only the one whose button was pressed.
        assertTrue(user.isFinishing());
        assertTrue(settings.isFinishing());
        assertTrue(menu.isFinishing());
    }
}
