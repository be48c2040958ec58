/*
 * Signs HTTP requests and sets the results as request headers. It hashes the body, joins the
 * method, path, timestamp, nonce, body hash and an optional body-scope hash with newlines, and
 * HMAC-SHA256s that payload. The key is the unmasked app secret. For scope "music" the key is
 * instead an HMAC of the secret over a label plus the body scope. The music* methods derive their
 * keys the same way, each with its own label and the given id.
 */
package com.ixronor.app;

import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class AppRequestSigner {
    // Masked app secret; each value is XORed with 0x5a to get the key byte.
    private static final int[] MASKED = new int[] {
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };
    /**
     * One shared generator supplies every nonce.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    AppRequestSigner() {}

    /**
     * Unmasks into a new array on each call.
     */
    private static byte[] appSecret() {
        byte[] out = new byte[MASKED.length];
        for (int i = 0; i < MASKED.length; i++) out[i] = (byte) (MASKED[i] ^ 0x5a);
        return out;
    }

    /**
     * stamp is the body scope that apply passes in.
     */
    private static byte[] signingKey(String scope, String stamp) throws Exception {
        if ("music".equals(scope)) return hmac(appSecret(), "music-sign|" + safe(stamp));
        return appSecret();
    }

    public static void apply(HttpURLConnection conn, String method, String path, byte[] body, String bodyScope, String scope) throws Exception {
        // A null body is hashed as zero bytes.
        byte[] bytes = body == null ? new byte[0] : body;
        // The timestamp is in seconds, not milliseconds.
        long ts = System.currentTimeMillis() / 1000L;
        // 16 random bytes give a 32-character hex nonce.
        String nonce = randomHex(16);
        String bodyHash = hex(sha256(bytes));
        // A null or empty body scope leaves this field empty, so the payload then ends with a
        // newline.
        String bodyScopeHash = safe(bodyScope).length() == 0 ? "" : hex(sha256(safe(bodyScope).getBytes("UTF-8")));
        // Any change to the field order, the separators or the letter case alters the signature.
        String payload = method.toUpperCase() + "\n" + path + "\n" + ts + "\n" + nonce + "\n" + bodyHash + "\n" + bodyScopeHash;
        String sig = hex(hmac(signingKey(scope, bodyScope), payload));
        conn.setRequestProperty("X-Nova-Timestamp", String.valueOf(ts));
        conn.setRequestProperty("X-Nova-Nonce", nonce);
        conn.setRequestProperty("X-Nova-Body-SHA256", bodyHash);
        conn.setRequestProperty("X-Nova-Signature", sig);
        conn.setRequestProperty("X-Nova-Client", "android-5.4.0.37");
    }

    /**
     * Each label gives a different 32-byte key for the same rid, and a null rid is treated as
     * empty.
     */
    public static byte[] musicReqEncKey(String rid) throws Exception { return hmac(appSecret(), "music-req-enc|" + safe(rid)); }
    public static byte[] musicReqMacKey(String rid) throws Exception { return hmac(appSecret(), "music-req-mac|" + safe(rid)); }
    public static byte[] musicEncKey(String rid) throws Exception { return hmac(appSecret(), "music-enc|" + safe(rid)); }
    public static byte[] musicMacKey(String rid) throws Exception { return hmac(appSecret(), "music-mac|" + safe(rid)); }
    public static byte[] musicUrlEncKey(String rid) throws Exception { return hmac(appSecret(), "music-url-enc|" + safe(rid)); }
    public static byte[] musicUrlMacKey(String rid) throws Exception { return hmac(appSecret(), "music-url-mac|" + safe(rid)); }

    public static byte[] hmac(byte[] key, String value) throws Exception {
        return hmac(key, value.getBytes("UTF-8"));
    }

    public static byte[] hmac(byte[] key, byte[] value) throws Exception {
        // A new Mac is created on every call.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(value);
    }

    public static byte[] sha256(byte[] value) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(value);
    }

    public static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // The mask stops negative bytes from sign-extending, so each byte becomes two lowercase
        // digits, for example -1 becomes "ff".
        for (int i = 0; i < bytes.length; i++) sb.append(String.format(Locale.US, "%02x", bytes[i] & 0xff));
        return sb.toString();
    }

    private static String randomHex(int len) {
        byte[] b = new byte[len];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    private static String safe(String s) { return s == null ? "" : s; }
}
