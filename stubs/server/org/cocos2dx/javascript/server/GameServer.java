// 替身（stand-in）：游戏服务端的最小实现（测试范围），在 127.0.0.1 上回答 AccountService 的每个接口、
// 上传接口、OSS 表单上传，并提供文件下载，供本工程在 JVM/Robolectric 下运行。答复均由请求计算得出。
package org.cocos2dx.javascript.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 游戏服务端替身。{@link #start()} 启动（已在运行则返回同一个），并设置系统属性
 * {@code bombcat.baseUrl}、{@code bombcat.ossUploadUrl} 指向自己。
 * 接口答复为 BaseResponse JSON：code 200 为成功，其余为失败并带 message。
 */
public class GameServer {

    public static final String PROP_BASE_URL = "bombcat.baseUrl";
    public static final String PROP_OSS_UPLOAD_URL = "bombcat.ossUploadUrl";

    /** 与应用登记的微信 AppID 一致 */
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
    /** 微信支付商户号与签名密钥（服务端自有） */
    public static final String WX_PARTNER_ID = "1900000109";
    private static final String WX_PAY_KEY = "bombcat-wx-pay-key";
    /** 支付宝应用 id 与签名密钥（服务端自有） */
    public static final String ALI_APP_ID = "2021000000000001";
    private static final String ALI_SIGN_KEY = "bombcat-ali-sign-key";
    /** 上传凭证的 AccessKey 与密钥（服务端自有） */
    public static final String UPLOAD_ACCESS_KEY = "bombcat-upload-ak";
    private static final String UPLOAD_SECRET_KEY = "bombcat-upload-sk";
    /** OSS 的桶名与地域，与 CustomerServiceOssUpload 签名时写入的一致 */
    public static final String OSS_BUCKET = "kittens";
    public static final String OSS_REGION = "cn-shanghai";

    /** 请求签名密钥，与客户端 SignUtil 的默认密钥一致 */
    public static final String SIGN_KEY = "YOUR_SIGN_KEY";
    /** 拦截器加在原字段之前、参与签名的公共参数 */
    private static final List<String> CUSTOMER_PARAMS = Arrays.asList("game_version", "platform");

    /** 普通上传接口（UploadFileCommandIn 的 url） */
    public static final String UPLOAD_PATH = "/upload";
    /** OSS 表单上传地址 */
    public static final String OSS_UPLOAD_PATH = "/oss/upload";

    private static GameServer running;

    private final HttpServer httpServer;
    private final ExecutorService executor;
    private final int port;
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /** 收到的每个请求，按到达顺序 */
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    /** uid → 用户 */
    public final Map<Long, User> users = new ConcurrentHashMap<>();
    /** 创建的订单，按创建顺序 */
    public final List<Order> orders = new CopyOnWriteArrayList<>();
    /** /user/bind_roas_info 记录的 device_id → tdid */
    public final Map<String, String> roasBindings = new ConcurrentHashMap<>();
    /** OSS 中已保存的对象：key → 内容 */
    public final Map<String, byte[]> ossObjects = new ConcurrentHashMap<>();

    private final Map<String, String> captchas = new ConcurrentHashMap<>();
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final Map<String, Long> accountKeys = new ConcurrentHashMap<>();
    private final Map<String, Boolean> uploadTokens = new ConcurrentHashMap<>();
    private final Map<String, OssCredential> ossCredentials = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicLong uidCounter = new AtomicLong(10000);
    private final AtomicLong orderCounter = new AtomicLong(202400000000L);

    private volatile String latestVersionName = "1.0.0";
    private volatile int latestVersionCode = 1;
    private volatile boolean forceUpdate = false;

    private GameServer() throws IOException {
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "game-server");
            thread.setDaemon(true);
            return thread;
        });
        httpServer.setExecutor(executor);
        httpServer.createContext("/", this::handle);
        port = httpServer.getAddress().getPort();
        putBuiltInFiles();
    }

    /**
     * 启动服务端替身；已在运行则直接返回它。设置系统属性指向本服务。
     */
    public static synchronized GameServer start() {
        if (running == null) {
            try {
                GameServer server = new GameServer();
                server.httpServer.start();
                running = server;
            } catch (IOException e) {
                throw new IllegalStateException("服务端替身启动失败", e);
            }
        }
        System.setProperty(PROP_BASE_URL, running.url(""));
        System.setProperty(PROP_OSS_UPLOAD_URL, running.url(OSS_UPLOAD_PATH));
        return running;
    }

    public synchronized void stop() {
        httpServer.stop(0);
        executor.shutdownNow();
        synchronized (GameServer.class) {
            if (running == this) {
                running = null;
                System.clearProperty(PROP_BASE_URL);
                System.clearProperty(PROP_OSS_UPLOAD_URL);
            }
        }
    }

    public int getPort() {
        return port;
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

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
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
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).path.equals(path)) {
                return requests.get(i);
            }
        }
        return null;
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
        credential.accessKeyId = "STS." + randomHex(8);
        credential.accessKeySecret = randomHex(16);
        credential.securityToken = randomHex(24);
        credential.expiration = System.currentTimeMillis() + validMillis;
        ossCredentials.put(credential.accessKeyId, credential);
        JsonObject config = new JsonObject();
        config.addProperty("AccessKeyId", credential.accessKeyId);
        config.addProperty("AccessKeySecret", credential.accessKeySecret);
        config.addProperty("SecurityToken", credential.securityToken);
        config.addProperty("Expiration", utcFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(new Date(credential.expiration)));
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
            reply = Reply.text(500, "Internal Server Error: " + e);
        }
        request.responseStatus = reply.status;
        request.responseBody = new String(reply.body, StandardCharsets.UTF_8);
        Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type", reply.contentType);
        if (reply.body.length == 0) {
            exchange.sendResponseHeaders(reply.status, -1);
        } else {
            exchange.sendResponseHeaders(reply.status, reply.body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply.body);
            out.flush();
        }
        exchange.close();
    }

    private Reply dispatch(Request request) {
        String path = request.path;
        if (path.startsWith("/files/")) {
            return serveBytes(request, files.get(path.substring("/files/".length())));
        }
        if (path.equals(OSS_UPLOAD_PATH)) {
            return "POST".equals(request.method) ? ossUpload(request) : ossError(405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
        }
        if (path.startsWith("/oss/")) {
            return serveBytes(request, ossObjects.get(path.substring("/oss/".length())));
        }
        if (path.equals(UPLOAD_PATH)) {
            return "POST".equals(request.method) ? upload(request) : Reply.text(405, "Method Not Allowed");
        }
        ApiHandler api = apiHandler(path);
        if (api == null) {
            return Reply.text(404, "Not Found");
        }
        if (!"POST".equals(request.method)) {
            return Reply.text(405, "Method Not Allowed");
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
        String captcha = String.format(Locale.US, "%06d", random.nextInt(1000000));
        // “发送”验证码：保存下来，供登录、绑定校验与测试读取
        captchas.put(phone, captcha);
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
        String deviceId = request.field("device_id");
        String tdid = request.field("tdid");
        if (isEmpty(deviceId) || isEmpty(tdid)) {
            return fail(400, "device_id 与 tdid 不能为空");
        }
        roasBindings.put(deviceId, tdid);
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
        user.loginCount++;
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
        if (sent == null || isEmpty(captcha) || !sent.equals(captcha)) {
            return false;
        }
        return captchas.remove(phone, sent);
    }

    // ---------------------------------------------------------------- 订单

    private Reply createAliPay(Request request) {
        String goodsId = request.field("goods_id");
        if (isEmpty(goodsId)) {
            return fail(400, "goods_id 不能为空");
        }
        Order order = newOrder("ali", goodsId, request);
        // 支付宝 App 支付的订单串：按键排序的参数，加上由它们算出的签名
        JsonObject bizContent = new JsonObject();
        bizContent.addProperty("out_trade_no", String.valueOf(order.orderId));
        bizContent.addProperty("subject", "商品" + goodsId);
        bizContent.addProperty("total_amount", order.amount);
        bizContent.addProperty("product_code", "QUICK_MSECURITY_PAY");
        Map<String, String> params = new TreeMap<>();
        params.put("app_id", ALI_APP_ID);
        params.put("biz_content", bizContent.toString());
        params.put("charset", "utf-8");
        params.put("method", "alipay.trade.app.pay");
        params.put("notify_url", url("order/ali_notify"));
        params.put("sign_type", "MD5");
        params.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        params.put("version", "1.0");
        String sign = md5(joinSorted(params, false) + ALI_SIGN_KEY);
        params.put("sign", sign);
        order.paramStr = joinSorted(params, true);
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
        Order order = newOrder("wx", goodsId, request);
        order.prepayId = "wx" + order.orderId + randomHex(4);
        // 微信 App 支付的调起参数，sign = MD5(按键排序的参数 + "&key=" + 商户密钥) 的大写
        Map<String, String> params = new TreeMap<>();
        params.put("appid", WX_APP_ID);
        params.put("partnerid", WX_PARTNER_ID);
        params.put("prepayid", order.prepayId);
        params.put("package", "Sign=WXPay");
        params.put("noncestr", randomHex(16));
        params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        String sign = md5(joinSorted(params, false) + "&key=" + WX_PAY_KEY).toUpperCase(Locale.US);
        JsonObject clientParams = new JsonObject();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            clientParams.addProperty(entry.getKey(), entry.getValue());
        }
        clientParams.addProperty("sign", sign);
        order.clientParams = clientParams.toString();
        JsonObject data = new JsonObject();
        data.add("client_params", clientParams);
        data.addProperty("prepay_id", order.prepayId);
        data.addProperty("order_id", order.orderId);
        return ok(data);
    }

    private Order newOrder(String type, String goodsId, Request request) {
        Order order = new Order();
        order.orderId = orderCounter.incrementAndGet();
        order.type = type;
        order.goodsId = goodsId;
        User user = userByToken(request.header("authorization"));
        order.uid = user != null ? user.uid : parseLong(request.field("uid"));
        order.amount = String.format(Locale.US, "%d.00", Math.abs(goodsId.hashCode() % 100) + 1);
        orders.add(order);
        return order;
    }

    /** WeChat 调起参数的签名校验，供测试核对答复 */
    public static String wxPaySign(Map<String, String> params) {
        Map<String, String> sorted = new TreeMap<>(params);
        sorted.remove("sign");
        return md5(joinSorted(sorted, false) + "&key=" + WX_PAY_KEY).toUpperCase(Locale.US);
    }

    // ---------------------------------------------------------------- 版本与上传凭证

    private Reply checkUpdate(Request request) {
        JsonObject data = new JsonObject();
        data.addProperty("latest_version", latestVersionName);
        data.addProperty("version_code", latestVersionCode);
        data.addProperty("download_url", fileUrl("app.apk"));
        data.addProperty("desc", "新版本 " + latestVersionName + "：修复已知问题，提升稳定性。");
        data.addProperty("force_update", forceUpdate);
        return ok(data);
    }

    private Reply getUploadToken(Request request) {
        // 形如七牛的上传凭证：AccessKey:签名:策略，均为 URL 安全的 Base64，不含引号与反斜杠
        JsonObject policy = new JsonObject();
        policy.addProperty("scope", "bombcat");
        policy.addProperty("deadline", System.currentTimeMillis() / 1000 + 3600);
        String a = request.field("a");
        if (a != null) {
            policy.addProperty("a", a);
        }
        User user = userByToken(request.header("authorization"));
        if (user != null) {
            policy.addProperty("uid", user.uid);
        }
        Base64.Encoder encoder = Base64.getUrlEncoder();
        String encodedPolicy = encoder.encodeToString(policy.toString().getBytes(StandardCharsets.UTF_8));
        String encodedSign = encoder.encodeToString(hmac("HmacSHA1", UPLOAD_SECRET_KEY.getBytes(StandardCharsets.UTF_8), encodedPolicy));
        String token = UPLOAD_ACCESS_KEY + ":" + encodedSign + ":" + encodedPolicy;
        uploadTokens.put(token, Boolean.TRUE);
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
        if (request.parts.isEmpty()) {
            return Reply.json(400, jsonError("需要 multipart/form-data 表单"));
        }
        String token = request.field("token");
        if (token != null && !uploadTokens.containsKey(token)) {
            return Reply.json(401, jsonError("上传凭证无效"));
        }
        Part filePart = null;
        for (Part part : request.parts) {
            if (part.filename != null) {
                filePart = part;
            }
        }
        if (filePart == null) {
            return Reply.json(400, jsonError("缺少文件"));
        }
        String name = filePart.filename;
        int extPos = name.lastIndexOf('.');
        String key = "uploads/" + UUID.randomUUID() + (extPos >= 0 ? name.substring(extPos) : "");
        files.put(key, filePart.data);
        JsonObject fields = new JsonObject();
        for (Part part : request.parts) {
            if (part.filename == null) {
                fields.addProperty(part.name, part.text());
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("key", key);
        data.addProperty("hash", md5(filePart.data));
        data.addProperty("size", filePart.data.length);
        data.addProperty("name", name);
        data.addProperty("field", filePart.name);
        data.addProperty("url", fileUrl(key));
        data.add("fields", fields);
        return Reply.json(200, data.toString());
    }

    /**
     * OSS 的 PostObject（V4 签名）：校验凭证、安全令牌、日期、Policy 条件与签名，
     * 通过后按 success_action_status 答复并保存对象。
     */
    private Reply ossUpload(Request request) {
        if (request.parts.isEmpty()) {
            return ossError(400, "InvalidArgument", "The body of your POST request is not well-formed multipart/form-data.");
        }
        Map<String, String> form = new LinkedHashMap<>();
        Part filePart = null;
        for (Part part : request.parts) {
            if (part.filename != null || "file".equals(part.name)) {
                filePart = part;
            } else {
                form.put(part.name.toLowerCase(Locale.US), part.text());
            }
        }
        if (filePart == null || !"file".equals(filePart.name)) {
            return ossError(400, "InvalidArgument", "The file field is missing.");
        }
        String key = form.get("key");
        String policy = form.get("policy");
        String credentialStr = form.get("x-oss-credential");
        String signature = form.get("x-oss-signature");
        String ossDate = form.get("x-oss-date");
        if (isEmpty(key) || isEmpty(policy) || isEmpty(credentialStr) || isEmpty(signature) || isEmpty(ossDate)) {
            return ossError(400, "InvalidArgument", "Missing required form fields.");
        }
        if (!"OSS4-HMAC-SHA256".equals(form.get("x-oss-signature-version"))) {
            return ossError(400, "InvalidArgument", "Unsupported signature version.");
        }
        String[] scope = credentialStr.split("/");
        if (scope.length != 5 || !OSS_REGION.equals(scope[2]) || !"oss".equals(scope[3]) || !"aliyun_v4_request".equals(scope[4])) {
            return ossError(400, "InvalidArgument", "Invalid x-oss-credential.");
        }
        OssCredential credential = ossCredentials.get(scope[0]);
        if (credential == null) {
            return ossError(403, "InvalidAccessKeyId", "The OSS Access Key Id you provided does not exist in our records.");
        }
        if (!credential.securityToken.equals(form.get("x-oss-security-token"))) {
            return ossError(403, "InvalidSecurityToken", "The security token you provided is invalid.");
        }
        if (credential.expiration <= System.currentTimeMillis()) {
            return ossError(403, "SecurityTokenExpired", "The security token you provided has expired.");
        }
        if (!ossDate.startsWith(scope[1] + "T")) {
            return ossError(400, "InvalidArgument", "x-oss-date does not match the credential date.");
        }
        // 签名：HMAC-SHA256 链 "aliyun_v4"+密钥 → 日期 → 地域 → oss → aliyun_v4_request，再签 policy
        byte[] signingKey = ("aliyun_v4" + credential.accessKeySecret).getBytes(StandardCharsets.UTF_8);
        signingKey = hmac("HmacSHA256", signingKey, scope[1]);
        signingKey = hmac("HmacSHA256", signingKey, OSS_REGION);
        signingKey = hmac("HmacSHA256", signingKey, "oss");
        signingKey = hmac("HmacSHA256", signingKey, "aliyun_v4_request");
        if (!hex(hmac("HmacSHA256", signingKey, policy)).equals(signature)) {
            return ossError(403, "SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided.");
        }
        String policyError = checkOssPolicy(policy, form);
        if (policyError != null) {
            return ossError(403, "AccessDenied", "Invalid according to Policy: " + policyError);
        }
        ossObjects.put(key, filePart.data);
        String status = form.get("success_action_status");
        if ("200".equals(status)) {
            return Reply.of(200, "text/plain", new byte[0]);
        }
        if ("201".equals(status)) {
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<PostResponse><Bucket>" + OSS_BUCKET
                    + "</Bucket><Location>" + url("oss/" + key) + "</Location><Key>" + key
                    + "</Key><ETag>\"" + md5(filePart.data).toUpperCase(Locale.US) + "\"</ETag></PostResponse>";
            return Reply.of(201, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
        }
        return Reply.of(204, "text/plain", new byte[0]);
    }

    /** 返回 null 表示表单满足 Policy，否则为原因 */
    private String checkOssPolicy(String policy, Map<String, String> form) {
        JsonObject policyJson;
        try {
            String decoded = new String(Base64.getDecoder().decode(policy), StandardCharsets.UTF_8);
            policyJson = JsonParser.parseString(decoded).getAsJsonObject();
        } catch (RuntimeException e) {
            return "Policy is not valid JSON.";
        }
        JsonElement expiration = policyJson.get("expiration");
        if (expiration == null) {
            return "Policy missing expiration.";
        }
        Date expiredTime = parseUtc(expiration.getAsString());
        if (expiredTime == null) {
            return "Invalid expiration.";
        }
        if (expiredTime.getTime() <= System.currentTimeMillis()) {
            return "Policy expired.";
        }
        JsonArray conditions = policyJson.getAsJsonArray("conditions");
        if (conditions == null) {
            return "Policy missing conditions.";
        }
        boolean bucketChecked = false;
        for (JsonElement element : conditions) {
            if (!element.isJsonObject()) {
                continue;
            }
            for (Map.Entry<String, JsonElement> condition : element.getAsJsonObject().entrySet()) {
                String name = condition.getKey().toLowerCase(Locale.US);
                String expected = condition.getValue().getAsString();
                if ("bucket".equals(name)) {
                    if (!OSS_BUCKET.equals(expected)) {
                        return "Invalid bucket.";
                    }
                    bucketChecked = true;
                } else if (!expected.equals(form.get(name))) {
                    return "Invalid " + condition.getKey() + ".";
                }
            }
        }
        return bucketChecked ? null : "Policy missing bucket.";
    }

    private static Reply ossError(int status, String code, String message) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n  <Code>" + code + "</Code>\n  <Message>"
                + message + "</Message>\n  <RequestId>" + UUID.randomUUID() + "</RequestId>\n</Error>\n";
        return Reply.of(status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- 文件

    private Reply serveBytes(Request request, byte[] data) {
        if (!"GET".equals(request.method) && !"HEAD".equals(request.method)) {
            return Reply.text(405, "Method Not Allowed");
        }
        if (data == null) {
            return Reply.text(404, "Not Found");
        }
        return Reply.of(200, contentType(request.path), "HEAD".equals(request.method) ? new byte[0] : data);
    }

    private static String contentType(String path) {
        String lower = path.toLowerCase(Locale.US);
        if (lower.endsWith(".png")) {
            return "image/png";
        } else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (lower.endsWith(".mp4")) {
            return "video/mp4";
        } else if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (lower.endsWith(".apk")) {
            return "application/vnd.android.package-archive";
        }
        return "application/octet-stream";
    }

    private void putBuiltInFiles() {
        files.put("thumb.png", png(64, 64, 0xE8, 0x6A, 0x2C));
        // 以下内容只需是各类型开头的小数据块，不必是可播放的媒体
        ByteArrayOutputStream mp4 = new ByteArrayOutputStream();
        byte[] ftyp = {0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '2'};
        mp4.write(ftyp, 0, ftyp.length);
        byte[] mdat = {0, 0, 0, 0x10, 'm', 'd', 'a', 't', 1, 2, 3, 4, 5, 6, 7, 8};
        mp4.write(mdat, 0, mdat.length);
        files.put("gift.mp4", mp4.toByteArray());
        files.put("gift.svga", deflate("{\"version\":\"2.0\",\"params\":{\"viewBoxWidth\":300,\"viewBoxHeight\":300,\"fps\":20,\"frames\":40}}"
                .getBytes(StandardCharsets.UTF_8)));
        byte[] mp3 = new byte[418];
        byte[] id3 = {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0};
        System.arraycopy(id3, 0, mp3, 0, id3.length);
        mp3[10] = (byte) 0xFF;
        mp3[11] = (byte) 0xFB;
        mp3[12] = (byte) 0x90;
        files.put("audio.mp3", mp3);
        byte[] apk = new byte[64 * 1024];
        apk[0] = 'P';
        apk[1] = 'K';
        apk[2] = 3;
        apk[3] = 4;
        for (int i = 4; i < apk.length; i++) {
            apk[i] = (byte) (i * 31);
        }
        files.put("app.apk", apk);
    }

    /** 一张纯色 RGB PNG */
    public static byte[] png(int width, int height, int r, int g, int b) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                raw.write(r);
                raw.write(g);
                raw.write(b);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] signature = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
        out.write(signature, 0, signature.length);
        byte[] header = new byte[13];
        putInt(header, 0, width);
        putInt(header, 4, height);
        header[8] = 8;
        header[9] = 2;
        pngChunk(out, "IHDR", header);
        pngChunk(out, "IDAT", deflate(raw.toByteArray()));
        pngChunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void pngChunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] length = new byte[4];
        putInt(length, 0, data.length);
        out.write(length, 0, 4);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(typeBytes, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        byte[] crcBytes = new byte[4];
        putInt(crcBytes, 0, (int) crc.getValue());
        out.write(crcBytes, 0, 4);
    }

    private static void putInt(byte[] target, int offset, int value) {
        target[offset] = (byte) (value >>> 24);
        target[offset + 1] = (byte) (value >>> 16);
        target[offset + 2] = (byte) (value >>> 8);
        target[offset + 3] = (byte) value;
    }

    private static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            int n = deflater.deflate(buffer);
            out.write(buffer, 0, n);
        }
        deflater.end();
        return out.toByteArray();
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
        Map<String, String> params = new TreeMap<>(request.queryParams);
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

    private Request readRequest(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod().toUpperCase(Locale.US);
        request.path = exchange.getRequestURI().getRawPath();
        request.query = exchange.getRequestURI().getRawQuery();
        for (Map.Entry<String, List<String>> entry : exchange.getRequestHeaders().entrySet()) {
            request.headers.put(entry.getKey().toLowerCase(Locale.US), Collections.unmodifiableList(new ArrayList<>(entry.getValue())));
        }
        request.body = readAll(exchange.getRequestBody());
        String contentType = request.header("content-type");
        if (contentType != null && contentType.toLowerCase(Locale.US).startsWith("multipart/form-data")) {
            parseMultipart(request, contentType);
        } else if (request.body.length > 0) {
            // 拦截器把 Content-Type 一律设为表单，故非 multipart 的请求体都按表单解析
            parseForm(request, new String(request.body, StandardCharsets.UTF_8));
        }
        if (request.query != null) {
            parseQuery(request);
        }
        return request;
    }

    private static void parseForm(Request request, String body) {
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            request.fields.add(new String[]{decode(name), decode(value)});
            request.encodedFields.add(new String[]{name, value});
        }
    }

    private static void parseQuery(Request request) {
        for (String pair : request.query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            request.queryParams.put(decode(eq >= 0 ? pair.substring(0, eq) : pair), decode(eq >= 0 ? pair.substring(eq + 1) : ""));
        }
    }

    private static void parseMultipart(Request request, String contentType) {
        String boundary = null;
        for (String param : contentType.split(";")) {
            String p = param.trim();
            if (p.toLowerCase(Locale.US).startsWith("boundary=")) {
                boundary = p.substring("boundary=".length());
                if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() >= 2) {
                    boundary = boundary.substring(1, boundary.length() - 1);
                }
            }
        }
        if (boundary == null) {
            return;
        }
        byte[] body = request.body;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            // 结束分隔符 "--boundary--"
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start = skipCrlf(body, start);
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd >= 0 && headerEnd <= end) {
                Part part = new Part();
                String headerText = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                for (String line : headerText.split("\r\n")) {
                    int colon = line.indexOf(':');
                    if (colon < 0) {
                        continue;
                    }
                    String name = line.substring(0, colon).trim().toLowerCase(Locale.US);
                    String value = line.substring(colon + 1).trim();
                    part.headers.put(name, value);
                    if ("content-disposition".equals(name)) {
                        part.name = dispositionParam(value, "name");
                        part.filename = dispositionParam(value, "filename");
                    } else if ("content-type".equals(name)) {
                        part.contentType = value;
                    }
                }
                int dataStart = headerEnd + 4;
                byte[] data = new byte[Math.max(0, end - dataStart)];
                System.arraycopy(body, dataStart, data, 0, data.length);
                part.data = data;
                request.parts.add(part);
                if (part.name != null && part.filename == null) {
                    request.fields.add(new String[]{part.name, part.text()});
                }
            }
            pos = next;
        }
    }

    private static String dispositionParam(String disposition, String param) {
        for (String item : disposition.split(";")) {
            String p = item.trim();
            if (p.startsWith(param + "=")) {
                String value = p.substring(param.length() + 1);
                if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
                    value = value.substring(1, value.length() - 1);
                }
                return value.replace("%22", "\"").replace("%0A", "\n").replace("%0D", "\r");
            }
        }
        return null;
    }

    private static int skipCrlf(byte[] data, int pos) {
        if (pos + 1 < data.length && data[pos] == '\r' && data[pos + 1] == '\n') {
            return pos + 2;
        }
        return pos;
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

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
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

    private static long parseLong(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return hex(data);
    }

    /** key1=value1&key2=value2，按给定顺序；encode 为 true 时对值做 URL 编码 */
    private static String joinSorted(Map<String, String> params, boolean encode) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(entry.getKey()).append('=').append(encode ? encode(entry.getValue()) : entry.getValue());
        }
        return builder.toString();
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String md5(String value) {
        return md5(value.getBytes(StandardCharsets.UTF_8));
    }

    public static String md5(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(String algorithm, byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key, algorithm));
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

    private static SimpleDateFormat utcFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format;
    }

    private static Date parseUtc(String value) {
        try {
            return utcFormat(value.contains(".") ? "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" : "yyyy-MM-dd'T'HH:mm:ss'Z'").parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- 记录类

    /** 收到的一个请求 */
    public static class Request {
        public String method;
        /** 原样的路径，如 /login/get_captcha */
        public String path;
        public String query;
        public final Map<String, String> queryParams = new LinkedHashMap<>();
        /** 请求头，键为小写 */
        public final Map<String, List<String>> headers = new LinkedHashMap<>();
        /** 表单字段（已解码），按请求体中的顺序；同名字段可出现多次 */
        public final List<String[]> fields = new ArrayList<>();
        /** 表单字段的原始编码形式，按请求体中的顺序 */
        public final List<String[]> encodedFields = new ArrayList<>();
        /** multipart 的各个部分 */
        public final List<Part> parts = new ArrayList<>();
        public byte[] body;
        /** 签名核对结果：true/false，未带 sign 或未核对时为 null */
        public volatile Boolean signValid;
        /** 答复的 HTTP 状态码，答复前为 0 */
        public volatile int responseStatus;
        public volatile String responseBody;

        /** 某字段的第一个值，没有则为 null */
        public String field(String name) {
            for (String[] field : fields) {
                if (field[0].equals(name)) {
                    return field[1];
                }
            }
            return null;
        }

        /** 某字段的全部值 */
        public List<String> fieldValues(String name) {
            List<String> values = new ArrayList<>();
            for (String[] field : fields) {
                if (field[0].equals(name)) {
                    values.add(field[1]);
                }
            }
            return values;
        }

        /** 表单字段名 → 第一个值 */
        public Map<String, String> fieldMap() {
            Map<String, String> map = new LinkedHashMap<>();
            for (String[] field : fields) {
                if (!map.containsKey(field[0])) {
                    map.put(field[0], field[1]);
                }
            }
            return map;
        }

        /** 某请求头的第一个值（名称不分大小写），没有则为 null */
        public String header(String name) {
            List<String> values = headers.get(name.toLowerCase(Locale.US));
            return values == null || values.isEmpty() ? null : values.get(0);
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

        @Override
        public String toString() {
            return method + " " + path + " " + fieldMap() + " -> " + responseStatus + " " + responseBody;
        }
    }

    /** multipart 的一个部分 */
    public static class Part {
        public String name;
        public String filename;
        public String contentType;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public byte[] data;

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** 服务端签发的用户 */
    public static class User {
        public long uid;
        public volatile String token;
        public volatile String sidNew;
        public volatile String phone;
        public volatile int loginCount;
    }

    /** 创建的订单 */
    public static class Order {
        public long orderId;
        /** "ali" 或 "wx" */
        public String type;
        public String goodsId;
        public long uid;
        public String amount;
        /** 支付宝订单串 */
        public String paramStr;
        /** 微信 prepay id 与调起参数 JSON */
        public String prepayId;
        public String clientParams;
    }

    private static class OssCredential {
        String accessKeyId;
        String accessKeySecret;
        String securityToken;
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

        static Reply of(int status, String contentType, byte[] body) {
            return new Reply(status, contentType, body);
        }

        static Reply json(int status, String json) {
            return new Reply(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
