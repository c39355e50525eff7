/*
 * Tests the main menu against the stub server from ServerTestBase. Each test first logs in through
 * the real login screen and builds MainActivity from the Intent that screen starts. The tests
 * check that menu cells open their screens or toast "暂未启用", that the statistics grid shows two
 * uploads after two successful uploads from JddjActivity, and that a second back press finishes
 * the menu.
 */
package com.soldalio.jdsmdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.GridView;

import com.soldalio.jdsmdj.config.CurUserActivity;
import com.soldalio.jdsmdj.jd.JddjActivity;
import com.soldalio.jdsmdj.jd.JddjPhoneActivity;
import com.soldalio.jdsmdj_zz.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ServerTestBase {

    private static Intent tapCell(Activity menu, int position) {
        ((GridView) menu.findViewById(R.id.gv_words)).performItemClick(null, position, position);
        // Returns and consumes the next started Intent, or null when the tap started nothing.
        return shadowOf(menu).getNextStartedActivity();
    }

    private static String statistic(Activity menu, int position) {
        // The statistics adapter items are maps; the "numberItem" value is read as text, and
        // becomes "null" when missing.
        return String.valueOf(((Map) ((GridView) menu.findViewById(R.id.gv_sjtj)).getAdapter().getItem(position)).get("numberItem"));
    }

    @Test
    public void cellsOpenTheirScreens() throws Exception {
        Activity menu = Robolectric.buildActivity(MainActivity.class, login("320113198511263450", "654321")).setup().get();
        assertEquals(JddjActivity.class.getName(), tapCell(menu, 0).getComponent().getClassName());
        assertEquals(JddjPhoneActivity.class.getName(), tapCell(menu, 1).getComponent().getClassName());
        assertNull(tapCell(menu, 2));
        assertEquals("暂未启用", ShadowToast.getTextOfLatestToast());
        assertEquals(CurUserActivity.class.getName(), tapCell(menu, 5).getComponent().getClassName());
    }

    @Test
    public void statisticsCountTheClerksUploadsWhenTapped() throws Exception {
        Activity menu = Robolectric.buildActivity(MainActivity.class, login("320113198511263450", "654321")).setup().get();
        // Waits for the first statistics request to answer; this fresh server starts at 0.
        waitUntil(() -> "0".equals(statistic(menu, 2)));

        // Built from the Intent that tapping cell 0 started, as a real tap would open it.
        JddjActivity jddj = Robolectric.buildActivity(JddjActivity.class, tapCell(menu, 0)).setup().get();
        for (String waybill : new String[]{"YT0001", "YT0002"}) {
            type(jddj, R.id.jdsmdj_et_sfzh, "330106199003071236");
            type(jddj, R.id.jdsmdj_et_dh, waybill);
            assertEquals("上传成功", dialogAfterClick(jddj, R.id.jdsmdj_upload_Btn));
        }

        ((GridView) menu.findViewById(R.id.gv_sjtj)).performItemClick(null, 0, 0);
        waitUntil(() -> "2".equals(statistic(menu, 2)));
        assertEquals("2", statistic(menu, 0));
        assertEquals("0", statistic(menu, 1));
    }

    @Test
    public void backTwiceLeaves() throws Exception {
        Activity menu = Robolectric.buildActivity(MainActivity.class, login("320113198511263450", "654321")).setup().get();
        // Waits 2.1 seconds after login before the first press, which must only toast. The second
        // press follows at once and must finish the menu.
        Thread.sleep(2100);
        menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(menu.isFinishing());
        menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(menu.isFinishing());
    }
}
