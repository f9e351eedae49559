/*
 * Runs the uploadFile command. onCommand validates url, filePath and the file, then either uses
 * the given url, name and formData or, when ossConfig is present, replaces them with signed fields
 * and the fixed storage endpoint. uploadFile sends one multipart POST asynchronously through a
 * lazily built OkHttpClient, and each result from the network thread is posted to the main looper
 * before fail or success runs. With ossConfig, failures omit exception text and report whether the
 * credential expired; without it, a successful body is returned as JSON when it parses, else as a
 * string.
 */
package org.cocos2dx.javascript.jsb.commandin.upload;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.cocos2dx.javascript.jsb.core.BaseCommandIn;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadFileCommandIn extends BaseCommandIn {

    private static final String TAG = "UploadFileCommand";

    /**
     * 上传文件的URL地址
     */
    public String url;

    /**
     * 上传文件的字段名称
     */
    public String name;
    /**
     * 文件的本地路径
     */
    public String filePath;
    /**
     * 表单数据
     */
    public Map<String, String> formData;

    /**
     * When non-null, the url check is skipped, the credential's expiry is tested before any
     * network call, and url, name and formData are overwritten, so caller values for them are
     * ignored.
     */
    public CustomerServiceOssUpload ossConfig;

    /**
     * Gson skips transient fields; both are created on the first onCommand and reused if the same
     * instance runs again.
     */
    private transient OkHttpClient mHttpClient;
    private transient Handler mMainHandler;
    /**
     * Public address of the uploaded object: domain without trailing slashes plus the generated
     * key, reported only on OSS success.
     */
    private String resourceUrl;

    @Override
    public String getCommandName() {
        return "uploadFile";
    }

    @Override
    public void onCommand() {
        // A missing url is allowed only with ossConfig, which supplies its own endpoint.
        if (this.ossConfig == null && TextUtils.isEmpty(url)) {
            fail("上传地址不能为空");
            return;
        }
        if (TextUtils.isEmpty(filePath)) {
            fail("文件路径不能为空");
            return;
        }
        File file = new File(filePath);
        if (!file.exists() || !file.isFile()) {
            fail("文件不存在或路径无效");
            return;
        }
        if (ossConfig != null) {
            try {
                if (ossConfig.isExpired()) {
                    // credentialExpired is set before fail so the caller can tell an expired
                    // credential from other failures.
                    addResult("credentialExpired", true);
                    fail("上传凭证已过期");
                    return;
                }
                formData = ossConfig.createFormData(file);
                url = CustomerServiceOssUpload.UPLOAD_URL;
                name = "file";
                resourceUrl = ossConfig.domain.replaceAll("/+$", "") + "/" + formData.get("key");
            } catch (Exception e) {
                fail("上传凭证无效");
                return;
            }
        }
        if (TextUtils.isEmpty(name)) {
            name = "file";
        }
        if (mHttpClient == null) {
            mHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
        }
        if (mMainHandler == null) {
            mMainHandler = new Handler(Looper.getMainLooper());
        }
        uploadFile(file);
    }

    private void uploadFile(File file) {
        try {
            MultipartBody.Builder requestBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);
            // Entries with a null key or value are dropped without error.
            if (formData != null && !formData.isEmpty()) {
                for (Map.Entry<String, String> entry : formData.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (key != null && value != null) {
                        requestBuilder.addFormDataPart(key, value);
                    }
                }
            }
            MediaType mediaType = MediaType.parse("application/octet-stream");
            RequestBody fileRequestBody = RequestBody.create(mediaType, file);
            // The file part is added after every form field, so in the OSS case it follows policy
            // and signature.
            requestBuilder.addFormDataPart(name, file.getName(), fileRequestBody);
            Log.d(TAG, "添加文件字段: " + name + " = " + file.getName());
            RequestBody requestBody = requestBuilder.build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();
            // enqueue returns at once, and the callbacks run on an OkHttp worker thread, which is
            // why each result goes through postToMainThread.
            mHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (ossConfig != null) {
                        postToMainThread(() -> fail("文件上传失败"));
                        return;
                    }
                    Log.e(TAG, "上传失败: " + e.getMessage(), e);
                    postToMainThread(() -> fail("文件上传失败: " + e.getMessage()));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // The body is read to a string on the worker thread; the posted lambdas
                        // use only that string and the status code, both still valid after finally
                        // closes the body.
                        String responseBody = response.body() != null ? response.body().string() : "";
                        if (ossConfig != null) {
                            // Expiry is detected only from these two error codes in the XML body,
                            // so any other non-2xx response reports credentialExpired as false.
                            boolean expired = responseBody.contains("<Code>SecurityTokenExpired</Code>") || responseBody.contains("<Code>ExpiredToken</Code>");
                            postToMainThread(() -> {
                                clear();
                                if (response.isSuccessful()) {
                                    addResult("status", "completed");
                                    addResult("code", response.code());
                                    addResult("url", resourceUrl);
                                    success();
                                } else {
                                    addResult("credentialExpired", expired);
                                    fail("上传失败，HTTP状态码: " + response.code());
                                }
                            });
                            return;
                        }
                        Log.i(TAG, "上传响应码: " + response.code() + ", 响应体: " + responseBody);
                        // Any 2xx counts as success; the body is parsed once here only to decide
                        // whether data goes out as a JSON tree or as a plain string.
                        if (response.isSuccessful()) {
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(responseBody);
                            } catch (JSONException e) {
                                Log.w(TAG, "响应不是JSON格式: " + responseBody);
                            }
                            final JSONObject finalJsonObject = jsonObject;
                            postToMainThread(() -> {
                                clear();
                                addResult("status", "completed");
                                addResult("code", response.code());
                                if (finalJsonObject != null) {
                                    // Gson would write the JSONObject's internal field (nameValuePairs), so the
                                    // body goes out as a JsonElement.
                                    addResult("data", JsonParser.parseString(responseBody));
                                } else {
                                    addResult("data", responseBody);
                                }
                                success();
                            });
                        } else {
                            postToMainThread(() -> fail("上传失败，HTTP状态码: " + response.code()));
                        }
                    } catch (IOException e) {
                        // A read error fails the command as onFailure does; only without ossConfig
                        // does the message carry the exception text.
                        if (ossConfig == null) {
                            postToMainThread(() -> fail("文件上传失败: " + e.getMessage()));
                            return;
                        }
                        postToMainThread(() -> fail("文件上传失败"));
                    } finally {
                        // Runs on every path, including after a return.
                        if (response.body() != null) {
                            response.body().close();
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Reached when building the request throws, for example on a malformed url. No
            // callback ran, so fail is called directly on the current thread.
            if (ossConfig != null) {
                fail("构建上传请求失败");
                return;
            }
            Log.e(TAG, "构建上传请求失败: " + e.getMessage(), e);
            fail("构建上传请求失败: " + e.getMessage());
        }
    }

    private void postToMainThread(Runnable runnable) {
        // Without a handler, the runnable runs at once on the calling thread.
        if (mMainHandler != null) {
            mMainHandler.post(runnable);
        } else {
            runnable.run();
        }
    }
}
