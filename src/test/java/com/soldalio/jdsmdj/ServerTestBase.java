package com.soldalio.jdsmdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.soldalio.jdsmdj.db.DaoXtParamConfig;
import com.soldalio.jdsmdj.login.LoginMainActivity;
import com.soldalio.jdsmdj_zz.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import expservice.ExpServiceStub;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the web service replacement on a free port and points the app's address setting at it.
 */
public abstract class ServerTestBase {

    protected ExpServiceStub server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = ExpServiceStub.start(0);
        app = RuntimeEnvironment.getApplication();
        new DaoXtParamConfig(app).saveXtParamConfig("SYS_ADDRESS", server.address());
        // the same version as the server offers, so the silent update check at login shows nothing
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the worker threads' answer has arrived. */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Taps the view and waits for the dialog that answers; gives the dialog's message. */
    public static String dialogAfterClick(Activity activity, int id) throws InterruptedException {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        activity.findViewById(id).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        CharSequence message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
        return message == null ? null : message.toString();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Takes the goods photo as a clerk does: the photo button, "拍照", and the camera app writing a
     * JPEG to the file that the screen asked for.
     */
    public static void takePhoto(Activity activity) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
            // earlier starts are not the camera's
        }
        activity.findViewById(R.id.jdsmdj_wppz_Btn).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choice).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap picture = Bitmap.createBitmap(2048, 1536, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(200, 120, 40));
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    /** Picks that file through the photo button's "从相册选择", as the gallery app hands it back. */
    public static void pickFromGallery(Activity activity, File file) {
        // as on a device, bytes that are no image decode to no bitmap
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        activity.findViewById(R.id.jdsmdj_wppz_Btn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Picks a text file through the gallery; gives the message of the dialog that answers. */
    protected String pickTextFromGallery(Activity activity) throws IOException {
        File note = new File(app.getCacheDir(), "note.txt");
        Files.write(note.toPath(), "送货单".getBytes("UTF-8"));
        pickFromGallery(activity, note);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The user leaves the screen while its request runs; waits until the answer closes the progress dialog. */
    public static void leaveWhileWaiting(Activity activity) throws InterruptedException {
        Dialog progress = ShadowDialog.getLatestDialog();
        activity.finish();
        waitUntil(() -> !progress.isShowing());
    }

    /**
     * The device's media provider, which Android asks to scan the camera's output file: it answers
     * the file's own Uri, so the camera app writes to that file.
     */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The login screen with the account and password typed in. */
    public static LoginMainActivity loginScreen(String account, String password) {
        LoginMainActivity login = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
        type(login, R.id.login_account, account);
        type(login, R.id.login_password, password);
        return login;
    }

    /** Logs in on the login screen as a clerk does; answers the intent of the main menu it opens. */
    protected Intent login(String account, String password) throws InterruptedException {
        LoginMainActivity login = loginScreen(account, password);
        login.findViewById(R.id.login_btn).performClick();
        waitUntil(() -> login.isFinishing());
        Intent main = shadowOf(login).getNextStartedActivity();
        assertNotNull(main);
        return main;
    }
}
