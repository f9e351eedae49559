// 替身（stand-in）：游戏服务端的最小实现（测试范围），在 127.0.0.1 上回答 AccountService 的每个接口、
// 上传接口、OSS 表单上传，并提供文件下载，供本工程在 JVM/Robolectric 下运行。答复均由请求计算得出。
package org.cocos2dx.javascript.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 游戏服务端替身。{@link #start(int)} 启动（已在运行则返回同一个），并设置系统属性
 * {@link #PROP_BASE_URL}、{@link #PROP_OSS_UPLOAD_URL}、{@link #PROP_UPLOAD_URL}、{@link #PROP_MEDIA_HOST} 指向自己。
 * 接口答复为 BaseResponse JSON：code 200 为成功，其余为失败并带 message。
 */
public class GameServer {

    public static final String PROP_BASE_URL = "bombcat.baseUrl";
    public static final String PROP_OSS_UPLOAD_URL = "bombcat.ossUploadUrl";
    /** 普通 multipart 上传地址 */
    public static final String PROP_UPLOAD_URL = "bombcat.uploadUrl";
    /** 文件下载的根地址（无结尾斜杠），调试页把字面地址的协议与主机换成它 */
    public static final String PROP_MEDIA_HOST = "bombcat.mediaHost";

    /** 请求签名密钥，与客户端 SignUtil 的默认密钥一致 */
    private static final String SIGN_KEY = "YOUR_SIGN_KEY";
    /** 拦截器加在原字段之前、参与签名的公共参数 */
    private static final List<String> CUSTOMER_PARAMS = Arrays.asList("game_version", "platform");
    /** 微信支付调起参数的签名密钥（服务端自有） */
    private static final String WX_PAY_KEY = "bombcat-wx-pay-key";
    /** OSS 地域，与 CustomerServiceOssUpload 签名时写入的一致 */
    private static final String OSS_REGION = "cn-shanghai";
    /** 16×16 的纯色 PNG */
    private static final byte[] THUMB_PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mN4kaVDEmIY1TCqYfhqAADRV34Q8xnHTAAAAABJRU5ErkJggg==");

    /** 普通上传接口（UploadFileCommandIn 的 url） */
    public static final String UPLOAD_PATH = "/upload";
    /** OSS 表单上传地址 */
    public static final String OSS_UPLOAD_PATH = "/oss/upload";

    private static GameServer running;

    private final HttpServer httpServer;
    private final int port;
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /** 创建的订单，按创建顺序 */
    public final List<Order> orders = new CopyOnWriteArrayList<>();
    /** OSS 中已保存的对象：key → 内容 */
    public final Map<String, byte[]> ossObjects = new ConcurrentHashMap<>();

    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<Long, User> users = new ConcurrentHashMap<>();
    private final Map<String, String> captchas = new ConcurrentHashMap<>();
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final Map<String, Long> accountKeys = new ConcurrentHashMap<>();
    private final Set<String> uploadTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, OssCredential> ossCredentials = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicLong uidCounter = new AtomicLong(10000);
    private final AtomicLong orderCounter = new AtomicLong(202400000000L);

    private volatile String latestVersionName = "1.0.0";
    private volatile int latestVersionCode = 1;

    private GameServer(int port) throws IOException {
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        httpServer.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "game-server");
            thread.setDaemon(true);
            return thread;
        }));
        httpServer.createContext("/", this::handle);
        this.port = httpServer.getAddress().getPort();
        putBuiltInFiles();
    }

    /** 在任一空闲端口启动，同 start(0) */
    public static GameServer start() {
        return start(0);
    }

    /**
     * 在 127.0.0.1:port 启动服务端替身（0 为任一空闲端口）；已在运行则直接返回它。设置系统属性指向本服务。
     */
    public static synchronized GameServer start(int port) {
        if (running == null) {
            try {
                GameServer server = new GameServer(port);
                server.httpServer.start();
                running = server;
            } catch (IOException e) {
                throw new IllegalStateException("服务端替身启动失败", e);
            }
        }
        System.setProperty(PROP_BASE_URL, running.url(""));
        System.setProperty(PROP_OSS_UPLOAD_URL, running.url(OSS_UPLOAD_PATH));
        System.setProperty(PROP_UPLOAD_URL, running.url(UPLOAD_PATH));
        System.setProperty(PROP_MEDIA_HOST, running.url("files"));
        return running;
    }

    /**
     * 本服务上某路径的完整地址，如 url("files/thumb.png")。
     */
    public String url(String path) {
        String p = path == null ? "" : path;
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        return "http://127.0.0.1:" + port + "/" + p;
    }

    /** GET /files/&lt;name&gt; 的完整地址 */
    public String fileUrl(String name) {
        return url("files/" + name);
    }

    // ---------------------------------------------------------------- 测试可读写的状态

    /** 最近一次发给该手机号的验证码，未发送过为 null */
    public String lastCaptcha(String phone) {
        return captchas.get(phone);
    }

    /** 设置 /config_api/check_update 答复的最新版本 */
    public void setLatestVersion(String name, int code) {
        latestVersionName = name;
        latestVersionCode = code;
    }

    /** 登记 GET /files/&lt;name&gt; 的内容；data 为 null 则移除（之后 404） */
    public void putFile(String name, byte[] data) {
        if (data == null) {
            files.remove(name);
        } else {
            files.put(name, data);
        }
    }

    public byte[] getFile(String name) {
        return files.get(name);
    }

    public User userByToken(String token) {
        Long uid = token == null ? null : tokens.get(token);
        return uid == null ? null : users.get(uid);
    }

    public User userByPhone(String phone) {
        Long uid = phone == null ? null : accountKeys.get("phone:" + phone);
        return uid == null ? null : users.get(uid);
    }

    /** 某路径最近的一个请求，没有则为 null */
    public Request lastRequest(String path) {
        List<Request> all = requests(path);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** 某路径的全部请求 */
    public List<Request> requests(String path) {
        List<Request> result = new ArrayList<>();
        for (Request request : requests) {
            if (request.path.equals(path)) {
                result.add(request);
            }
        }
        return result;
    }

    /**
     * 等到某路径的第 count 个请求答复完毕（最多 timeoutMillis），返回它；超时返回 null。
     */
    public Request awaitRequest(String path, int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            int seen = 0;
            for (Request request : requests) {
                if (request.path.equals(path) && request.responseStatus != 0 && ++seen == count) {
                    return request;
                }
            }
            if (System.currentTimeMillis() >= end) {
                return null;
            }
            Thread.sleep(20);
        }
    }

    /**
     * 签发一份 OSS 临时凭证，返回 uploadFile 的 ossConfig JSON（AccessKeyId、AccessKeySecret、
     * SecurityToken、Expiration、domain、directory）。validMillis 为负则已过期。
     * 上传后的对象可由 domain + "/" + key 下载。
     */
    public String issueOssConfig(long validMillis) {
        OssCredential credential = new OssCredential();
        credential.accessKeySecret = randomHex(16);
        credential.expiration = System.currentTimeMillis() + validMillis;
        String accessKeyId = "STS." + randomHex(8);
        ossCredentials.put(accessKeyId, credential);
        SimpleDateFormat expiration = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        expiration.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject config = new JsonObject();
        config.addProperty("AccessKeyId", accessKeyId);
        config.addProperty("AccessKeySecret", credential.accessKeySecret);
        config.addProperty("SecurityToken", randomHex(24));
        config.addProperty("Expiration", expiration.format(new Date(credential.expiration)));
        config.addProperty("domain", url("oss"));
        config.addProperty("directory", "customer_service/");
        return config.toString();
    }

    // ---------------------------------------------------------------- 分发

    private void handle(HttpExchange exchange) throws IOException {
        Request request = readRequest(exchange);
        requests.add(request);
        Reply reply;
        try {
            reply = dispatch(request);
        } catch (Exception e) {
            reply = Reply.text(500, "服务端替身出错：" + e);
        }
        request.responseStatus = reply.status;
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
        exchange.close();
    }

    private Reply dispatch(Request request) {
        String path = request.path;
        if (path.startsWith("/files/")) {
            return serveBytes(files.get(path.substring("/files/".length())));
        }
        if (path.equals(OSS_UPLOAD_PATH)) {
            return ossUpload(request);
        }
        if (path.startsWith("/oss/")) {
            return serveBytes(ossObjects.get(path.substring("/oss/".length())));
        }
        if (path.equals(UPLOAD_PATH)) {
            return upload(request);
        }
        ApiHandler api = apiHandler(path);
        if (api == null) {
            return Reply.text(404, "没有这个地址");
        }
        request.signValid = verifySign(request);
        if (Boolean.FALSE.equals(request.signValid)) {
            return fail(403, "签名错误");
        }
        return api.handle(request);
    }

    private interface ApiHandler {
        Reply handle(Request request);
    }

    private ApiHandler apiHandler(String path) {
        switch (path) {
            case "/login/get_captcha":
                return this::getCaptcha;
            case "/login/phone_login":
                return this::phoneLogin;
            case "/login/wx_third_party_login":
                return request -> thirdPartyLogin(request, "code", "wx:");
            case "/login/qq_third_party_login":
                return request -> thirdPartyLogin(request, "access_token", "qq:");
            case "/user/bind_phone":
                return this::bindPhone;
            case "/user/bind_roas_info":
                return this::bindRoasInfo;
            case "/order/create_ali_pay":
                return this::createAliPay;
            case "/order/create_wx_pay":
                return this::createWxPay;
            case "/config_api/check_update":
                return this::checkUpdate;
            case "/common/get_upload_token":
                return this::getUploadToken;
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- 登录与账号

    private Reply getCaptcha(Request request) {
        String phone = request.field("phone");
        if (!isPhone(phone)) {
            return fail(400, "手机号格式错误");
        }
        // “发送”验证码：保存下来，供登录、绑定校验与测试读取
        captchas.put(phone, String.format(Locale.US, "%06d", random.nextInt(1000000)));
        return ok(null);
    }

    private Reply phoneLogin(Request request) {
        String phone = request.field("phone");
        if (!isPhone(phone)) {
            return fail(400, "手机号格式错误");
        }
        if (!checkCaptcha(phone, request.field("captcha"))) {
            return fail(400, "验证码错误");
        }
        return ok(login("phone:" + phone, phone));
    }

    private Reply thirdPartyLogin(Request request, String keyField, String keyPrefix) {
        String key = request.field(keyField);
        if (isEmpty(key)) {
            return fail(400, keyField + " 不能为空");
        }
        return ok(login(keyPrefix + key, null));
    }

    private Reply bindPhone(Request request) {
        User user = userByToken(request.header("authorization"));
        if (user == null) {
            return fail(401, "请先登录");
        }
        String phone = request.field("phone");
        if (!isPhone(phone)) {
            return fail(400, "手机号格式错误");
        }
        User owner = userByPhone(phone);
        if (owner != null && owner.uid != user.uid) {
            return fail(400, "该手机号已绑定其他账号");
        }
        if (!checkCaptcha(phone, request.field("captcha"))) {
            return fail(400, "验证码错误");
        }
        synchronized (this) {
            if (user.phone != null) {
                accountKeys.remove("phone:" + user.phone);
            }
            user.phone = phone;
            accountKeys.put("phone:" + phone, user.uid);
        }
        return ok(null);
    }

    private Reply bindRoasInfo(Request request) {
        if (isEmpty(request.field("device_id")) || isEmpty(request.field("tdid"))) {
            return fail(400, "device_id 与 tdid 不能为空");
        }
        return ok(null);
    }

    /** 按账号键找到或新建用户，签发新 token 与 sid_new */
    private synchronized JsonObject login(String accountKey, String phone) {
        Long uid = accountKeys.get(accountKey);
        User user = uid == null ? null : users.get(uid);
        if (user == null) {
            user = new User();
            user.uid = uidCounter.incrementAndGet();
            user.phone = phone;
            users.put(user.uid, user);
            accountKeys.put(accountKey, user.uid);
        }
        user.token = randomHex(16);
        user.sidNew = randomHex(8);
        tokens.put(user.token, user.uid);
        JsonObject data = new JsonObject();
        data.addProperty("uid", user.uid);
        data.addProperty("token", user.token);
        data.addProperty("sid_new", user.sidNew);
        return data;
    }

    /** 验证码与发给该手机号的一致才通过，通过后作废 */
    private boolean checkCaptcha(String phone, String captcha) {
        String sent = captchas.get(phone);
        return sent != null && sent.equals(captcha) && captchas.remove(phone, sent);
    }

    // ---------------------------------------------------------------- 订单

    private Reply createAliPay(Request request) {
        String goodsId = request.field("goods_id");
        if (isEmpty(goodsId)) {
            return fail(400, "goods_id 不能为空");
        }
        Order order = newOrder("ali", goodsId);
        // 订单串原样交给支付宝 PayTask（替身），只需由订单算出
        order.paramStr = "out_trade_no=" + order.orderId + "&goods_id=" + goodsId;
        JsonObject data = new JsonObject();
        data.addProperty("order_id", order.orderId);
        data.addProperty("param_str", order.paramStr);
        return ok(data);
    }

    private Reply createWxPay(Request request) {
        String goodsId = request.field("goods_id");
        if (isEmpty(goodsId)) {
            return fail(400, "goods_id 不能为空");
        }
        Order order = newOrder("wx", goodsId);
        order.prepayId = "wx" + order.orderId + randomHex(4);
        // 微信 App 支付的调起参数
        Map<String, String> params = new TreeMap<>();
        params.put("appid", "YOUR_WX_APP_ID");
        params.put("partnerid", "1900000109");
        params.put("prepayid", order.prepayId);
        params.put("package", "Sign=WXPay");
        params.put("noncestr", randomHex(16));
        params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        params.put("sign", wxPaySign(params));
        JsonObject data = new JsonObject();
        data.add("client_params", gson.toJsonTree(params));
        data.addProperty("prepay_id", order.prepayId);
        data.addProperty("order_id", order.orderId);
        return ok(data);
    }

    private Order newOrder(String type, String goodsId) {
        Order order = new Order();
        order.orderId = orderCounter.incrementAndGet();
        order.type = type;
        order.goodsId = goodsId;
        orders.add(order);
        return order;
    }

    /** 微信调起参数的签名：MD5(按键排序的参数 + "&key=" + 商户密钥) 的大写，sign 本身不参与 */
    public static String wxPaySign(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            // Empty values are still signed here, whereas WeChat Pay's signing rule leaves
            // parameters with empty values out.
            if (!"sign".equals(entry.getKey())) {
                builder.append(builder.length() > 0 ? "&" : "").append(entry.getKey()).append('=').append(entry.getValue());
            }
        }
        return md5(builder + "&key=" + WX_PAY_KEY).toUpperCase(Locale.US);
    }

    // ---------------------------------------------------------------- 版本与上传凭证

    private Reply checkUpdate(Request request) {
        JsonObject data = new JsonObject();
        data.addProperty("latest_version", latestVersionName);
        data.addProperty("version_code", latestVersionCode);
        data.addProperty("download_url", fileUrl("app.apk"));
        data.addProperty("desc", "新版本 " + latestVersionName + "：修复已知问题，提升稳定性。");
        data.addProperty("force_update", false);
        return ok(data);
    }

    private Reply getUploadToken(Request request) {
        // 凭证只有十六进制字符：调试页把它不转义地拼进 JSON
        String token = "upload-" + randomHex(16);
        uploadTokens.add(token);
        JsonObject data = new JsonObject();
        data.addProperty("token", token);
        return ok(data);
    }

    // ---------------------------------------------------------------- 上传

    /**
     * UploadFileCommandIn 的 url 模式：multipart 表单，文本字段加一个文件。
     * 带 token 字段时必须是本服务签发的上传凭证。答复 JSON，文件可由其中的 url 下载。
     */
    private Reply upload(Request request) {
        String token = request.field("token");
        if (token != null && !uploadTokens.contains(token)) {
            return Reply.json(401, jsonError("上传凭证无效"));
        }
        Part filePart = request.filePart();
        if (filePart == null) {
            return Reply.json(400, jsonError("缺少文件"));
        }
        int extPos = filePart.filename.lastIndexOf('.');
        String key = "uploads/" + UUID.randomUUID() + (extPos >= 0 ? filePart.filename.substring(extPos) : "");
        files.put(key, filePart.data);
        JsonObject fields = new JsonObject();
        for (String[] field : request.fields) {
            fields.addProperty(field[0], field[1]);
        }
        JsonObject data = new JsonObject();
        data.addProperty("key", key);
        data.addProperty("field", filePart.name);
        data.addProperty("url", fileUrl(key));
        data.add("fields", fields);
        return Reply.json(200, data.toString());
    }

    /**
     * OSS 的 PostObject：只核对凭证是否过期与 CustomerServiceOssUpload 算出的签名，通过后保存对象。
     */
    private Reply ossUpload(Request request) {
        Part filePart = request.filePart();
        String key = request.field("key");
        String policy = request.field("policy");
        // x-oss-credential：AccessKeyId/日期/地域/oss/aliyun_v4_request
        String[] scope = String.valueOf(request.field("x-oss-credential")).split("/");
        OssCredential credential = ossCredentials.get(scope[0]);
        if (filePart == null || isEmpty(key) || policy == null || scope.length < 2 || credential == null) {
            return ossError(400, null, "表单不全或凭证不存在");
        }
        if (credential.expiration <= System.currentTimeMillis()) {
            return ossError(403, "SecurityTokenExpired", "临时凭证已过期");
        }
        // 签名：HMAC-SHA256 链 "aliyun_v4"+密钥 → 日期 → 地域 → oss → aliyun_v4_request，再签 policy
        byte[] signingKey = ("aliyun_v4" + credential.accessKeySecret).getBytes(StandardCharsets.UTF_8);
        for (String part : new String[]{scope[1], OSS_REGION, "oss", "aliyun_v4_request"}) {
            signingKey = hmacSha256(signingKey, part);
        }
        if (!hex(hmacSha256(signingKey, policy)).equals(request.field("x-oss-signature"))) {
            return ossError(403, null, "签名不符");
        }
        ossObjects.put(key, filePart.data);
        // Answers 200 with an empty body; OSS PostObject answers 204 by default when
        // success_action_status is not set.
        return Reply.text(200, "");
    }

    /** code 只在客户端读取它时给出（过期） */
    private static Reply ossError(int status, String code, String message) {
        // OSS error bodies always carry Code, RequestId and HostId; here Code appears only when
        // one is passed, and the other two never appear.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>" + (code == null ? "" : "<Code>" + code + "</Code>")
                + "<Message>" + message + "</Message></Error>\n";
        return new Reply(status, "application/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- 文件

    private static Reply serveBytes(byte[] data) {
        return data == null ? Reply.text(404, "没有这个文件") : new Reply(200, "application/octet-stream", data);
    }

    /** 内置文件；调试页的字面地址换成 mediaHost 后，按原路径取到同内容的文件。媒体只需是非空数据，不必可播放 */
    private void putBuiltInFiles() {
        putAll(THUMB_PNG, "thumb.png", "pic/83025aafa40f4bfbfbede27a93066ff0f736afc3b2ce");
        putAll(latin1("\0\0\0\u0018ftypmp42\0\0\0\0isommp42"), "gift.mp4", "o_1eg2obteij57hf8cbj1otgd3e16.mp4");
        putAll(latin1("ID3\3\0\0\0\0\0\0\u00FF\u00FB\u0090\0"), "audio.mp3", "hong.mp3", "haitanpaidui.mp3");
        putAll(latin1("SVGA"), "gift.svga", "FqbZEs9HXI_gIXpE7kknsO4TrXSE");
        putAll(Arrays.copyOf(latin1("PK\3\4"), 64 * 1024), "app.apk");
    }

    private void putAll(byte[] data, String... names) {
        for (String name : names) {
            files.put(name, data);
        }
    }

    private static byte[] latin1(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---------------------------------------------------------------- 签名

    /**
     * 按客户端 SignUtil 的算法核对表单里的 sign；请求没有 sign 字段时返回 null（不核对）。
     * 签名覆盖：url 查询参数、原表单字段（同名取最后一个）、再由 game_version、platform
     * 覆盖；按名字排序拼成 name=value&...&key=签名密钥，取 MD5 小写。
     * 拦截器把 game_version、platform 排在原字段之前，所以这两个名字取第一次出现的值。
     */
    private Boolean verifySign(Request request) {
        String sign = null;
        Map<String, String> params = new TreeMap<>();
        for (String[] pair : formPairs(request.query)) {
            params.put(pair[0], pair[1]);
        }
        Map<String, String> customerParams = new TreeMap<>();
        for (String[] field : request.fields) {
            if (sign == null && "sign".equals(field[0])) {
                sign = field[1];
            } else if (CUSTOMER_PARAMS.contains(field[0]) && !customerParams.containsKey(field[0])) {
                customerParams.put(field[0], field[1]);
            } else {
                params.put(field[0], field[1]);
            }
        }
        if (sign == null) {
            return null;
        }
        params.putAll(customerParams);
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }
        builder.append("key=").append(SIGN_KEY);
        return md5(builder.toString()).equals(sign);
    }

    // ---------------------------------------------------------------- 请求解析

    private static Request readRequest(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.path = exchange.getRequestURI().getRawPath();
        request.query = exchange.getRequestURI().getRawQuery();
        exchange.getRequestHeaders().forEach((name, values) -> request.headers.put(name.toLowerCase(Locale.US), values.get(0)));
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = request.header("content-type");
        if (contentType != null && contentType.toLowerCase(Locale.US).startsWith("multipart/form-data")) {
            parseMultipart(request, body, contentType.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1"));
        } else {
            // 拦截器把 Content-Type 一律设为表单，故非 multipart 的请求体都按表单解析
            request.fields.addAll(formPairs(new String(body, StandardCharsets.UTF_8)));
        }
        return request;
    }

    /** name=value&... 解码后的名值对，按出现顺序 */
    private static List<String[]> formPairs(String text) {
        List<String[]> pairs = new ArrayList<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            if (!pair.isEmpty()) {
                String[] nameValue = pair.split("=", 2);
                pairs.add(new String[]{decode(nameValue[0]), nameValue.length > 1 ? decode(nameValue[1]) : ""});
            }
        }
        return pairs;
    }

    /** 按分隔符切出各部分；不带文件名的部分也记入 fields */
    private static void parseMultipart(Request request, byte[] body, String boundary) {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        // 正文以 "--boundary" 开头，补上 CRLF 使每个分隔符形式一致
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int pos = indexOf(data, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length + 2;
            int next = indexOf(data, delimiter, start);
            int headersEnd = indexOf(data, headerEnd, start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            Part part = new Part();
            for (String line : new String(data, start, headersEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                if (line.toLowerCase(Locale.US).startsWith("content-disposition:")) {
                    part.name = dispositionParam(line, "name");
                    part.filename = dispositionParam(line, "filename");
                }
            }
            part.data = Arrays.copyOfRange(data, headersEnd + headerEnd.length, next);
            request.parts.add(part);
            if (part.name != null && part.filename == null) {
                request.fields.add(new String[]{part.name, new String(part.data, StandardCharsets.UTF_8)});
            }
            pos = next;
        }
    }

    private static String dispositionParam(String disposition, String param) {
        for (String item : disposition.split(";")) {
            String p = item.trim();
            if (p.startsWith(param + "=\"") && p.endsWith("\"")) {
                return p.substring(param.length() + 2, p.length() - 1);
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] target, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - target.length; i++) {
            for (int j = 0; j < target.length; j++) {
                if (data[i + j] != target[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- 答复与工具

    private Reply ok(JsonElement data) {
        JsonObject response = new JsonObject();
        response.addProperty("code", 200);
        response.addProperty("message", "success");
        response.add("data", data);
        return Reply.json(200, gson.toJson(response));
    }

    private Reply fail(int code, String message) {
        JsonObject response = new JsonObject();
        response.addProperty("code", code);
        response.addProperty("message", message);
        response.add("data", null);
        return Reply.json(200, gson.toJson(response));
    }

    private static String jsonError(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error.toString();
    }

    private static boolean isPhone(String phone) {
        return phone != null && phone.matches("1\\d{10}");
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return hex(data);
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }

    public static String md5(String value) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmacSha256(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] data) {
        StringBuilder builder = new StringBuilder(data.length * 2);
        for (byte b : data) {
            builder.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return builder.toString();
    }

    // ---------------------------------------------------------------- 记录类

    /** 收到的一个请求 */
    public static class Request {
        /** 原样的路径，如 /login/get_captcha */
        public String path;
        public String query;
        /** 请求头的第一个值，键为小写 */
        public final Map<String, String> headers = new LinkedHashMap<>();
        /** 表单字段（已解码），按请求体中的顺序；同名字段可出现多次 */
        public final List<String[]> fields = new ArrayList<>();
        /** multipart 的各个部分 */
        public final List<Part> parts = new ArrayList<>();
        /** 签名核对结果：true/false，未带 sign 或未核对时为 null */
        public volatile Boolean signValid;
        /** 答复的 HTTP 状态码，答复前为 0 */
        public volatile int responseStatus;

        /** 某字段的第一个值，没有则为 null */
        public String field(String name) {
            for (String[] field : fields) {
                if (field[0].equals(name)) {
                    return field[1];
                }
            }
            return null;
        }

        /** 某请求头的值（名称不分大小写），没有则为 null */
        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.US));
        }

        /** 第一个带文件名的部分 */
        public Part filePart() {
            for (Part part : parts) {
                if (part.filename != null) {
                    return part;
                }
            }
            return null;
        }
    }

    /** multipart 的一个部分 */
    public static class Part {
        public String name;
        public String filename;
        public byte[] data;
    }

    /** 服务端签发的用户 */
    public static class User {
        public long uid;
        public volatile String token;
        public volatile String sidNew;
        public volatile String phone;
    }

    /** 创建的订单 */
    public static class Order {
        public long orderId;
        /** "ali" 或 "wx" */
        public String type;
        public String goodsId;
        /** 支付宝订单串 */
        public String paramStr;
        /** 微信 prepay id */
        public String prepayId;
    }

    private static class OssCredential {
        String accessKeySecret;
        long expiration;
    }

    private static class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(int status, String json) {
            return new Reply(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
