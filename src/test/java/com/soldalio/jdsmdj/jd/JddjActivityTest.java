/*
 * Covers the pickup-registration screen opened from the main menu's first cell. The upload test
 * feeds a simulated GPS fix through the main looper and fills sender ID, name and waybill. It then
 * takes a photo and checks the success dialog, the cleared form and each field of the JSON the
 * test server recorded. That JSON includes a Base64 photo 1024 pixels wide. The gallery test shows
 * that a non-image file is refused while an 800 by 600 JPEG is shown 1024 wide. The last test
 * shows that the ID, waybill and photo checks each stop the upload with a toast, and that nothing
 * reaches the server.
 */
package com.soldalio.jdsmdj.jd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Base64;
import android.widget.GridView;
import android.widget.ImageView;

import com.soldalio.jdsmdj.MainActivity;
import com.soldalio.jdsmdj.ServerTestBase;
import com.soldalio.jdsmdj_zz.R;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JddjActivityTest extends ServerTestBase {

    /** Logs in as the clerk, opens the main menu and taps its first cell. */
    private JddjActivity openFromMenu(String account, String password) throws Exception {
        // The intent that login returns seeds the main menu, whose first grid cell starts this
        // screen.
        Activity menu = Robolectric.buildActivity(MainActivity.class, login(account, password)).setup().get();
        GridView cells = menu.findViewById(R.id.gv_words);
        cells.performItemClick(null, 0, 0);
        Intent started = shadowOf(menu).getNextStartedActivity();
        return Robolectric.buildActivity(JddjActivity.class, started).setup().get();
    }

    @Test
    public void pickupWithPhotoAndLocationIsUploaded() throws Exception {
        JddjActivity jddj = openFromMenu("320102198803151232", "123456");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.2741);
        fix.setLongitude(120.1551);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation delivers the fix to location listeners; idling the main looper runs
        // those callbacks before the form is filled, so the coordinates are present at upload
        // time.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        // This ID differs from the one refused in badInputIsRefused only in its last digit.
        type(jddj, R.id.jdsmdj_et_sfzh, "330106199003071236");
        type(jddj, R.id.jdsmdj_et_xm, "李四");
        // The waybill must be letters and digits only; SF1001 passes, while the same text with a
        // space is refused below.
        type(jddj, R.id.jdsmdj_et_dh, "SF1001");
        takePhoto(jddj);
        assertEquals("上传成功", dialogAfterClick(jddj, R.id.jdsmdj_upload_Btn));
        assertEquals("", text(jddj, R.id.jdsmdj_et_dh));
        assertEquals("", text(jddj, R.id.jdsmdj_et_sfzh));
        // After success the view still holds a BitmapDrawable but its bitmap is cleared, so the
        // cast succeeds and getBitmap returns null.
        assertNull(((BitmapDrawable) ((ImageView) jddj.findViewById(R.id.jdsmdj_wpzp_imageview)).getDrawable()).getBitmap());
        JSONObject upload = server.uploads().get(0);
        assertEquals("1001", upload.getString("functioncode"));
        // The form has no field for this value, yet the upload must still carry it.
        assertEquals("10", upload.getString("jjrzjlx"));
        assertEquals("330106199003071236", upload.getString("jjrzjhm"));
        assertEquals("李四", upload.getString("jjrxm"));
        // Not typed on the form: it matches the code in the current-user screen's QR text.
        assertEquals("3201000001", upload.getString("qybm"));
        // The coordinates go out as strings equal to the simulated fix, with latitude in ljdz_x
        // and longitude in ljdz_y.
        assertEquals("30.2741", upload.getString("ljdz_x"));
        assertEquals("120.1551", upload.getString("ljdz_y"));
        byte[] photo = Base64.decode(upload.getString("jdwpzp"), Base64.DEFAULT);
        Bitmap shrunk = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        // Whatever size takePhoto supplies, the uploaded photo must decode to an image 1024 pixels
        // wide.
        assertEquals(1024, shrunk.getWidth());
    }

    @Test
    public void galleryPickTakesPicturesOnly() throws Exception {
        JddjActivity jddj = openFromMenu("320102198803151232", "123456");
        ImageView photo = jddj.findViewById(R.id.jdsmdj_wpzp_imageview);
        // A non-image pick yields the refusal message, and the image view must stay without any
        // drawable.
        assertEquals("所选文件不是可读取的图片", pickTextFromGallery(jddj));
        assertNull(photo.getDrawable());

        // The JPEG is written to the app's cache directory so that the screen can read it back
        // through the pick.
        File picture = new File(app.getCacheDir(), "goods.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        pickFromGallery(jddj, picture);
        // An 800-pixel-wide picture is shown 1024 wide, so the screen scales to that width in both
        // directions, not only down.
        assertEquals(1024, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void badInputIsRefused() throws Exception {
        JddjActivity jddj = openFromMenu("320102198803151232", "123456");
        // The waybill is valid here, so this first refusal comes from the ID alone.
        type(jddj, R.id.jdsmdj_et_sfzh, "330106199003071235");
        type(jddj, R.id.jdsmdj_et_dh, "SF1001");
        jddj.findViewById(R.id.jdsmdj_upload_Btn).performClick();
        assertEquals("寄件人身份证号输入不正确！", ShadowToast.getTextOfLatestToast());

        type(jddj, R.id.jdsmdj_et_sfzh, "330106199003071236");
        type(jddj, R.id.jdsmdj_et_dh, "SF 1001");
        jddj.findViewById(R.id.jdsmdj_upload_Btn).performClick();
        assertEquals("货运单号填写不正确，只能为数字或字母组合!", ShadowToast.getTextOfLatestToast());

        type(jddj, R.id.jdsmdj_et_dh, "SF1001");
        takePhoto(jddj);
        // Clearing the photo after taking it must leave the form as if no photo had been taken.
        jddj.findViewById(R.id.jdsmdj_wppz_clear_Btn).performClick();
        jddj.findViewById(R.id.jdsmdj_upload_Btn).performClick();
        assertEquals("请拍摄物品照片", ShadowToast.getTextOfLatestToast());
        // None of the three refused attempts may reach the server.
        assertEquals(0, server.uploads().size());
    }
}
