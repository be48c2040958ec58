/*
 * Keeps per-account JSON copies of chat and conversation-list responses in app-private storage,
 * with one file per chat plus one conversation list under a directory for each user id. Reads cap
 * the size, delete any file that cannot be read or parsed, and refresh its modification time.
 * Writes go to a temporary file that is then renamed into place, after which the whole cache tree
 * is pruned oldest-first once it grows past its byte limit. The public file methods are
 * synchronized on the class, so reads, writes and pruning never overlap.
 */
package com.ixronor.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatCache {
    /**
     * Used by newestMessages to keep only the tail of a long message array.
     */
    private static final int MAX_MESSAGES_PER_CHAT = 1200;
    /**
     * Shared limit for both reading and writing a single cache file: 8 MiB, or 8,388,608 bytes.
     */
    private static final int MAX_FILE_BYTES = 8 * 1024 * 1024;
    /**
     * Budget for all accounts together; pruning starts above 40 MiB and deletes files until the
     * total is at most three quarters of that.
     */
    private static final long MAX_CACHE_BYTES = 40L * 1024 * 1024;

    ChatCache() {}

    /**
     * Returns null for a missing context, a non-positive id, an absent file, or a file that is too
     * large or not valid JSON.
     */
    public static synchronized JSONObject load(Context context, int userId, boolean group, int targetId) {
        if (context == null || userId <= 0 || targetId <= 0) return null;
        return readJson(cacheFile(context, userId, group, targetId));
    }

    /**
     * Invalid arguments, null or empty text, or text over the size limit leave the existing file
     * untouched.
     */
    public static synchronized void save(Context context, int userId, boolean group, int targetId, String responseText) {
        if (context == null || userId <= 0 || targetId <= 0) return;
        writeJson(cacheFile(context, userId, group, targetId), responseText);
    }

    public static synchronized JSONObject loadConversationList(Context context, int userId) {
        if (context == null || userId <= 0) return null;
        return readJson(new File(accountDir(context, userId), "conversations.json"));
    }

    public static synchronized void saveConversationList(Context context, int userId, String responseText) {
        if (context == null || userId <= 0) return;
        writeJson(new File(accountDir(context, userId), "conversations.json"), responseText);
    }

    /**
     * Copies the last MAX_MESSAGES_PER_CHAT entries into a new array; for 1500 entries, start is
     * 300 and indexes 300 to 1499 are kept, while 50 entries are copied whole and null gives an
     * empty array.
     */
    public static JSONArray newestMessages(JSONArray source) {
        JSONArray output = new JSONArray();
        if (source == null) return output;
        int start = Math.max(0, source.length() - MAX_MESSAGES_PER_CHAT);
        for (int index = start; index < source.length(); index++) {
            output.put(source.opt(index));
        }
        return output;
    }

    private static JSONObject readJson(File file) {
        if (file == null || !file.isFile()) return null;
        FileInputStream input = null;
        try {
            input = new FileInputStream(file);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] block = new byte[8192];
            int count;
            int total = 0;
            while ((count = input.read(block)) != -1) {
                total += count;
                // Aborts as soon as the running total passes the cap, so an oversized file is
                // never fully buffered and the catch below deletes it.
                if (total > MAX_FILE_BYTES) throw new Exception("缓存文件过大");
                buffer.write(block, 0, count);
            }
            JSONObject object = new JSONObject(new String(buffer.toByteArray(), "UTF-8"));
            buffer.close();
            // Touching the file on each successful read makes recently read chats sort as newer,
            // so pruning evicts them last.
            file.setLastModified(System.currentTimeMillis());
            return object;
        } catch (Exception e) {
            // Any read or parse failure removes the file, so a corrupt entry is dropped rather
            // than failing on every load.
            file.delete();
            return null;
        } finally {
            if (input != null) try { input.close(); } catch (Exception ignored) {}
        }
    }

    private static void writeJson(File file, String responseText) {
        if (file == null || responseText == null || responseText.length() == 0) return;
        File parent = file.getParentFile();
        if (parent == null) return;
        FileOutputStream output = null;
        File temp = new File(parent, file.getName() + ".tmp");
        try {
            if (!parent.exists() && !parent.mkdirs()) return;
            byte[] bytes = responseText.getBytes("UTF-8");
            if (bytes.length > MAX_FILE_BYTES) return;
            output = new FileOutputStream(temp, false);
            output.write(bytes);
            output.flush();
            output.close();
            // Clearing the reference stops the finally block from closing the stream a second
            // time.
            output = null;
            // The old file is deleted first so the rename does not depend on replacing an existing
            // destination; if the delete fails, the old copy stays and the temp file is discarded.
            if (file.exists() && !file.delete()) {
                temp.delete();
                return;
            }
            if (!temp.renameTo(file)) {
                temp.delete();
                return;
            }
            // Pruning runs only after a successful rename.
            trimDirectory(parent);
        } catch (Exception e) {
            temp.delete();
        } finally {
            if (output != null) try { output.close(); } catch (Exception ignored) {}
        }
    }

    private static File accountDir(Context context, int userId) {
        return new File(context.getFilesDir(), "chat_history/u" + userId);
    }

    private static File cacheFile(Context context, int userId, boolean group, int targetId) {
        return new File(accountDir(context, userId), (group ? "group_" : "private_") + targetId + ".json");
    }

    /**
     * Receives one account directory and walks its parent, so files from every account count
     * toward the shared budget; .tmp files are neither counted nor deleted, and any exception
     * simply stops the pruning.
     */
    private static void trimDirectory(File parent) {
        try {
            File accountsRoot = parent.getParentFile();
            if (accountsRoot == null) return;
            File[] children = accountsRoot.listFiles();
            if (children == null) return;
            long total = 0;
            int count = 0;
            for (int index = 0; index < children.length; index++) {
                File[] files = children[index].listFiles();
                if (files == null) continue;
                for (int fileIndex = 0; fileIndex < files.length; fileIndex++) {
                    File file = files[fileIndex];
                    if (!file.isFile() || file.getName().endsWith(".tmp")) continue;
                    total += file.length();
                    count++;
                }
            }
            // Example: 42 MiB in total triggers pruning, which then deletes the oldest files until
            // at most 30 MiB (31,457,280 bytes) remain.
            if (total <= MAX_CACHE_BYTES) return;
            File[] files = new File[count];
            int position = 0;
            for (int index = 0; index < children.length; index++) {
                File[] accountFiles = children[index].listFiles();
                if (accountFiles == null) continue;
                for (int fileIndex = 0; fileIndex < accountFiles.length; fileIndex++) {
                    File file = accountFiles[fileIndex];
                    if (!file.isFile() || file.getName().endsWith(".tmp")) continue;
                    files[position++] = file;
                }
            }
            // Shrinks the array if fewer files were found on the second listing than were counted
            // on the first.
            if (position < files.length) files = Arrays.copyOf(files, position);
            Arrays.sort(files, new ModifiedTimeComparator());
            for (int index = 0; index < files.length && total > MAX_CACHE_BYTES * 3L / 4L; index++) {
                long length = files[index].length();
                // Only a successful delete lowers the total, so a file that cannot be removed does
                // not end the loop early.
                if (files[index].delete()) total -= length;
            }
        } catch (Exception ignored) {}
    }

    /**
     * Orders files by ascending modification time, oldest first; the explicit comparisons avoid
     * narrowing a long difference to an int.
     */
    static class ModifiedTimeComparator implements Comparator<File> {
        public int compare(File left, File right) {
            long leftTime = left.lastModified();
            long rightTime = right.lastModified();
            if (leftTime < rightTime) return -1;
            if (leftTime == rightTime) return 0;
            return 1;
        }
    }
}
