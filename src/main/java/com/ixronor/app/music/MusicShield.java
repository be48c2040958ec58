package com.ixronor.app.music;

/**
 * Where the app keeps the music source's addresses. Every route is built from one setting, the
 * system property "ixronor.music" (the source's base URL; runs point it at the stand-in on
 * 127.0.0.1). Without it no source is configured and every request fails.
 */
public final class MusicShield {
    MusicShield() {}

    private static String base() {
        String base = System.getProperty("ixronor.music", "");
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    /** Web API root; callers append "/api/...". */
    public static String wapi() { return base() + "/www"; }
    /** Playlist info; the playlist id is appended. */
    public static String mobilistInfo() { return base() + "/mobi/playlist/info?id="; }
    /** Playlist songs; the playlist id is appended, then "&pn=..&rn=..". */
    public static String mobilistSongs() { return base() + "/mobi/playlist/songs?id="; }
    /** Ranking songs; the ranking id is appended, then "&pn=..&rn=..". */
    public static String kbang() { return base() + "/mobi/bang/songs?id="; }
    /** Cover of a song; the song id is appended. */
    public static String ridCover() { return base() + "/img/cover?rid="; }
    /** Referer sent with image requests. */
    public static String referer() { return base() + "/"; }
}
