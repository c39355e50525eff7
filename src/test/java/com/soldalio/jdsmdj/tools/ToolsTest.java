/*
 * Checks form posting, the server-address settings and the loading overlay without the app's
 * server. A JDK HttpServer on a free loopback port echoes each request body, so the response from
 * HttpUtils.post equals exactly the form it sent.
 */
package com.soldalio.jdsmdj.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;
import android.widget.FrameLayout;

import com.soldalio.jdsmdj.db.DaoXtParamConfig;
import com.soldalio.jdsmdj.updateApk.GetServerUrl;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void formPostSendsEncodedFieldsAndMissingAddressFails() throws Exception {
        // Port 0 lets the system pick a free port. The real port is read back when building base.
        HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        echo.createContext("/echo", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        echo.start();
        try {
            String base = "http://127.0.0.1:" + echo.getAddress().getPort();
            Map<String, Object> form = new LinkedHashMap<String, Object>();
            // LinkedHashMap keeps insertion order, so the encoded fields come out in this order.
            // "张 三" becomes UTF-8 percent-escapes with the space as '+'. The integer 2 becomes
            // "2", and the null value gives "bz=" with an empty value.
            form.put("xm", "张 三");
            form.put("sl", 2);
            form.put("bz", null);
            assertEquals("xm=%E5%BC%A0+%E4%B8%89&sl=2&bz=", HttpUtils.post(base + "/echo", form));
            try {
                // No context is registered for /none, so the JDK server answers 404. HttpUtils is
                // expected to report this as the exception message asserted below.
                HttpUtils.post(base + "/none", "a=1");
                fail();
            } catch (Exception e) {
                assertEquals("网络请求出错：请求地址不存在!", e.getMessage());
            }
            // Nothing listens on loopback port 1, so the connection check comes back false.
            assertFalse(Tools.checkConnection("http://127.0.0.1:1/app_shd"));
        } finally {
            // stop(0) sits in finally so the port is freed even when an assertion fails.
            echo.stop(0);
        }
    }

    @Test
    public void serverAddressesFollowTheSetting() throws Exception {
        // These are the addresses before any setting is saved. After saving, the update URL is
        // built by appending its path to SYS_ADDRESS, and CTIDSFRZ_ADDRESS is returned as stored.
        assertEquals("http://api.example:9191/app_shd", GetServerUrl.getSystemUrl(context));
        assertEquals("http://api.example:9191/appservice", GetServerUrl.getCtidSfrzUrl(context));
        DaoXtParamConfig config = new DaoXtParamConfig(context);
        config.saveXtParamConfig("SYS_ADDRESS", "http://127.0.0.1:9191/app_shd");
        config.saveXtParamConfig("CTIDSFRZ_ADDRESS", "http://127.0.0.1:9292/appservice");
        assertEquals("http://127.0.0.1:9191/app_shd/app/update/xml/updateJdsmdj_zz.xml", GetServerUrl.getUpdateUrl(context));
        assertEquals("http://127.0.0.1:9292/appservice", GetServerUrl.getCtidSfrzUrl(context));
    }

    @Test
    public void loadingDialogCoversTheFrameUntilClosed() {
        FrameLayout frame = new FrameLayout(context);
        LoadingDialog loading = new LoadingDialog(frame.getContext(), frame);
        // Constructing the dialog adds two child views to the frame, and close removes them both.
        assertEquals(2, frame.getChildCount());
        loading.close();
        assertEquals(0, frame.getChildCount());
    }
}
