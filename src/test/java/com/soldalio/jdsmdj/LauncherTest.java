/*
 * Checks under Robolectric that the launcher intent for this package resolves to
 * LoginMainActivity. It also checks that the login screen, once set up, has the listed input,
 * button and address views and shows "Ver:1.0" at the bottom.
 */
package com.soldalio.jdsmdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import com.soldalio.jdsmdj.login.LoginMainActivity;
import com.soldalio.jdsmdj_zz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherOpensTheLoginScreen() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first match; if no activity answers the launcher intent, get(0) throws and the
        // test fails.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        assertEquals(LoginMainActivity.class.getName(), info.activityInfo.name);

        // setup drives the activity through create, start and resume, so views filled in at any of
        // those steps are present.
        Activity login = Robolectric.buildActivity(LoginMainActivity.class, launch).setup().get();
        for (int id : new int[]{R.id.login_account, R.id.login_password, R.id.login_sfjzmm, R.id.login_btn, R.id.jdsmdj_uploadAddress}) {
            assertNotNull(login.findViewById(id));
        }
        assertEquals("Ver:1.0", ((TextView) login.findViewById(R.id.version_bottom)).getText().toString());
    }
}
