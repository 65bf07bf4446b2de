// Stand-in for the back office (PDA SOAP service, licence server, upgrade servers); see the class comment.
package backoffice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the back office the terminal talks to, on 127.0.0.1:
 * - the PDA service (SOAP 1.1 at /PDAService, namespace http://tempuri.org/): GetBasicInfo and
 *   DownBasicData hand out Customers.txt / Drugcode.txt of dataDir zipped, UpLoadBillData and
 *   UpLoadQXBillData accept bills (kept in getBills());
 * - the licence server (POST .../PDAAPI.aspx): always refuses, it never issues a licence;
 * - the upgrade server from upgradeDir: PdaApi.aspx UpdateAPP with UpLoaded/PCDrugCode/[version].apk,
 *   and api/Params/GetParams + api/File/GetDownFileInfor with Download/[package]_[version].apk (and
 *   [package]_[version].zip beside it for isziped); any other GET serves a file of upgradeDir.
 * Run: java backoffice.BackOfficeServer port dataDir upgradeDir
 */
public class BackOfficeServer {
    private static final String NS = "http://tempuri.org/";
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer server;
    private final File dataDir;
    private final File upgradeDir;
    private final List<String> bills = new ArrayList<>();
    private final Set<String> billNos = new HashSet<>();
    private final Set<String> zips = new HashSet<>();
    private final List<String> served = new ArrayList<>();

    private BackOfficeServer(int port, File dataDir, File upgradeDir) throws IOException {
        this.dataDir = dataDir;
        this.upgradeDir = upgradeDir.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static BackOfficeServer start(int port, File dataDir, File upgradeDir) throws IOException {
        BackOfficeServer s = new BackOfficeServer(port, dataDir, upgradeDir);
        s.server.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public synchronized List<String> getBills() {
        return new ArrayList<>(bills);
    }

    /** The paths of the upgrade files it has served, in order. */
    public synchronized List<String> getServed() {
        return new ArrayList<>(served);
    }

    // 不持锁停止: 仍在处理的请求要取得锁才能结束
    public void stop() {
        server.stop(0);
        synchronized (this) {
            for (String zip : zips) {
                new File(zip).delete();
            }
            zips.clear();
        }
    }

    public static void main(String[] args) throws IOException {
        BackOfficeServer s = start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        System.out.println("后台服务已启动: " + s.getUrl() + "/PDAService");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            // "//api/..." (a base URL ending in /) parses as an authority: put it back into the path
            URI uri = ex.getRequestURI();
            String path = ((uri.getAuthority() == null ? "" : "/" + uri.getAuthority()) + uri.getPath()).replaceAll("/+", "/");
            String lower = path.toLowerCase();
            Map<String, String> query = query(uri.getRawQuery());
            if (lower.endsWith("/pdaservice")) {
                soap(ex);
            } else if (lower.endsWith("pdaapi.aspx") && "POST".equals(ex.getRequestMethod())) {
                send(ex, 200, "application/json; charset=utf-8", pdaApi(body(ex)));
            } else if (lower.endsWith("/api/params/getparams")) {
                send(ex, 200, "application/json; charset=utf-8", getParams(query.get("packageName")));
            } else if (lower.endsWith("/api/file/getdownfileinfor")) {
                send(ex, 200, "application/json; charset=utf-8", getDownFileInfor(query));
            } else {
                file(ex, path);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    // ---------- PDA 服务 (SOAP) ----------

    private void soap(HttpExchange ex) throws IOException {
        String op = null;
        String result;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Node body = f.newDocumentBuilder().parse(ex.getRequestBody())
                    .getElementsByTagNameNS(ENV, "Body").item(0);
            Node call = body == null ? null : body.getFirstChild();
            while (call != null && !(call instanceof Element)) {
                call = call.getNextSibling();
            }
            String action = String.valueOf(ex.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
            if (call == null || !NS.equals(call.getNamespaceURI())
                    || !action.equals(NS + "IPDAService/" + call.getLocalName())) {
                throw new IllegalArgumentException("不支持的操作: " + action);
            }
            op = call.getLocalName();
            Map<String, String> p = new HashMap<>();
            for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    p.put(n.getLocalName(), n.getTextContent());
                }
            }
            switch (op) {
                case "GetBasicInfo":
                    result = getBasicInfo(p.get("dataType"));
                    break;
                case "DownBasicData":
                    result = downBasicData(p.get("filePath"), Long.parseLong(p.get("position")),
                            Integer.parseInt(p.get("bufferlen")));
                    break;
                case "UpLoadBillData":
                    String reason = accept(p.get("billData"), false);
                    result = reason == null ? "ok" : reason;
                    break;
                case "UpLoadQXBillData":
                    String why = accept(p.get("billData"), true);
                    JsonObject r = new JsonObject();
                    r.addProperty("result", why == null ? "ok" : "fail");
                    if (why != null) {
                        r.addProperty("msg", why);
                    }
                    result = GSON.toJson(r);
                    break;
                default:
                    throw new IllegalArgumentException("不支持的操作: " + op);
            }
        } catch (Exception e) {
            send(ex, 500, "text/xml; charset=utf-8", envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>"
                    + escape(e.getMessage() != null ? e.getMessage() : e.toString()) + "</faultstring></s:Fault>"));
            return;
        }
        send(ex, 200, "text/xml; charset=utf-8", envelope("<" + op + "Response xmlns=\"" + NS + "\"><" + op + "Result>"
                + escape(result) + "</" + op + "Result></" + op + "Response>"));
    }

    private synchronized String getBasicInfo(String dataType) throws IOException {
        String name = "Customer".equals(dataType) ? "Customers.txt" : "Drugcode".equals(dataType) ? "Drugcode.txt" : null;
        JsonObject r = new JsonObject();
        File src = new File(dataDir, String.valueOf(name));
        if (name == null || !src.isFile()) {
            r.addProperty("result", "fail");
            r.addProperty("msg", name == null ? "未知的数据类型: " + dataType : "服务器没有数据文件 " + name);
            return GSON.toJson(r);
        }
        File zip = File.createTempFile(dataType, ".zip");
        zip.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(name));
            Files.copy(src.toPath(), out);
        }
        zips.add(zip.getAbsolutePath());
        r.addProperty("result", "ok");
        r.addProperty("msg", "");
        r.addProperty("filepath", zip.getAbsolutePath());
        r.addProperty("filelength", String.valueOf(zip.length()));
        return GSON.toJson(r);
    }

    // 只读本服务生成的压缩文件
    private synchronized String downBasicData(String filePath, long position, int bufferLen) throws IOException {
        if (!zips.contains(filePath)) {
            throw new IOException("文件不存在: " + filePath);
        }
        try (RandomAccessFile f = new RandomAccessFile(filePath, "r")) {
            byte[] b = new byte[(int) Math.max(0, Math.min(bufferLen, f.length() - position))];
            f.seek(position);
            f.readFully(b);
            return Base64.getEncoder().encodeToString(b);
        }
    }

    /** 接收单据, 返回 null 或拒收原因 */
    private synchronized String accept(String data, boolean qx) {
        JsonObject bill = json(data);
        if (bill == null) {
            return "单据数据无法解析";
        }
        String no = text(bill, "BillNo");
        if (no.isEmpty()) {
            no = text(bill, qx ? "CorpOrderID" : "OrderId");
        }
        int count = 0;
        JsonElement codes = bill.get("Codes");
        if (codes != null && codes.isJsonArray()) {
            for (JsonElement c : codes.getAsJsonArray()) {
                String code = c.isJsonPrimitive() ? c.getAsString().trim() : c.isJsonObject() ? text(c.getAsJsonObject(), "Code") : "";
                if (!code.isEmpty()) {
                    count++;
                }
            }
        }
        if (no.isEmpty()) {
            return "单据号为空";
        }
        if (count == 0) {
            return "单据" + no + "没有扫描的码";
        }
        if (!billNos.add((qx ? "QX:" : "") + no)) {
            return "单据" + no + "已上传, 不能重复上传";
        }
        bills.add(data);
        return null;
    }

    // ---------- 授权 / 升级 ----------

    private String pdaApi(String body) {
        JsonObject req = json(body);
        JsonObject r = new JsonObject();
        if (req != null && "UpdateAPP".equals(text(req, "FuncName"))) {
            JsonArray list = new JsonArray();
            String v = newest(new File(upgradeDir, "UpLoaded/PCDrugCode"), "");
            if (v != null) {
                JsonObject item = new JsonObject();
                item.addProperty("Version", v);
                list.add(item);
            }
            r.add("DataList", list);
            return GSON.toJson(r);
        }
        // 授权服务: 一律拒绝
        r.addProperty("result", "fail");
        r.addProperty("code", 0);
        r.addProperty("message", "设备未授权");
        return GSON.toJson(r);
    }

    private String getParams(String packageName) {
        JsonObject r = new JsonObject();
        JsonArray list = new JsonArray();
        String v = newest(new File(upgradeDir, "Download"), packageName + "_");
        if (v != null) {
            JsonObject item = new JsonObject();
            item.addProperty("paramItem", "version");
            item.addProperty("paramVal", v);
            list.add(item);
        }
        r.addProperty("status", "true");
        r.addProperty("message", "");
        r.add("list", list);
        return GSON.toJson(r);
    }

    private String getDownFileInfor(Map<String, String> q) throws Exception {
        String ext = "true".equalsIgnoreCase(q.get("isziped")) ? ".zip" : q.getOrDefault("fileExt", ".apk");
        String name = q.get("packageName") + "_" + q.get("version") + ext;
        File f = inside("Download/" + name);
        JsonObject r = new JsonObject();
        if (f == null) {
            r.addProperty("status", "false");
            r.addProperty("message", "没有找到升级文件 " + name);
            return GSON.toJson(r);
        }
        long unzipped = f.length();
        if (ext.equals(".zip")) {
            unzipped = 0;
            try (ZipFile zf = new ZipFile(f)) {
                for (Enumeration<? extends ZipEntry> e = zf.entries(); e.hasMoreElements(); ) {
                    unzipped += e.nextElement().getSize();
                }
            }
        }
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()))) {
            md5.append(String.format("%02X", b));
        }
        r.addProperty("status", "true");
        r.addProperty("message", "");
        r.addProperty("cnt", "OK|" + f.length() + "|" + name + "|Download/" + name + "|" + md5 + "|" + unzipped);
        return GSON.toJson(r);
    }

    // 升级目录中的文件, 支持 Range: bytes=n- 续传
    private void file(HttpExchange ex, String path) throws IOException {
        File f = inside(path.substring(1));
        if (f == null || !"GET".equals(ex.getRequestMethod())) {
            send(ex, 404, "text/plain; charset=utf-8", "文件不存在");
            return;
        }
        long from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-")) {
            from = Long.parseLong(range.substring(6, range.length() - 1));
        }
        if (from >= f.length() && from > 0) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + f.length());
            ex.sendResponseHeaders(416, -1);
            return;
        }
        synchronized (this) {
            served.add(path);
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (from > 0) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (f.length() - 1) + "/" + f.length());
        }
        long length = f.length() - from;
        ex.sendResponseHeaders(from > 0 ? 206 : 200, length == 0 ? -1 : length);
        try (InputStream in = new FileInputStream(f); OutputStream out = ex.getResponseBody()) {
            in.skip(from);
            in.transferTo(out);
        }
    }

    // 版本按数字逐段比较取最大 (非数字的段按字符串), 与终端比较版本的方式一致
    private static String newest(File dir, String prefix) {
        String best = null;
        String[] names = dir.list();
        for (String n : names == null ? new String[0] : names) {
            if (n.startsWith(prefix) && n.endsWith(".apk")) {
                String v = n.substring(prefix.length(), n.length() - 4);
                if (best == null || compareVersion(v, best) > 0) {
                    best = v;
                }
            }
        }
        return best;
    }

    private static int compareVersion(String v1, String v2) {
        String[] a = v1.split("\\."), b = v2.split("\\.");
        for (int i = 0; i < a.length || i < b.length; i++) {
            String x = i < a.length ? a[i] : "0", y = i < b.length ? b[i] : "0";
            int c = x.matches("\\d+") && y.matches("\\d+") ? new java.math.BigInteger(x).compareTo(new java.math.BigInteger(y)) : x.compareTo(y);
            if (c != 0) return c;
        }
        return 0;
    }

    private File inside(String relative) throws IOException {
        File f = new File(upgradeDir, relative).getCanonicalFile();
        return f.getPath().startsWith(upgradeDir.getPath() + File.separator) && f.isFile() ? f : null;
    }

    // ---------- 工具 ----------

    private static JsonObject json(String s) {
        try {
            JsonElement e = JsonParser.parseString(s == null ? "" : s);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString().trim() : "";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"" + ENV + "\"><s:Body>"
                + body + "</s:Body></s:Envelope>";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
    }
}
