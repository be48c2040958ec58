/*
 * Wraps HTTP calls to the app's JSON API: JSON POSTs (plain, signed, or with upload progress),
 * GETs, and multipart uploads of images, recorded audio and streamed files or videos. Each public
 * entry point packs its arguments into a small JsonCall object and hands it to captchaAware, which
 * runs it and, when the server asks for a captcha, passes the challenge to CaptchaCoordinator and
 * runs the same call again. Every raw request starts at open, which builds the connection and its
 * common headers, and on success ends at readJson, which turns the response into a JSONObject or a
 * typed exception. Images are shrunk by prepareImage and audio size is checked before any request
 * is made.
 */
package com.ixronor.app;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

public final class ApiClient {
    /**
     * Ceiling for prepareImage output, 2 * 1024 * 1024 = 2,097,152 bytes; it bounds both the
     * quality-lowering loop and the final size check.
     */
    private static final int MAX_PREPARED_IMAGE = 2 * 1024 * 1024;
    private static int MAX_FILE = 20971520;
    private static int MAX_VIDEO = 104857600;

    /**
     * Thrown by readJson only for HTTP 401 on a request that carried a non-empty token, so callers
     * can tell an expired login from a failed anonymous request.
     */
    public static class AuthExpiredException extends Exception {
        public AuthExpiredException(String message) { super(message); }
    }

    /**
     * Thrown by readJson whenever the JSON body's code is account_banned, whatever the HTTP
     * status, carrying the server's message or a default.
     */
    public static class AccountBannedException extends Exception {
        public AccountBannedException(String message) { super(message); }
    }

    /**
     * Thrown by readJson when the body asks for a captcha; captchaAware catches it, so public
     * callers only see it after the retries run out.
     */
    public static class CaptchaRequiredException extends Exception {
        public final String challengeUrl;

        public CaptchaRequiredException(String challengeUrl) {
            super("需要完成人机验证");
            // Null becomes empty so challengeUrl can be read without a null check.
            this.challengeUrl = challengeUrl == null ? "" : challengeUrl;
        }
    }

    /**
     * A request that captchaAware can run again after the user has completed
     * a captcha challenge.
     */
    private interface JsonCall {
        JSONObject run() throws Exception;
    }

    /**
     * Runs the call up to three times. Only CaptchaRequiredException triggers a retry: its URL
     * goes to CaptchaCoordinator.solve, then the same call object runs again, and because each run
     * goes through open, the pass the coordinator holds at that moment is read afresh. Any other
     * exception escapes at once. If all three runs ask for a captcha, the third challenge is still
     * passed to solve and then rethrown.
     */
    private static JSONObject captchaAware(JsonCall call) throws Exception {
        CaptchaRequiredException last = null;
        for (int attempt = 0; attempt < 3; attempt++) {
            try { return call.run(); }
            catch (CaptchaRequiredException challenge) {
                last = challenge;
                CaptchaCoordinator.solve(challenge.challengeUrl);
            }
        }
        throw last == null ? new Exception("人机验证失败，请重试") : last;
    }


    ApiClient() {}


    /**
     * The progress variant with no listener, so it shares its timeouts and captcha retry.
     */
    public static JSONObject postJson(String endpoint, JSONObject body, String token) throws Exception {
        return postJsonProgress(endpoint, body, token, null);
    }

    /**
     * POSTs JSON signed by AppRequestSigner over the exact UTF-8 body bytes
     * that are sent.
     */
    public static JSONObject postJsonSigned(String endpoint, JSONObject body, String token, String scope) throws Exception {
        return captchaAware(new SignedRawCall(endpoint, body, token, scope));
    }

    private static JSONObject postJsonSignedRaw(String endpoint, JSONObject body, String token, String scope) throws Exception {
        // The body is serialised once, so the same array sets Content-Length, feeds the signature
        // and is written; signed bytes and sent bytes are identical.
        byte[] bytes = body.toString().getBytes("UTF-8");
        HttpURLConnection connection = open(endpoint, "POST", token);
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(120000);
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(bytes.length);
        // Signing has to happen before getOutputStream, since request headers cannot be set once
        // the connection is open. The signed path is "/api/v1/" + endpoint, not the full URL built
        // from ApiConfig.BASE_URL.
        AppRequestSigner.apply(connection, "POST", "/api/v1/" + endpoint, bytes, token, scope);
        OutputStream output = null;
        try {
            output = new BufferedOutputStream(connection.getOutputStream());
            output.write(bytes);
            output.flush();
        } finally { closeQuietly(output); }
        // A non-empty token lets readJson turn a 401 into AuthExpiredException.
        return readJson(connection, token != null && token.length() > 0);
    }


    /**
     * Receives whole percentages up to 100 on the thread doing the upload.
     */
    public interface ProgressListener {
        void onProgress(int percent);
    }

    public static JSONObject postJsonProgress(String endpoint, JSONObject body,
                                              String token, ProgressListener listener) throws Exception {
        // On a captcha retry the whole body is sent again, so the listener can see progress start
        // over from a low value.
        return captchaAware(new ProgressPostCall(endpoint, body, token, listener));
    }

    private static JSONObject postJsonProgressRaw(String endpoint, JSONObject body,
                                              String token, ProgressListener listener) throws Exception {
        byte[] bytes = body.toString().getBytes("UTF-8");
        HttpURLConnection connection = open(endpoint, "POST", token);
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(120000);
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(bytes.length);
        OutputStream output = null;
        try {
            output = new BufferedOutputStream(connection.getOutputStream());
            int sent = 0;
            int lastPercent = -1;
            while (sent < bytes.length) {
                // Writes 16 KiB pieces so progress can be reported. For a 40,000-byte body the
                // pieces are 16384, 16384 and 7232 bytes and the listener gets 40, 81 and 100. The
                // long multiplication keeps sent * 100 from overflowing int for bodies over about
                // 21 MB.
                int count = Math.min(16 * 1024, bytes.length - sent);
                output.write(bytes, sent, count);
                sent += count;
                if (listener != null) {
                    int percent = bytes.length == 0 ? 100 : (int) ((sent * 100L) / bytes.length);
                    // Only changes are reported; in a large body several chunks share a percent.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        listener.onProgress(percent);
                    }
                }
            }
            output.flush();
            // An empty body never enters the loop, so this single 100 is its only callback.
            if (listener != null && lastPercent < 100) listener.onProgress(100);
        } finally {
            closeQuietly(output);
        }
        return readJson(connection, token != null && token.length() > 0);
    }

    public static JSONObject get(String endpoint, String token) throws Exception {
        // Uses the 15 s connect and 30 s read timeouts set in open.
        return captchaAware(new GetCall(endpoint, token));
    }

    /**
     * Downsamples the selected image and recompresses it as JPEG of at most
     * MAX_PREPARED_IMAGE bytes.
     */
    public static byte[] prepareImage(ContentResolver resolver, Uri uri) throws Exception {
        // A null uri returns null instead of throwing.
        if (uri == null) return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // First pass reads only the dimensions without allocating pixels; it consumes the stream,
        // so the uri is opened a second time for the real decode.
        bounds.inJustDecodeBounds = true;
        InputStream input = null;
        try {
            input = resolver.openInputStream(uri);
            if (input == null) throw new Exception("无法读取所选图片");
            BitmapFactory.decodeStream(input, null, bounds);
        } finally { closeQuietly(input); }
        // Non-positive dimensions mean BitmapFactory did not recognise the format.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new Exception("无法识别这张图片，请换一张 JPG 或 PNG");
        }
        int sampleSize = 1;
        int largestSide = Math.max(bounds.outWidth, bounds.outHeight);
        while (largestSide / sampleSize > 1600) sampleSize *= 2;
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = sampleSize;
        decode.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = null;
        try {
            input = resolver.openInputStream(uri);
            if (input == null) throw new Exception("无法读取所选图片");
            bitmap = BitmapFactory.decodeStream(input, null, decode);
        } finally { closeQuietly(input); }
        if (bitmap == null) throw new Exception("图片解码失败，请换一张图片");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int quality = 84;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
        // Quality starts at 84 and drops by 10 while the JPEG is over the limit: 84, 74, 64, 54,
        // 44, 34, so at most six encodes. reset() drops the previous attempt so size() measures
        // only the new one.
        while (output.size() > MAX_PREPARED_IMAGE && quality > 38) {
            quality -= 10;
            output.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
        }
        // The bitmap is freed as soon as encoding ends, before the final size check.
        bitmap.recycle();
        byte[] result = output.toByteArray();
        output.close();
        // Rejects the image if the encoder produced nothing or even quality 34 stays over 2 MiB.
        if (result.length <= 0 || result.length > MAX_PREPARED_IMAGE) {
            throw new Exception("图片处理后仍然过大，请选择尺寸更小的图片");
        }
        return result;
    }

    public static JSONObject postMultipart(String endpoint, ContentResolver resolver, Uri uri,
                                           String fileField, java.util.Map<String, String> fields,
                                           String token) throws Exception {
        // The image is prepared once, before captchaAware, so retries resend the same bytes; a
        // null uri sends only the fields.
        return postMultipartBytes(endpoint, uri == null ? null : prepareImage(resolver, uri),
                fileField, fields, token);
    }

    public static JSONObject postMultipartFile(String endpoint, ContentResolver resolver, Uri fileUri,
                                           String fileField, java.util.Map<String, String> fields,
                                           String token) throws Exception {
        // Streams the file under fileField with a cap of 20,971,520 bytes (20 * 1024 * 1024), set
        // in MultipartFileCall.
        return captchaAware(new MultipartFileCall(endpoint, resolver, fileUri, fileField, fields, token));
    }

    public static JSONObject postMultipartVideo(String endpoint, ContentResolver resolver, Uri fileUri,
                                           java.util.Map<String, String> fields,
                                           String token) throws Exception {
        // Always uses the field name "video" and a cap of 104,857,600 bytes (100 * 1024 * 1024).
        return captchaAware(new MultipartVideoCall(endpoint, resolver, fileUri, fields, token));
    }

    /**
     * Streams the file part in chunks, enforcing maxBytes on both the size the
     * provider reports and the bytes actually read.
     */
    private static JSONObject postMultipartStream(String endpoint, ContentResolver resolver, Uri uri,
                                           String fileField, java.util.Map<String, String> fields,
                                           String token, int maxBytes, String tooLargeMessage) throws Exception {
        if (uri == null) throw new Exception("请选择文件");
        String name = fileName(resolver, uri);
        String mime = resolver.getType(uri);
        // Falls back to a generic binary type when the provider reports none.
        if (mime == null || mime.length() == 0) mime = "application/octet-stream";
        long declaredSize = fileSize(resolver, uri);
        // declaredSize is -1 when the provider reports no size, which passes this check; the byte
        // count in the copy loop below is the limit that applies in every case.
        if (declaredSize > maxBytes) throw new Exception(tooLargeMessage);
        String boundary = "----NovaChatFile" + System.currentTimeMillis();
        HttpURLConnection connection = open(endpoint, "POST", token);
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(300000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Chunked mode because the body length is not known without reading the file; the read
        // timeout is raised to 300 s for large uploads.
        connection.setChunkedStreamingMode(16 * 1024);
        InputStream input = null;
        OutputStream output = null;
        try {
            output = new BufferedOutputStream(connection.getOutputStream());
            if (fields != null) for (java.util.Map.Entry<String, String> e : fields.entrySet()) {
                writeField(output, boundary, e.getKey(), e.getValue() == null ? "" : e.getValue());
            }
            // Quotes, CR and LF in the display name become underscores so the name cannot end the
            // filename value or the header line; my"file.pdf becomes my_file.pdf.
            String safeName = name.replace("\"", "_").replace("\r", "_").replace("\n", "_");
            write(output, "--" + boundary + "\r\n");
            write(output, "Content-Disposition: form-data; name=\"" + fileField
                    + "\"; filename=\"" + safeName + "\"\r\n");
            write(output, "Content-Type: " + mime + "\r\n\r\n");
            InputStream source = resolver.openInputStream(uri);
            if (source == null) throw new Exception("无法读取文件");
            input = new BufferedInputStream(source);
            byte[] buffer = new byte[16 * 1024];
            long total = 0;
            // Counts bytes as they are read, so a file larger than its declared size, or with
            // none, is stopped once it passes maxBytes, and the request fails part-way.
            for (int read; (read = input.read(buffer)) != -1;) {
                total += read;
                if (total > maxBytes) throw new Exception(tooLargeMessage);
                output.write(buffer, 0, read);
            }
            write(output, "\r\n--" + boundary + "--\r\n");
            output.flush();
        } catch (Throwable failure) {
            closeQuietly(input);
            closeQuietly(output);
            connection.disconnect();
            throw failure;
        }
        closeQuietly(input);
        closeQuietly(output);
        return readJson(connection, token != null && token.length() > 0);
    }

    /**
     * Reads OpenableColumns.DISPLAY_NAME from the provider; a failed query, missing column, or
     * null or empty name gives the default name.
     */
    private static String fileName(ContentResolver resolver, Uri uri) {
        String result = "文件";
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) result = cursor.getString(index);
            }
        } catch (Exception ignored) {
        } finally { if (cursor != null) cursor.close(); }
        return result == null || result.length() == 0 ? "文件" : result;
    }

    /**
     * Returns the provider's OpenableColumns.SIZE, or -1 when the query fails, there is no row or
     * column, or the value is null.
     */
    private static long fileSize(ContentResolver resolver, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (index >= 0 && !cursor.isNull(index)) return cursor.getLong(index);
            }
        } catch (Exception ignored) {
        } finally { if (cursor != null) cursor.close(); }
        return -1;
    }

    public static JSONObject postMultipartBytes(String endpoint, byte[] fileData,
                                           String fileField, java.util.Map<String, String> fields,
                                           String token) throws Exception {
        // No size check here; whatever bytes arrive are sent as novachat.jpg.
        return captchaAware(new MultipartImageCall(endpoint, fileData, fileField, fields, token));
    }

    /**
     * Uploads recorded voice bytes as "voice.m4a" (audio/mp4) in the "audio" field.
     */
    public static JSONObject postMultipartAudioBytes(String endpoint, byte[] fileData,
                                           java.util.Map<String, String> fields,
                                           String token) throws Exception {
        // Both checks run before captchaAware, so an empty or oversized recording fails without
        // any request; the cap is 20,971,520 bytes (20 * 1024 * 1024).
        if (fileData == null || fileData.length == 0) throw new Exception("录音内容为空");
        if (fileData.length > 20971520) throw new Exception("语音不能超过20MB");
        return captchaAware(new MultipartAudioCall(endpoint, fileData, fields, token));
    }

    private static JSONObject postMultipartRaw(String endpoint, byte[] fileData,
                                           String fileField, String fileName, String mimeType,
                                           java.util.Map<String, String> fields,
                                           String token) throws Exception {
        // Everything but the file bytes is built in memory first, so the exact Content-Length is
        // known for fixed-length streaming. Example: a 500-byte prefix, 100,000 data bytes and the
        // 33-byte suffix (4 + a 25-character boundary with a 13-digit clock + 4) give 100,533.
        String boundary = "----NovaChat" + System.currentTimeMillis();
        ByteArrayOutputStream bodyPrefix = new ByteArrayOutputStream();
        if (fields != null) for (java.util.Map.Entry<String, String> e : fields.entrySet()) {
            writeField(bodyPrefix, boundary, e.getKey(), e.getValue() == null ? "" : e.getValue());
        }
        // Null or empty data writes no file part, leaving only the text fields and the closing
        // boundary.
        if (fileData != null && fileData.length > 0) {
            // A null file name becomes "file"; otherwise the same quote, CR and LF replacement as
            // in postMultipartStream applies.
            String safeName = fileName == null ? "file" : fileName.replace("\"", "_").replace("\r", "_").replace("\n", "_");
            write(bodyPrefix, "--" + boundary + "\r\n");
            write(bodyPrefix, "Content-Disposition: form-data; name=\"" + fileField
                    + "\"; filename=\"" + safeName + "\"\r\n");
            write(bodyPrefix, "Content-Type: " + mimeType + "\r\n\r\n");
        }
        byte[] prefix = bodyPrefix.toByteArray();
        byte[] suffix = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
        int contentLength = prefix.length + (fileData == null ? 0 : fileData.length) + suffix.length;
        HttpURLConnection connection = open(endpoint, "POST", token);
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(120000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        connection.setFixedLengthStreamingMode(contentLength);
        OutputStream output = null;
        try {
            output = connection.getOutputStream();
            output.write(prefix);
            if (fileData != null && fileData.length > 0) output.write(fileData);
            output.write(suffix);
            output.flush();
        } finally { closeQuietly(output); }
        return readJson(connection, token != null && token.length() > 0);
    }

    /**
     * One text part: boundary line, Content-Disposition with the field name, a blank line, then
     * the value; name and value are written as given.
     */
    private static void writeField(OutputStream output, String boundary, String name, String value) throws Exception {
        write(output, "--" + boundary + "\r\n");
        write(output, "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
        write(output, value + "\r\n");
    }

    private static void write(OutputStream output, String text) throws Exception {
        // All multipart text is written as UTF-8 to match the JSON bodies.
        output.write(text.getBytes("UTF-8"));
    }

    /**
     * Joins ApiConfig.BASE_URL and endpoint, sets default timeouts that most callers then
     * override, disables caches and adds the shared headers. It does not connect; the first
     * getOutputStream or getResponseCode does.
     */
    private static HttpURLConnection open(String endpoint, String method, String token) throws Exception {
        URL url = new URL(ApiConfig.BASE_URL + endpoint);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("X-Nova-Captcha-Capable", "1");
        connection.setRequestProperty("X-Nova-App-Version", "5.4.0.44");
        // A failed device id lookup is swallowed, so the request goes out with no device header
        // instead of failing.
        try {
            String deviceId = DeviceIdentity.id(NovaApplication.appContext());
            if (deviceId != null && deviceId.length() > 0) {
                connection.setRequestProperty("X-Nova-Device-ID", deviceId);
            }
        } catch (Throwable ignored) {}
        // Read on every open, so a call rerun by captchaAware carries the pass current at that
        // time.
        String captchaPass = CaptchaCoordinator.currentPass();
        if (captchaPass.length() > 0) {
            connection.setRequestProperty("X-Nova-Captcha-Pass", captchaPass);
        }
        if (token != null && token.length() > 0) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        return connection;
    }

    /**
     * Reads the success stream for statuses 200 to 399 and the error stream otherwise, then checks
     * in a fixed order: captcha, ban, expired login, other non-2xx. So a 401 carrying
     * captcha_required raises CaptchaRequiredException, not AuthExpiredException.
     */
    private static JSONObject readJson(HttpURLConnection connection, boolean hadToken) throws Exception {
        InputStream input = null;
        try {
            int status = connection.getResponseCode();
            input = status >= 200 && status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (input == null) throw new Exception("服务器没有返回内容（HTTP " + status + "）");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
            String text = output.toString("UTF-8").trim();
            if (text.length() == 0) throw new Exception("服务器返回空内容（HTTP " + status + "）");
            // Only text beginning with '{' is parsed; text beginning with '<' is reported as an
            // HTML error page and anything else as non-JSON.
            if (!text.startsWith("{")) {
                if (text.startsWith("<")) {
                    throw new Exception("服务器接口返回网页错误（HTTP " + status + "），请检查服务端接口文件是否已上传到正确目录");
                }
                throw new Exception("服务器返回的不是JSON数据（HTTP " + status + "）");
            }
            JSONObject body = new JSONObject(text);
            // A captcha_required code with an empty captcha_url is not treated as a captcha and
            // falls through to the later checks.
            if ("captcha_required".equals(body.optString("code"))
                    && body.optString("captcha_url").length() > 0) {
                throw new CaptchaRequiredException(body.optString("captcha_url"));
            }
            if ("account_banned".equals(body.optString("code"))) {
                throw new AccountBannedException(body.optString("message", "账号已被封禁"));
            }
            if (status == 401 && hadToken) {
                throw new AuthExpiredException(body.optString("message", "登录已失效，请重新登录"));
            }
            // 3xx responses reach here with a parsed body and are reported as failures using the
            // server's message if present.
            if (status < 200 || status >= 300) throw new Exception(body.optString("message", "请求失败（HTTP " + status + "）"));
            return body;
        } finally { closeQuietly(input); connection.disconnect(); }
    }

    /**
     * Close errors are ignored so cleanup never hides the exception or result already in hand.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try { closeable.close(); } catch (Exception ignored) {}
    }

    // Deferred requests that captchaAware can run again after a captcha.

    static class SignedRawCall implements JsonCall {
        private final String endpoint;
        private final JSONObject body;
        private final String token;
        private final String scope;
        SignedRawCall(String endpoint, JSONObject body, String token, String scope) {
            this.endpoint = endpoint; this.body = body; this.token = token; this.scope = scope;
        }
        /**
         * Each run serialises body again, so a retry signs and sends the body's contents at that
         * moment.
         */
        @Override public JSONObject run() throws Exception { return postJsonSignedRaw(endpoint, body, token, scope); }
    }

    /**
     * Keeps one listener across retries, so it hears every attempt.
     */
    static class ProgressPostCall implements JsonCall {
        private final String endpoint;
        private final JSONObject body;
        private final String token;
        private final ProgressListener listener;
        ProgressPostCall(String endpoint, JSONObject body, String token, ProgressListener listener) {
            this.endpoint = endpoint; this.body = body; this.token = token; this.listener = listener;
        }
        @Override public JSONObject run() throws Exception { return postJsonProgressRaw(endpoint, body, token, listener); }
    }

    /**
     * Gets a fresh connection from open on every run; with no body to send, readJson's
     * getResponseCode is what connects.
     */
    static class GetCall implements JsonCall {
        private final String endpoint;
        private final String token;
        GetCall(String endpoint, String token) { this.endpoint = endpoint; this.token = token; }
        @Override public JSONObject run() throws Exception { return readJson(open(endpoint, "GET", token), token != null && token.length() > 0); }
    }

    /**
     * Sends under the fixed name novachat.jpg as image/jpeg, reusing the same byte array on every
     * retry.
     */
    static class MultipartImageCall implements JsonCall {
        private final String endpoint;
        private final byte[] fileData;
        private final String fileField;
        private final java.util.Map fields;
        private final String token;
        MultipartImageCall(String endpoint, byte[] fileData, String fileField,
                           java.util.Map fields, String token) {
            this.endpoint = endpoint;
            this.fileData = fileData;
            this.fileField = fileField;
            this.fields = fields;
            this.token = token;
        }
        @Override
        public JSONObject run() throws Exception {
            return postMultipartRaw(endpoint, fileData, fileField, "novachat.jpg",
                    "image/jpeg", fields, token);
        }
    }

    /**
     * Always uses the field "audio", file name voice.m4a and type audio/mp4.
     */
    static class MultipartAudioCall implements JsonCall {
        private final String endpoint;
        private final byte[] fileData;
        private final java.util.Map fields;
        private final String token;
        MultipartAudioCall(String endpoint, byte[] fileData, java.util.Map fields, String token) {
            this.endpoint = endpoint; this.fileData = fileData; this.fields = fields; this.token = token;
        }
        @Override
        public JSONObject run() throws Exception {
            return postMultipartRaw(endpoint, fileData, "audio", "voice.m4a",
                    "audio/mp4", fields, token);
        }
    }

    /**
     * Reopens the uri on every run, so a retry streams and counts the file from the start.
     */
    static class MultipartFileCall implements JsonCall {
        private final String endpoint;
        private final ContentResolver resolver;
        private final Uri fileUri;
        private final String fileField;
        private final java.util.Map fields;
        private final String token;
        MultipartFileCall(String endpoint, ContentResolver resolver, Uri fileUri, String fileField, java.util.Map fields, String token) {
            this.endpoint = endpoint; this.resolver = resolver; this.fileUri = fileUri; this.fileField = fileField; this.fields = fields; this.token = token;
        }
        @Override
        public JSONObject run() throws Exception { return postMultipartStream(endpoint, resolver, fileUri, fileField, fields, token, 20971520, "文件不能超过20MB"); }
    }

    /**
     * Same streaming path as MultipartFileCall, with the video field name and the larger cap.
     */
    static class MultipartVideoCall implements JsonCall {
        private final String endpoint;
        private final ContentResolver resolver;
        private final Uri fileUri;
        private final java.util.Map fields;
        private final String token;
        MultipartVideoCall(String endpoint, ContentResolver resolver, Uri fileUri, java.util.Map fields, String token) {
            this.endpoint = endpoint; this.resolver = resolver; this.fileUri = fileUri; this.fields = fields; this.token = token;
        }
        @Override
        public JSONObject run() throws Exception { return postMultipartStream(endpoint, resolver, fileUri, "video", fields, token, 104857600, "视频不能超过100MB"); }
    }
}
