package com.soldalio.jdsmdj;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.soldalio.jdsmdj.db.DaoXtParamConfig;
import com.soldalio.jdsmdj.login.LoginMainActivity;
import com.soldalio.jdsmdj_zz.R;

import java.util.function.BooleanSupplier;

import expservice.ExpServiceStub;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Logs in on the login screen as a clerk does; answers the intent of the main menu it opens. */
    protected Intent login(String account, String password) throws InterruptedException {
        LoginMainActivity login = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
        type(login, R.id.login_account, account);
        type(login, R.id.login_password, password);
        login.findViewById(R.id.login_btn).performClick();
        waitUntil(() -> login.isFinishing());
        Intent main = shadowOf(login).getNextStartedActivity();
        assertNotNull(main);
        return main;
    }
}
