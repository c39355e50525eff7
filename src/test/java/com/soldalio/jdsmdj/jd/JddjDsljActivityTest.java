/*
 * Covers the customer-pickup screen and its customer search. The pickup screen starts the search
 * for a result, and the chosen customer comes back as ID and QYMC extras that fill the customer
 * spinner. Province, city and county are picked from one shared grid that each field opens, and
 * after a successful upload the county field shows its placeholder again. Other tests check the
 * local form rules and the search's paging and keyword filter. They also check that a slow older
 * search answering late does not overwrite a newer one, and that a search failing after the screen
 * is left shows no dialog.
 */
package com.soldalio.jdsmdj.jd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;

import com.soldalio.jdsmdj.ServerTestBase;
import com.soldalio.jdsmdj.db.DaoXtParamConfig;
import com.soldalio.jdsmdj_zz.R;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JddjDsljActivityTest extends ServerTestBase {

    /** Taps the field above the region grid, then the grid's cell at that position. */
    private static void pickRegion(Activity activity, int field, int position) {
        // One gv_jwd grid serves all three levels; the field clicked decides which level it lists,
        // so that click must come before the cell click.
        activity.findViewById(field).performClick();
        GridView grid = activity.findViewById(R.id.gv_jwd);
        grid.performItemClick(null, position, position);
    }

    private static void upload(Activity activity) {
        activity.findViewById(R.id.jdsmdj_upload_Btn).performClick();
    }

    /** Waits until the search screen shows the line of counts that ends with that page. */
    private static void waitForPage(Activity search, String line) throws InterruptedException {
        // Matches the whole counts line exactly; for example, 13 rows at 10 per page read as 2
        // pages, page 1.
        waitUntil(() -> line.equals(text(search, R.id.tv_zsl)));
    }

    private static int rows(Activity search) {
        // Counts the adapter's rows, which are the rows of the page shown, not the total.
        return ((ListView) search.findViewById(R.id.listView)).getAdapter().getCount();
    }

    @Test
    public void customerPickupIsUploaded() throws Exception {
        // The result of login is not used, and the screen is built without a start intent.
        login("320102198803151232", "123456");
        JddjDsljActivity dslj = Robolectric.buildActivity(JddjDsljActivity.class).setup().get();

        dslj.findViewById(R.id.dsqy_sp).performClick();
        // The spinner starts the search for a result, so its intent comes from the for-result
        // queue, not from the plain started list.
        ShadowActivity.IntentForResult pick = shadowOf(dslj).getNextStartedActivityForResult();
        assertEquals(JddjXykhSearchActivity.class.getName(), pick.intent.getComponent().getClassName());
        JddjXykhSearchActivity search = Robolectric.buildActivity(JddjXykhSearchActivity.class, pick.intent).setup().get();
        // The search fills in asynchronously; waiting for the ten-row first page ensures that
        // position 2 exists.
        waitUntil(() -> rows(search) == 10);
        ((ListView) search.findViewById(R.id.listView)).performItemClick(null, 2, 2);
        assertTrue(search.isFinishing());
        // Robolectric does not route results between activities, so the search's result code and
        // intent are handed back to the pickup screen here.
        shadowOf(dslj).receiveResult(pick.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        // Position 2 on the first page must be this customer, whose ID appears below as dsqybm
        // C0103.
        assertEquals("金陵图书贸易有限公司", ((Spinner) dslj.findViewById(R.id.dsqy_sp)).getSelectedItem().toString());

        // Each position counts within its level's list: province 1, then city 0 of that province,
        // then county 1 of that city.
        pickRegion(dslj, R.id.jdsmdj_et_jwd_sheng, 1);
        pickRegion(dslj, R.id.jdsmdj_et_jwd_shi, 0);
        pickRegion(dslj, R.id.jdsmdj_et_jwd_xian, 1);
        assertEquals("浙江省", text(dslj, R.id.jdsmdj_et_jwd_sheng));
        assertEquals("杭州市", text(dslj, R.id.jdsmdj_et_jwd_shi));
        assertEquals("西湖区", text(dslj, R.id.jdsmdj_et_jwd_xian));
        // Picking the county hides the grid's container.
        assertEquals(View.GONE, dslj.findViewById(R.id.gv_jwd_lineer).getVisibility());

        type(dslj, R.id.jdsmdj_et_wpmc, "图书");
        type(dslj, R.id.jdsmdj_et_sl, "3");
        type(dslj, R.id.jdsmdj_et_sjrxm, "赵六");
        type(dslj, R.id.jdsmdj_et_sjrlxdh, "13812345678");
        type(dslj, R.id.jdsmdj_et_dh, "YT2001");
        takePhoto(dslj);
        assertEquals("上传成功", dialogAfterClick(dslj, R.id.jdsmdj_upload_Btn));
        assertEquals("", text(dslj, R.id.jdsmdj_et_dh));
        // After upload the waybill is empty and the county field shows its placeholder again.
        assertEquals("县(区)", text(dslj, R.id.jdsmdj_et_jwd_xian));

        assertEquals(1, server.uploads().size());
        JSONObject upload = server.uploads().get(0);
        assertEquals("1002", upload.getString("functioncode"));
        assertEquals("C0103", upload.getString("dsqybm"));
        // jwdbm carries the code of the county picked from the grid.
        assertEquals("330106", upload.getString("jwdbm"));
        assertEquals("3", upload.getString("jdwpsl"));
        assertEquals("图书", upload.getString("jdwpmc"));
        assertEquals("赵六", upload.getString("sjrxm"));
        assertEquals("13812345678", upload.getString("sjrlxdh"));
        assertEquals("YT2001", upload.getString("hydh"));
        assertEquals("3201000001", upload.getString("qybm"));
        // ljrgmsfhm is the logged-in account, not a value typed on this form.
        assertEquals("320102198803151232", upload.getString("ljrgmsfhm"));
        assertTrue(upload.getString("jdwpzp").length() > 0);
    }

    @Test
    public void formRulesRefuseBeforeSending() throws Exception {
        login("320113198511263450", "654321");
        JddjDsljActivity dslj = Robolectric.buildActivity(JddjDsljActivity.class).setup().get();
        // the customer as the search screen hands it back
        dslj.findViewById(R.id.dsqy_sp).performClick();
        Intent pick = shadowOf(dslj).getNextStartedActivityForResult().intent;
        // Built by hand with the same ID and QYMC extras the search returns, so no search request
        // is made.
        Intent chosen = new Intent().putExtra("ID", "C0202").putExtra("QYMC", "南京宏业钢材有限公司");
        shadowOf(dslj).receiveResult(pick, Activity.RESULT_OK, chosen);

        type(dslj, R.id.jdsmdj_et_dh, "YT2002");
        type(dslj, R.id.jdsmdj_et_wpmc, "钢材样品");
        // A quantity of -2 is reported while the phone 12345 is also invalid, so the quantity is
        // checked first.
        type(dslj, R.id.jdsmdj_et_sl, "-2");
        type(dslj, R.id.jdsmdj_et_sjrxm, "赵六");
        type(dslj, R.id.jdsmdj_et_sjrlxdh, "12345");
        upload(dslj);
        assertEquals("物品数量输入错误", ShadowToast.getTextOfLatestToast());
        // 1.5 passes the quantity check, which lets the phone error show.
        type(dslj, R.id.jdsmdj_et_sl, "1.5");
        upload(dslj);
        assertEquals("收件人联系电话不是有效格式", ShadowToast.getTextOfLatestToast());
        // A landline with area code and hyphen is accepted, as the later refusal is only about the
        // photo.
        type(dslj, R.id.jdsmdj_et_sjrlxdh, "0769-22223333");

        // The city field refuses with a toast until a province is chosen.
        dslj.findViewById(R.id.jdsmdj_et_jwd_shi).performClick();
        assertEquals("请先选择省", ShadowToast.getTextOfLatestToast());
        pickRegion(dslj, R.id.jdsmdj_et_jwd_sheng, 2);
        pickRegion(dslj, R.id.jdsmdj_et_jwd_shi, 1);
        assertEquals("东莞市", text(dslj, R.id.jdsmdj_et_jwd_shi));
        dslj.findViewById(R.id.jdsmdj_et_jwd_xian).performClick();
        GridView grid = dslj.findViewById(R.id.gv_jwd);
        // For this city the county grid holds 3 entries: the first repeats the city with code
        // 441900, and the second has an empty dm.
        assertEquals(3, grid.getCount());
        Map<?, ?> only = (Map<?, ?>) grid.getItemAtPosition(0);
        assertEquals("441900", only.get("dm"));
        assertEquals("东莞市", only.get("mc"));
        assertEquals("", ((Map<?, ?>) grid.getItemAtPosition(1)).get("dm"));
        grid.performItemClick(null, 0, 0);
        assertEquals("东莞市", text(dslj, R.id.jdsmdj_et_jwd_xian));

        // the county is accepted: what is still missing is the photo, and a gallery file that is
        // no picture does not give one
        assertEquals("所选文件不是可读取的图片", pickTextFromGallery(dslj));
        // All fields now pass, so only the missing photo stops the upload and no request is sent.
        upload(dslj);
        assertEquals("请拍摄物品照片", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.uploads().size());
    }

    @Test
    public void customerSearchPagesAndFilters() throws Exception {
        login("320102198803151232", "123456");
        JddjXykhSearchActivity search = Robolectric.buildActivity(JddjXykhSearchActivity.class).setup().get();
        // 13 customers at 10 per page give 2 pages, and the first page shows 10 rows.
        waitForPage(search, "每页显示10条   共13条2页    第1页");
        assertEquals(10, rows(search));

        search.findViewById(R.id.pageBtn_next).performClick();
        waitForPage(search, "每页显示10条   共13条2页    第2页");
        // The second page holds the remaining 3 rows.
        assertEquals(3, rows(search));
        search.findViewById(R.id.pageBtn_next).performClick();
        // Next on the last page toasts instead of loading a third page.
        assertEquals("已到最后一页", ShadowToast.getTextOfLatestToast());

        ((SearchView) search.findViewById(R.id.searchView)).setQuery("电子", false);
        // setQuery without submitting still reloads from page 1, and 3 customers match the
        // keyword.
        waitForPage(search, "每页显示10条   共3条1页    第1页");
        ListView list = search.findViewById(R.id.listView);
        assertEquals(3, rows(search));
        for (int i = 0; i < 3; i++) {
            // Every row on the filtered page must contain the keyword in QYMC.
            assertTrue(String.valueOf(((Map<?, ?>) list.getItemAtPosition(i)).get("QYMC")).contains("电子"));
        }
    }

    @Test
    public void olderSearchAnsweringLastDoesNotReplaceTheNewer() throws Exception {
        login("320102198803151232", "123456");
        JddjXykhSearchActivity search = Robolectric.buildActivity(JddjXykhSearchActivity.class).setup().get();
        // The first page must finish loading before the relay is set up, so the relay holds only
        // the keystroke's request.
        waitForPage(search, "每页显示10条   共13条2页    第1页");
        // the first keystroke's request goes through a relay that holds it until released
        CountDownLatch arrived = new CountDownLatch(1);
        // release lets the held request go, and answered signals that a forwarded reply longer
        // than the plain ok was sent back.
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch answered = new CountDownLatch(1);
        // Port 0 picks a free port; the cached pool lets the held request block one thread while
        // other requests are served.
        HttpServer relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        relay.setExecutor(Executors.newCachedThreadPool());
        relay.createContext("/", ex -> {
            byte[] answer = "ok".getBytes();
            // Only POST requests are held and forwarded; any other method gets the two-byte ok
            // straight away.
            if ("POST".equals(ex.getRequestMethod())) {
                arrived.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                // Forwards the held request to the real test server with the same path, content
                // type and body, so the late answer is a genuine search result.
                HttpURLConnection forward = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + ex.getRequestURI()).openConnection();
                forward.setDoOutput(true);
                forward.setRequestProperty("Content-Type", ex.getRequestHeaders().getFirst("Content-Type"));
                forward.getOutputStream().write(ex.getRequestBody().readAllBytes());
                answer = forward.getInputStream().readAllBytes();
            }
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
            // ok is 2 bytes, so only a forwarded reply counts as the held search being answered.
            if (answer.length > 2) {
                answered.countDown();
            }
        });
        relay.start();
        DaoXtParamConfig config = new DaoXtParamConfig(app);
        // The stored address must point at the relay before the keystroke, so that this search
        // goes through it.
        config.saveXtParamConfig("SYS_ADDRESS", "http://127.0.0.1:" + relay.getAddress().getPort() + "/app_shd");
        SearchView box = search.findViewById(R.id.searchView);
        box.setQuery("金陵", false);
        // Once the first request is held, the address is restored so that the newer query goes
        // straight to the server.
        assertTrue(arrived.await(10, TimeUnit.SECONDS));
        config.saveXtParamConfig("SYS_ADDRESS", server.address());
        box.setQuery("金陵图书", false);
        // The newer query's single match is on screen before the older request is answered.
        waitForPage(search, "每页显示10条   共1条1页    第1页");

        // The older, shorter-keyword request now completes after the newer one.
        release.countDown();
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        // Sleeps and idles the main looper 25 times at 20 ms each, about half a second, so late
        // result handling has run before the checks.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        relay.stop(0);
        // The screen must still show the newer query's one-row result.
        assertEquals("每页显示10条   共1条1页    第1页", text(search, R.id.tv_zsl));
        assertEquals("金陵图书贸易有限公司", ((Map<?, ?>) ((ListView) search.findViewById(R.id.listView)).getItemAtPosition(0)).get("QYMC"));
    }

    @Test
    public void failureAfterLeavingTheSearchShowsNoDialog() throws Exception {
        login("320102198803151232", "123456");
        JddjXykhSearchActivity search = Robolectric.buildActivity(JddjXykhSearchActivity.class).setup().get();
        waitForPage(search, "每页显示10条   共13条2页    第1页");
        // The latest dialog is kept so that a dialog created later would be a different instance.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // With the server stopped, the next search request fails.
        server.stop();
        ((SearchView) search.findViewById(R.id.searchView)).setQuery("电子", false);
        leaveWhileWaiting(search);
        // The same instance means the failure that came after leaving the screen created no
        // dialog.
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
    }
}
