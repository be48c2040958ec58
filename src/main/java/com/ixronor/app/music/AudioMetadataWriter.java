package com.ixronor.app.music;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;

/**
 * Writes title, artist, album, cover and lyric into a finished download, in the tag format its
 * record's mime names: ID3v2.4 for mp3, Vorbis comments plus PICTURE for flac, an iTunes ilst for
 * m4a. Tags already in the file are replaced.
 */
public final class AudioMetadataWriter {
    private static final int MAX_COVER = 4 * 1024 * 1024;

    AudioMetadataWriter() {}

    /** Throws when the file cannot be opened, is empty, or is not of the record's format. */
    public static void apply(Context app, DownloadRecordStore.Record record) throws Exception {
        ParcelFileDescriptor pfd = openDownload(app, record);
        RandomAccessFile file = pfd != null ? null : new RandomAccessFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "简听音乐/" + record.fileName), "rw");
        try {
            FileChannel in = pfd != null ? new FileInputStream(pfd.getFileDescriptor()).getChannel() : file.getChannel();
            FileChannel out = pfd != null ? new FileOutputStream(pfd.getFileDescriptor()).getChannel() : file.getChannel();
            byte[] audio = readAll(Channels.newInputStream(in.position(0)), Integer.MAX_VALUE);
            if (audio.length == 0) throw new Exception("下载文件为空");
            byte[] cover = fetchCover(record.coverUrl);
            String lyric = null;
            try { lyric = KuwoApi.getLyric(record.songId); } catch (Exception ignored) {}
            String mime = record.mime == null ? "" : record.mime.toLowerCase();
            byte[] tagged;
            if (mime.indexOf("flac") >= 0) tagged = flac(audio, record, cover, lyric);
            else if (mime.indexOf("mp4") >= 0 || mime.indexOf("m4a") >= 0) tagged = mp4(audio, record, cover, lyric);
            else tagged = id3(audio, record, cover, lyric);
            out.position(0);
            ByteBuffer buffer = ByteBuffer.wrap(tagged);
            while (buffer.hasRemaining()) out.write(buffer);
            out.truncate(tagged.length);
        } finally {
            if (pfd != null) pfd.close(); else file.close();
        }
    }

    /** The download's own content Uri, opened read-write, where the system offers it (scoped storage); else null. */
    private static ParcelFileDescriptor openDownload(Context app, DownloadRecordStore.Record record) {
        try {
            DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri uri = manager == null ? null : manager.getUriForDownloadedFile(record.downloadId);
            return uri == null ? null : app.getContentResolver().openFileDescriptor(uri, "rw");
        } catch (Exception e) {
            return null;
        }
    }

    /** JPEG or PNG bytes of the cover, or null when it can't be had. */
    private static byte[] fetchCover(String url) {
        if (url == null || url.length() == 0) return null;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(12000);
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36");
            c.setRequestProperty("Referer", MusicShield.referer());
            if (c.getResponseCode() / 100 != 2) return null;
            byte[] data = readAll(c.getInputStream(), MAX_COVER);
            return imageMime(data) == null ? null : data;
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private static String imageMime(byte[] data) {
        if (data == null || data.length < 4) return null;
        if ((data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') return "image/png";
        if ((data[0] & 0xff) == 0xFF && (data[1] & 0xff) == 0xD8) return "image/jpeg";
        return null;
    }

    // ID3v2.4 (UTF-8 text) in front of the MPEG frames; an existing ID3v2 tag is dropped.
    private static byte[] id3(byte[] audio, DownloadRecordStore.Record r, byte[] cover, String lyric) throws Exception {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        textFrame(frames, "TIT2", r.name);
        textFrame(frames, "TPE1", r.artist);
        textFrame(frames, "TALB", r.album);
        if (lyric != null && lyric.length() > 0) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(3); b.write("chi".getBytes("ISO-8859-1")); b.write(0); b.write(lyric.getBytes("UTF-8"));
            frame(frames, "USLT", b.toByteArray());
        }
        if (cover != null) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(0); b.write(imageMime(cover).getBytes("ISO-8859-1")); b.write(0); b.write(3); b.write(0); b.write(cover);
            frame(frames, "APIC", b.toByteArray());
        }
        int skip = 0;
        if (audio.length >= 10 && audio[0] == 'I' && audio[1] == 'D' && audio[2] == '3') skip = Math.min(audio.length, 10 + syncsafe(audio, 6) + ((audio[5] & 0x10) != 0 ? 10 : 0));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{'I', 'D', '3', 4, 0, 0});
        writeSyncsafe(out, frames.size());
        frames.writeTo(out);
        out.write(audio, skip, audio.length - skip);
        return out.toByteArray();
    }

    private static void textFrame(ByteArrayOutputStream frames, String id, String value) throws Exception {
        if (value == null || value.length() == 0) return;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(3);
        b.write(value.getBytes("UTF-8"));
        frame(frames, id, b.toByteArray());
    }

    private static void frame(ByteArrayOutputStream frames, String id, byte[] body) throws Exception {
        frames.write(id.getBytes("ISO-8859-1"));
        writeSyncsafe(frames, body.length);
        frames.write(0); frames.write(0);
        frames.write(body);
    }

    private static int syncsafe(byte[] b, int at) { return ((b[at] & 0x7f) << 21) | ((b[at + 1] & 0x7f) << 14) | ((b[at + 2] & 0x7f) << 7) | (b[at + 3] & 0x7f); }

    private static void writeSyncsafe(ByteArrayOutputStream out, int v) { out.write((v >> 21) & 0x7f); out.write((v >> 14) & 0x7f); out.write((v >> 7) & 0x7f); out.write(v & 0x7f); }

    // FLAC: the metadata blocks are kept except old comments, pictures and padding; new ones go last.
    private static byte[] flac(byte[] audio, DownloadRecordStore.Record r, byte[] cover, String lyric) throws Exception {
        if (audio.length < 8 || audio[0] != 'f' || audio[1] != 'L' || audio[2] != 'a' || audio[3] != 'C') throw new Exception("不是 FLAC 文件");
        ByteArrayOutputStream kept = new ByteArrayOutputStream();
        int pos = 4;
        boolean last = false;
        while (!last) {
            if (pos + 4 > audio.length) throw new Exception("FLAC 元数据损坏");
            int type = audio[pos] & 0x7f;
            last = (audio[pos] & 0x80) != 0;
            int length = ((audio[pos + 1] & 0xff) << 16) | ((audio[pos + 2] & 0xff) << 8) | (audio[pos + 3] & 0xff);
            if (pos + 4 + length > audio.length) throw new Exception("FLAC 元数据损坏");
            if (type != 1 && type != 4 && type != 6) { kept.write(type); kept.write(audio, pos + 1, 3 + length); }
            pos += 4 + length;
        }
        ByteArrayOutputStream comments = new ByteArrayOutputStream();
        String[] fields = new String[]{"TITLE=" + safe(r.name), "ARTIST=" + safe(r.artist), "ALBUM=" + safe(r.album), "LYRICS=" + safe(lyric)};
        int count = 0;
        for (int i = 0; i < fields.length; i++) if (!fields[i].endsWith("=")) count++;
        byte[] vendor = "ixronor".getBytes("UTF-8");
        intLE(comments, vendor.length); comments.write(vendor);
        intLE(comments, count);
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].endsWith("=")) continue;
            byte[] field = fields[i].getBytes("UTF-8");
            intLE(comments, field.length); comments.write(field);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(audio, 0, 4);
        kept.writeTo(out);
        block(out, 4, comments.toByteArray(), cover == null);
        if (cover != null) {
            ByteArrayOutputStream picture = new ByteArrayOutputStream();
            byte[] mime = imageMime(cover).getBytes("ISO-8859-1");
            intBE(picture, 3); intBE(picture, mime.length); picture.write(mime);
            intBE(picture, 0); intBE(picture, 0); intBE(picture, 0); intBE(picture, 0); intBE(picture, 0);
            intBE(picture, cover.length); picture.write(cover);
            block(out, 6, picture.toByteArray(), true);
        }
        out.write(audio, pos, audio.length - pos);
        return out.toByteArray();
    }

    private static void block(ByteArrayOutputStream out, int type, byte[] body, boolean last) throws Exception {
        out.write((last ? 0x80 : 0) | type);
        out.write((body.length >> 16) & 0xff); out.write((body.length >> 8) & 0xff); out.write(body.length & 0xff);
        out.write(body);
    }

    private static void intLE(ByteArrayOutputStream out, int v) { out.write(v & 0xff); out.write((v >> 8) & 0xff); out.write((v >> 16) & 0xff); out.write((v >>> 24) & 0xff); }

    private static void intBE(ByteArrayOutputStream out, int v) { out.write((v >>> 24) & 0xff); out.write((v >> 16) & 0xff); out.write((v >> 8) & 0xff); out.write(v & 0xff); }

    // MP4: moov gets a new udta/meta/ilst. A moov in front of the media data is renamed "free" and
    // the new one appended, so the sample offsets stay valid.
    private static byte[] mp4(byte[] audio, DownloadRecordStore.Record r, byte[] cover, String lyric) throws Exception {
        int moov = -1, moovSize = 0, pos = 0;
        while (pos + 8 <= audio.length) {
            long size = u32(audio, pos);
            if (size == 0) size = audio.length - pos;
            if (size < 8 || pos + size > audio.length) throw new Exception("MP4 结构损坏");
            if ("moov".equals(new String(audio, pos + 4, 4, "ISO-8859-1"))) { moov = pos; moovSize = (int) size; }
            pos += size;
        }
        if (moov < 0) throw new Exception("MP4 缺少 moov");
        ByteArrayOutputStream children = new ByteArrayOutputStream();
        for (int p = moov + 8; p + 8 <= moov + moovSize; ) {
            int size = (int) u32(audio, p);
            if (size < 8 || p + size > moov + moovSize) throw new Exception("MP4 结构损坏");
            if (!"udta".equals(new String(audio, p + 4, 4, "ISO-8859-1"))) children.write(audio, p, size);
            p += size;
        }
        ByteArrayOutputStream items = new ByteArrayOutputStream();
        item(items, "\u00a9nam", 1, text(r.name));
        item(items, "\u00a9ART", 1, text(r.artist));
        item(items, "\u00a9alb", 1, text(r.album));
        item(items, "\u00a9lyr", 1, text(lyric));
        if (cover != null) item(items, "covr", "image/png".equals(imageMime(cover)) ? 14 : 13, cover);
        ByteArrayOutputStream hdlr = new ByteArrayOutputStream();
        hdlr.write(new byte[8]); hdlr.write("mdirappl".getBytes("ISO-8859-1")); hdlr.write(new byte[9]);
        ByteArrayOutputStream meta = new ByteArrayOutputStream();
        meta.write(new byte[4]); meta.write(atom("hdlr", hdlr.toByteArray())); meta.write(atom("ilst", items.toByteArray()));
        children.write(atom("udta", atom("meta", meta.toByteArray())));
        byte[] newMoov = atom("moov", children.toByteArray());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (moov + moovSize == audio.length) {
            out.write(audio, 0, moov);
        } else {
            byte[] copy = audio.clone();
            System.arraycopy("free".getBytes("ISO-8859-1"), 0, copy, moov + 4, 4);
            out.write(copy);
        }
        out.write(newMoov);
        return out.toByteArray();
    }

    private static byte[] text(String value) throws Exception { return value == null || value.length() == 0 ? null : value.getBytes("UTF-8"); }

    private static void item(ByteArrayOutputStream items, String name, int dataType, byte[] payload) throws Exception {
        if (payload == null) return;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        intBE(data, dataType); intBE(data, 0); data.write(payload);
        items.write(atom(name, atom("data", data.toByteArray())));
    }

    private static byte[] atom(String type, byte[] body) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        intBE(out, body.length + 8);
        out.write(type.getBytes("ISO-8859-1"));
        out.write(body);
        return out.toByteArray();
    }

    private static long u32(byte[] b, int at) { return ((long) (b[at] & 0xff) << 24) | ((b[at + 1] & 0xff) << 16) | ((b[at + 2] & 0xff) << 8) | (b[at + 3] & 0xff); }

    private static String safe(String value) { return value == null ? "" : value; }

    private static byte[] readAll(InputStream in, int max) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
            if (out.size() > max) throw new Exception("文件过大");
        }
        return out.toByteArray();
    }
}
