/*
 * A stand-in for the courier company's web service, which can't be had here; it replaces it for
 * the tests and for manual runs of the app. Built on the JDK's com.sun.net.httpserver.HttpServer,
 * it keeps its data in memory, seeded at start from stubs/server/seed.json, and does the real work:
 * checks and changes passwords, filters and pages contract customers, sends and checks phone codes
 * (through an SMS gateway stand-in that prints them on the console), stores uploads and counts them
 * per day. It also serves the app's update description and a stand-in download.
 *
 * Files are found relative to the working directory (the project root).
 * Run alone: java expservice.ExpServiceStub [port]   (default port 9191)
 */
package expservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class ExpServiceStub {

    static final String CONTEXT = "/app_shd";
    static final Path SEED = Paths.get("stubs/server/seed.json");
    static final Path UPDATE_XML = Paths.get("stubs/server/update/updateJdsmdj_zz.xml");
    static final Path UPDATE_APK = Paths.get("stubs/server/update/jdsmdj_zz.apk");

    private final HttpServer server;
    private final List<JSONObject> clerks = new ArrayList<>();    // each with its "password"
    private final List<JSONObject> customers = new ArrayList<>();
    private final List<JSONObject> uploads = new ArrayList<>();
    private final SmsGateway sms = new SmsGateway();
    private final SecureRandom random = new SecureRandom();

    /** Stand-in for the SMS gateway: "sends" a message by printing it, and remembers each number's last code. */
    static final class SmsGateway {
        private final Map<String, String> lastCodes = new HashMap<>();

        synchronized void sendCode(String sjhm, String code) {
            System.out.println("SMS to " + sjhm + ": 验证码 " + code);
            lastCodes.put(sjhm, code);
        }

        synchronized String lastCode(String sjhm) {
            return lastCodes.get(sjhm);
        }
    }

    private ExpServiceStub(int port) throws IOException {
        JSONObject seed;
        try {
            seed = new JSONObject(new String(Files.readAllBytes(SEED), StandardCharsets.UTF_8));
            addAll(clerks, seed.getJSONArray("clerks"));
            addAll(customers, seed.getJSONArray("customers"));
        } catch (JSONException e) {
            throw new IOException("bad seed file " + SEED + ": " + e.getMessage(), e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static ExpServiceStub start(int port) throws IOException {
        ExpServiceStub stub = new ExpServiceStub(port);
        stub.server.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String address() {
        return "http://127.0.0.1:" + port() + CONTEXT;
    }

    public void stop() {
        server.stop(0);
    }

    /** A copy of the stored 1001/1002 uploads, in the order they arrived. */
    public synchronized List<JSONObject> uploads() {
        List<JSONObject> copy = new ArrayList<>();
        for (JSONObject u : uploads) {
            copy.add(copyOf(u));
        }
        return copy;
    }

    /** The last code the SMS gateway stand-in sent to that number, or null. */
    public String lastCode(String sjhm) {
        return sms.lastCode(sjhm);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9191;
        ExpServiceStub stub = start(port);
        System.out.println("Web service stub running at " + stub.address());
        // the server's own thread keeps the JVM running
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if ("POST".equals(method) && path.equals(CONTEXT + "/ws/expService")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                send(ex, 200, "text/xml; charset=UTF-8", soapAnswer(service(body)).getBytes(StandardCharsets.UTF_8));
            } else if ("GET".equals(method) && path.equals(CONTEXT + "/app/update/xml/updateJdsmdj_zz.xml")) {
                String host = ex.getRequestHeaders().getFirst("Host");
                String address = host != null ? "http://" + host + CONTEXT : address();
                String xml = new String(Files.readAllBytes(UPDATE_XML), StandardCharsets.UTF_8).replace("${address}", address);
                send(ex, 200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
            } else if ("GET".equals(method) && path.equals(CONTEXT + "/app/update/apk/jdsmdj_zz.apk")) {
                send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(UPDATE_APK));
            } else {
                send(ex, 200, "text/plain; charset=UTF-8", "Web service stub is running.\n".getBytes(StandardCharsets.UTF_8));
            }
        } catch (NoSuchFileException e) {
            send(ex, 404, "text/plain; charset=UTF-8", ("Not found: " + e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException | IOException e) {
            send(ex, 500, "text/plain; charset=UTF-8", ("Error: " + e + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length);   // sets Content-Length
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The SOAP answer: one un-namespaced "return" element whose text is the JSON answer. */
    static String soapAnswer(JSONObject answer) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<ns2:funMainResponse xmlns:ns2=\"http://cxf.service.kdsmrz.soldalio.com/\">"
                + "<return>" + escapeXml(answer.toString()) + "</return>"
                + "</ns2:funMainResponse></soap:Body></soap:Envelope>";
    }

    static String escapeXml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- the service ----

    /** Reads the JSON request out of the SOAP body's arg0 element and runs its function. */
    JSONObject service(String soapBody) {
        JSONObject req;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(soapBody.getBytes(StandardCharsets.UTF_8)));
            NodeList args = doc.getElementsByTagName("arg0");
            if (args.getLength() == 0) {
                return refuse(-1, "请求无法解析：缺少arg0");
            }
            req = new JSONObject(args.item(0).getTextContent().trim());
        } catch (Exception e) {
            return refuse(-1, "请求无法解析：" + e.getMessage());
        }
        try {
            String fc = str(req, "functioncode");
            switch (fc) {
                case "001": return login(req);
                case "002": return customers(req);
                case "003": return changePassword(req);
                case "004": return sendCode(req);
                case "005": return checkCode(req);
                case "006": return statistics(req);
                case "1001":
                case "1002": return upload(req);
                default: return refuse(-1, "不支持的功能号：" + fc);
            }
        } catch (JSONException | RuntimeException e) {
            return refuse(-1, "处理出错：" + e.getMessage());
        }
    }

    private synchronized JSONObject login(JSONObject req) throws JSONException {
        JSONObject clerk = clerk(str(req, "sfzh"));
        if (clerk == null || !clerk.getString("password").equals(str(req, "psw"))) {
            return refuse(-1, "用户名或密码错误");
        }
        JSONObject data = copyOf(clerk);
        data.remove("password");
        return ok().put("data", data);
    }

    private synchronized JSONObject customers(JSONObject req) throws JSONException {
        String qybm = str(req, "qybm");
        String keyword = str(req, "keyword").trim();
        int pageSize = num(req, "pageSize", 10);
        int pageIndex = num(req, "pageIndex", 1);
        if (pageSize < 1 || pageIndex < 1) {
            return refuse(-1, "分页参数错误");
        }
        List<JSONObject> matches = new ArrayList<>();
        for (JSONObject c : customers) {        // seed order: stable
            if (c.getString("QYBM").equals(qybm) && c.getString("QYMC").contains(keyword)) {
                matches.add(c);
            }
        }
        JSONArray data = new JSONArray();
        int from = (pageIndex - 1) * pageSize;
        for (int i = from; i < matches.size() && i < from + pageSize; i++) {
            JSONObject c = matches.get(i);
            data.put(new JSONObject().put("ID", c.getString("ID")).put("QYMC", c.getString("QYMC")).put("QYDZ", c.getString("QYDZ")));
        }
        return ok().put("data", data).put("count", matches.size());
    }

    private synchronized JSONObject changePassword(JSONObject req) throws JSONException {
        JSONObject clerk = clerk(str(req, "sfzh"));
        if (clerk == null) {
            return refuse(-1, "用户不存在");
        }
        if (!clerk.getString("password").equals(str(req, "oldpsw"))) {
            return refuse(-1, "原密码错误");
        }
        String newpsw = str(req, "newpsw");
        if (newpsw.isEmpty()) {
            return refuse(-1, "新密码不能为空");
        }
        clerk.put("password", newpsw);
        return ok();
    }

    private JSONObject sendCode(JSONObject req) throws JSONException {
        String sjhm = str(req, "sjhm").trim();
        if (sjhm.isEmpty()) {
            return refuse(-1, "手机号码不能为空");
        }
        sms.sendCode(sjhm, String.format("%06d", random.nextInt(1000000)));
        return ok().put("result", "验证码已发送");
    }

    private JSONObject checkCode(JSONObject req) throws JSONException {
        String code = sms.lastCode(str(req, "sjhm").trim());
        if (code == null || !code.equals(str(req, "yzm").trim())) {
            return refuse(-1, "验证码错误");
        }
        return ok();
    }

    private synchronized JSONObject upload(JSONObject req) throws JSONException {
        if (str(req, "hydh").trim().isEmpty()) {
            return refuse(-1, "运单号不能为空");
        }
        uploads.add(copyOf(req));
        return ok();
    }

    private synchronized JSONObject statistics(JSONObject req) throws JSONException {
        String qybm = str(req, "qybm");
        String sfzh = str(req, "ljrgmsfhm");
        String today = LocalDate.now().toString();              // yyyy-MM-dd, as ljrq starts
        String yesterday = LocalDate.now().minusDays(1).toString();
        int todayNum = 0, yesterdayNum = 0, allNum = 0;
        for (JSONObject u : uploads) {
            if (str(u, "qybm").equals(qybm) && str(u, "ljrgmsfhm").equals(sfzh)) {
                String ljrq = str(u, "ljrq");
                allNum++;
                if (ljrq.startsWith(today)) todayNum++;
                if (ljrq.startsWith(yesterday)) yesterdayNum++;
            }
        }
        return ok().put("TODAY_NUM", todayNum).put("YESTERDAY_NUM", yesterdayNum).put("ALL_NUM", allNum);
    }

    // ---- helpers ----

    private JSONObject clerk(String sfzh) throws JSONException {
        for (JSONObject c : clerks) {
            if (c.getString("GMSFHM").equalsIgnoreCase(sfzh.trim())) {
                return c;
            }
        }
        return null;
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("state", 1).put("result", "成功");
    }

    private static JSONObject refuse(int state, String reason) {
        try {
            return new JSONObject().put("state", state).put("result", reason);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A parameter as text, whether it came as a string or a number; "" when missing. */
    private static String str(JSONObject o, String key) {
        Object v = o.opt(key);
        return v == null || v == JSONObject.NULL ? "" : v.toString();
    }

    private static int num(JSONObject o, String key, int missing) {
        String s = str(o, key).trim();
        return s.isEmpty() ? missing : Integer.parseInt(s);
    }

    private static JSONObject copyOf(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void addAll(List<JSONObject> to, JSONArray from) throws JSONException {
        for (int i = 0; i < from.length(); i++) {
            to.add(from.getJSONObject(i));
        }
    }
}
