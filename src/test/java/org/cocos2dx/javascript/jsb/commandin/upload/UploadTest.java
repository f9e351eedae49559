/*
 * Robolectric tests of the uploadFile command in its two modes, plus its failure cases. url mode
 * posts a multipart form to the local GameServer, and ossConfig mode takes a config issued by the
 * same server and uploads the object to its OSS path. setUp starts the server, clears Script's
 * responses and writes a small known file to the cache directory, whose path every request uses.
 * Replies are read through Script.lastResponse: ok() requires code 200 and returns params, and
 * assertFail requires code 100 with an exact message.
 */
package org.cocos2dx.javascript.jsb.commandin.upload;

import org.cocos2dx.javascript.Script;
import org.cocos2dx.javascript.server.GameServer;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import static org.cocos2dx.javascript.jsb.commandin.pay.PayTest.waitFor;
import static org.junit.Assert.*;

/**
 * 上传文件：按 url 的 multipart 表单上传，或按 ossConfig 签名后上传到 OSS。
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /**
     * Not real image data: a short UTF-8 string whose bytes are compared byte for byte after each
     * upload.
     */
    private static final byte[] CONTENT = "头像图片".getBytes(StandardCharsets.UTF_8);

    private GameServer server;
    private String path;

    @Before
    public void setUp() throws Exception {
        server = GameServer.start();
        Script.clear();
        // The OSS test expects the object URL to end in .jpg, matching this file's extension.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "avatar.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(CONTENT);
        }
        path = file.getPath();
    }

    @Test
    public void urlModePostsFormAndFileAndAnswersTheServerReply() throws Exception {
        // Sends field name avatar and form field uid=42; the server's reply echoes both back under
        // params.data.
        Script.request("uploadFile", "{\"url\":\"" + server.url(GameServer.UPLOAD_PATH) + "\",\"name\":\"avatar\","
                + "\"filePath\":\"" + path + "\",\"formData\":{\"uid\":\"42\"}}");
        JSONObject params = ok();
        assertEquals("completed", params.getString("status"));
        assertEquals(200, params.getInt("code"));
        JSONObject data = params.getJSONObject("data");
        assertEquals("avatar", data.getString("field"));
        assertEquals("42", data.getJSONObject("fields").getString("uid"));
        // The server returns the stored file's key, and the stored bytes must equal CONTENT.
        assertArrayEquals(CONTENT, server.getFile(data.getString("key")));
    }

    @Test
    public void ossModeFailsWhenExpiredElseAnswersTheObjectUrl() throws Exception {
        // The post count is recorded first, so the equality check below proves an expired config
        // never posts.
        int posts = server.requests(GameServer.OSS_UPLOAD_PATH).size();
        // issueOssConfig(-1000) yields a config the command treats as already expired.
        Script.request("uploadFile", "{\"filePath\":\"" + path + "\",\"ossConfig\":" + server.issueOssConfig(-1000) + "}");
        JSONObject response = Script.lastResponse();
        assertEquals(100, response.getInt("code"));
        assertEquals("上传凭证已过期", response.getString("message"));
        // The failure still carries params, with credentialExpired set to true.
        assertTrue(response.getJSONObject("params").getBoolean("credentialExpired"));
        assertEquals(posts, server.requests(GameServer.OSS_UPLOAD_PATH).size());

        Script.request("uploadFile", "{\"filePath\":\"" + path + "\",\"ossConfig\":" + server.issueOssConfig(600000) + "}");
        String url = ok().getString("url");
        String prefix = server.url("oss") + "/customer_service/";
        assertTrue(url, url.startsWith(prefix) && url.endsWith(".jpg"));
        // The object key is the URL minus the server's oss/ prefix, and the stored object must
        // equal CONTENT.
        assertArrayEquals(CONTENT, server.ossObjects.get(url.substring(server.url("oss/").length())));
    }

    /** 回复说有 100 字节，只给 2 字节就断开：读回复出错也答失败 */
    @Test
    public void urlModeFailsWhenTheReplyBreaksOff() throws Exception {
        // Port 0 picks any free port. A backlog of 1 on loopback is enough for the single upload.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket client = socket.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
                    long length = 0;
                    // Reads request headers up to the blank line that ends them.
                    for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                        if (line.toLowerCase().startsWith("content-length:")) {
                            // substring(15) drops the 15 characters of content-length:, so
                            // "Content-Length: 123" gives 123 after trimming.
                            length = Long.parseLong(line.substring(15).trim());
                        }
                    }
                    // Skips the request body so the whole upload is consumed before the reply is
                    // written.
                    in.skip(length);
                    // The reply claims 100 body bytes but sends only the 2 bytes {}. The socket
                    // then closes when the try block exits.
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{}".getBytes(StandardCharsets.ISO_8859_1));
                } catch (IOException ignored) {
                }
            }).start();
            Script.request("uploadFile", "{\"url\":\"http://127.0.0.1:" + socket.getLocalPort() + "/upload\",\"filePath\":\"" + path + "\"}");
            // The wait stays inside the try so the server socket is still open while the upload
            // runs.
            waitFor(() -> Script.lastResponse() != null);
        }
        // Only the prefix 文件上传失败 is checked; whatever follows it is not.
        assertTrue(Script.lastResponse().getString("message").startsWith("文件上传失败"));
    }

    @Test
    public void missingUrlOrPathOrFileFails() throws Exception {
        int posts = server.requests(GameServer.UPLOAD_PATH).size();
        // Each request lacks just one thing: first the url, then the filePath, then an existing
        // file.
        Script.request("uploadFile", "{\"filePath\":\"" + path + "\"}");
        assertFail("上传地址不能为空");
        Script.request("uploadFile", "{\"url\":\"" + server.url(GameServer.UPLOAD_PATH) + "\"}");
        assertFail("文件路径不能为空");
        // Appending .none gives a path where no file exists.
        Script.request("uploadFile", "{\"url\":\"" + server.url(GameServer.UPLOAD_PATH) + "\",\"filePath\":\"" + path + ".none\"}");
        assertFail("文件不存在或路径无效");
        // None of the three invalid requests reached the upload endpoint.
        assertEquals(posts, server.requests(GameServer.UPLOAD_PATH).size());
    }

    private static JSONObject ok() throws Exception {
        JSONObject response = Script.lastResponse();
        assertEquals(response.toString(), 200, response.getInt("code"));
        return response.getJSONObject("params");
    }

    private static void assertFail(String message) throws Exception {
        JSONObject response = Script.lastResponse();
        assertEquals(100, response.getInt("code"));
        assertEquals(message, response.getString("message"));
    }
}
