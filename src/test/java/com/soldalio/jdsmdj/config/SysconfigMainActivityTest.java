/*
 * Checks that the settings list reached from main menu cell 3 routes positions 0, 1 and 2 to the
 * address, current-user and change-password screens. One settings activity serves all three
 * clicks, and each click's started intent is read straight after it, so the array order must match
 * the list order.
 */
package com.soldalio.jdsmdj.config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.soldalio.jdsmdj.MainActivity;
import com.soldalio.jdsmdj.ServerTestBase;
import com.soldalio.jdsmdj_zz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SysconfigMainActivityTest extends ServerTestBase {

    @Test
    public void itemsOpenAddressCurrentUserAndPasswordScreens() throws Exception {
        Activity menu = Robolectric.buildActivity(MainActivity.class, login("320102198803151232", "123456")).setup().get();
        ((GridView) menu.findViewById(R.id.gv_words)).performItemClick(null, 3, 3);
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(SysconfigMainActivity.class.getName(), started.getComponent().getClassName());
        SysconfigMainActivity settings = Robolectric.buildActivity(SysconfigMainActivity.class, started).setup().get();

        ListView items = settings.findViewById(R.id.sysconfig_main_listview);
        // The index in this array is the list position clicked, so reordering the settings list
        // means reordering this array.
        Class<?>[] screens = {SysAddressConfigActivity.class, CurUserActivity.class, ChangePwdActivity.class};
        for (int position = 0; position < screens.length; position++) {
            items.performItemClick(null, position, position);
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // intent its own click started.
            Intent opened = shadowOf(settings).getNextStartedActivity();
            assertEquals(screens[position].getName(), opened.getComponent().getClassName());
        }
    }
}
