/*
 * Exercises the update check started from the settings list. With the installed versionCode forced
 * to 1, the offer dialog leads to a download behind a progress dialog. It then expects an install
 * intent whose file matches the served APK byte for byte. Without that change, the check ends in a
 * "latest version" toast and no dialog, and a stopped server gives a failure toast. openSettings
 * and tapUpdate reach their screens by item position, so reordering the menu grid or the settings
 * list breaks these tests.
 */
package com.soldalio.jdsmdj.updateApk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ListView;

import com.soldalio.jdsmdj.MainActivity;
import com.soldalio.jdsmdj.ServerTestBase;
import com.soldalio.jdsmdj.config.SysconfigMainActivity;
import com.soldalio.jdsmdj_zz.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateInfoServiceTest extends ServerTestBase {

    /** Logs in and opens settings from main menu cell 3. */
    private SysconfigMainActivity openSettings() throws Exception {
        Activity menu = Robolectric.buildActivity(MainActivity.class, login("320102198803151232", "123456")).setup().get();
        ((GridView) menu.findViewById(R.id.gv_words)).performItemClick(null, 3, 3);
        return Robolectric.buildActivity(SysconfigMainActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
    }

    private static void tapUpdate(SysconfigMainActivity settings) {
        ((ListView) settings.findViewById(R.id.sysconfig_main_listview)).performItemClick(null, 3, 3);
    }

    @Test
    public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        // External storage is reported as mounted before the download. The test later reads the
        // saved file back from the path in the install intent.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SysconfigMainActivity settings = openSettings();
        // Sets the installed versionCode in Robolectric's package manager to 1 so the offered
        // version counts as newer. The other test leaves it unchanged.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 1;

        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tapUpdate(settings);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 1.1", shadowOf(offer).getTitle().toString());
        assertEquals("1.修复已知问题；2.优化寄递登记界面；3.提高上传速度。", shadowOf(offer).getMessage().toString());

        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The install intent is started from the application, not an activity. That is why
        // FLAG_ACTIVITY_NEW_TASK is asserted below, since Android requires it when starting an
        // activity from a non-activity context.
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        // the download ran behind a progress dialog, gone once the file is there
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof ProgressDialog).findFirst().orElseThrow(AssertionError::new);
        assertEquals("正在下载", shadowOf(progress).getTitle().toString());
        assertFalse(progress.isShowing());

        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Uri apk = install.getData();
        assertEquals("file", apk.getScheme());
        // The path is relative to the working directory. It is the same file the server stub
        // serves as UPDATE_APK.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/update/jdsmdj_zz.apk")),
                Files.readAllBytes(new File(apk.getPath()).toPath()));
    }

    @Test
    public void sameVersionAndUnreachableServerAreToldByToast() throws Exception {
        SysconfigMainActivity settings = openSettings();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tapUpdate(settings);
        waitUntil(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        // The latest dialog is still the one from before, so no offer dialog was shown.
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());

        server.stop();
        tapUpdate(settings);
        // Only the prefix is checked, because the failure reason appended after it can vary.
        waitUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("检查更新失败："));
    }
}
