/*
 * Holds the server base addresses and small helpers that build URLs from them. secureSiteUrl
 * upgrades http forms of two hosts to https, appApkUrl falls back to the default package address
 * when given nothing usable, and momentImageUrl builds a media request with the encoded host.
 */
package com.ixronor.app;

import java.net.URLEncoder;

public final class ApiConfig {
    // The system property "ixronor.site" points the app at another server (runs use the stand-in on 127.0.0.1).
    public static final String SITE_URL = System.getProperty("ixronor.site", "https://appsite.example/");
    /**
     * Built from SITE_URL when the class loads, so the property must be set before first use, and
     * SITE_URL needs its trailing slash.
     */
    public static final String BASE_URL = SITE_URL + "api/v1/";
    public static final String DEFAULT_APK_URL = SITE_URL + "app.apk";

    ApiConfig() {}

    public static String secureSiteUrl(String raw) {
        if (raw == null) return "";
        String value = raw.trim();
        // Only these exact prefixes or bare hosts are rewritten; other hosts or schemes are
        // returned trimmed but otherwise unchanged.
        if (value.startsWith("http://appsite.example/")) {
            return "https://appsite.example/" + value.substring("http://appsite.example/".length());
        }
        if (value.equals("http://appsite.example")) return "https://appsite.example";
        if (value.startsWith("http://www.appsite.example/")) {
            return "https://www.appsite.example/" + value.substring("http://www.appsite.example/".length());
        }
        if (value.equals("http://www.appsite.example")) return "https://www.appsite.example";
        return value;
    }

    public static String appApkUrl(String raw) {
        String secure = secureSiteUrl(raw);
        // Null or blank input gives DEFAULT_APK_URL.
        return secure == null || secure.trim().length() == 0 ? DEFAULT_APK_URL : secure.trim();
    }

    public static String momentImageUrl(int momentId, String hostUrl) {
        String safeHost = hostUrl == null ? "" : hostUrl;
        try {
            safeHost = URLEncoder.encode(safeHost, "UTF-8");
        } catch (Exception ignored) {
        }
        return BASE_URL + "media.php?type=moment&id=" + momentId + "&v=" + safeHost;
    }
}
