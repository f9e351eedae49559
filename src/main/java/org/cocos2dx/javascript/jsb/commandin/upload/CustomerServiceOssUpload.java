/*
 * Holds temporary upload credentials and turns them into the signed fields of a form POST upload
 * to object storage. The caller checks isExpired first. createFormData then names the object with
 * a random UUID under directory, writes a Base64 JSON policy whose conditions are the bucket and
 * each field, and signs it with a key chained through HMAC-SHA256 steps. Both methods share
 * utcFormat for UTC dates.
 */
package org.cocos2dx.javascript.jsb.commandin.upload;

import android.util.Base64;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerServiceOssUpload {
    @SerializedName("AccessKeyId")
    public String accessKeyId;
    @SerializedName("AccessKeySecret")
    public String accessKeySecret;
    @SerializedName("SecurityToken")
    public String securityToken;
    @SerializedName("Expiration")
    public String expiration;
    public String domain;
    public String directory;

    /**
     * Read once when the class loads, so a later change to the system property has no effect; the
     * default applies when the property is unset.
     */
    static final String UPLOAD_URL = System.getProperty("bombcat.ossUploadUrl", "https://kittens.oss-cn-shanghai.aliyuncs.com");
    private static final String SIGNATURE_VERSION = "OSS4-HMAC-SHA256";
    private static final String REGION = "cn-shanghai";

    /**
     * Parses expiration strictly as UTC, using the millisecond pattern only when the text contains
     * a dot. The credential counts as expired at or after that instant, and unparseable text or
     * leftover trailing text throws instead.
     */
    boolean isExpired() {
        SimpleDateFormat expiredFormat = utcFormat(expiration.contains(".") ? "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" : "yyyy-MM-dd'T'HH:mm:ss'Z'");
        ParsePosition position = new ParsePosition(0);
        Date expiredTime = expiredFormat.parse(expiration, position);
        if (expiredTime != null && position.getIndex() == expiration.length()) {
            return expiredTime.getTime() <= System.currentTimeMillis();
        }
        throw new IllegalArgumentException("上传凭证过期时间无效");
    }

    Map<String, String> createFormData(File file) throws GeneralSecurityException, JSONException {
        Date date = new Date();
        String dateStamp = utcFormat("yyyyMMdd").format(date);
        // One Date feeds both dateStamp and x-oss-date, so the credential scope and the timestamp
        // cannot fall on different days.
        String xOssCredential = accessKeyId + "/" + dateStamp + "/" + REGION + "/oss/aliyun_v4_request";
        String fileName = file.getName();
        int extPos = fileName.lastIndexOf('.');
        // photo.jpg gives .jpg, a.tar.gz gives .gz, and a name without a dot gives an empty
        // extension.
        String ext = extPos >= 0 ? fileName.substring(extPos) : "";
        // Trailing slashes are stripped before one is added, so directory a/b// yields
        // a/b/<uuid>.jpg.
        String key = directory.replaceAll("/+$", "") + "/" + UUID.randomUUID() + ext;
        Map<String, String> formData = new LinkedHashMap<>();
        formData.put("key", key);
        formData.put("x-oss-signature-version", SIGNATURE_VERSION);
        formData.put("x-oss-credential", xOssCredential);
        formData.put("x-oss-date", utcFormat("yyyyMMdd'T'HHmmss'Z'").format(date));
        formData.put("x-oss-security-token", securityToken);
        formData.put("success_action_status", "200");
        // Policy and signature are put only after this loop, so the conditions cover the bucket
        // and the six fields above, not themselves.
        JSONArray conditions = new JSONArray();
        conditions.put(new JSONObject().put("bucket", "kittens"));
        for (Map.Entry<String, String> entry : formData.entrySet()) {
            conditions.put(new JSONObject().put(entry.getKey(), entry.getValue()));
        }
        String policy = Base64.encodeToString(new JSONObject()
                .put("expiration", expiration)
                .put("conditions", conditions)
                .toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // Each HMAC output keys the next, narrowing the prefixed secret by date, region, service
        // and request type; the final key signs the Base64 policy text, not the raw JSON.
        byte[] signingKey = ("aliyun_v4" + accessKeySecret).getBytes(StandardCharsets.UTF_8);
        String hex = "0123456789abcdef";
        signingKey = hmac(signingKey, dateStamp);
        signingKey = hmac(signingKey, REGION);
        signingKey = hmac(signingKey, "oss");
        signingKey = hmac(signingKey, "aliyun_v4_request");
        byte[] value = hmac(signingKey, policy);
        StringBuilder signature = new StringBuilder(value.length * 2);
        // Each byte becomes two lowercase hex digits, high nibble first: 0xA3 becomes a3, so the
        // 32-byte digest gives 64 characters.
        for (byte b : value) {
            signature.append(hex.toCharArray()[(b & 0xFF) >>> 4]).append(hex.toCharArray()[b & 0xF]);
        }
        formData.put("policy", policy);
        formData.put("x-oss-signature", signature.toString());
        return formData;
    }

    private static SimpleDateFormat utcFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format;
    }

    private static byte[] hmac(byte[] key, String data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }
}
