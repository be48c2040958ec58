/*
 * Serves a few files from the app's private cache to other apps through content URIs, for reading
 * only. resolveFile maps each URI to a file in one of three cache subfolders. getType, query and
 * openFile all build their answers from that result and treat null as not found.
 */
package com.ixronor.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/** Read-only provider for the update APK, browser downloads and share cards in the private cache. */
public final class UpdateApkProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // APK names are matched without regard to case and get the package-archive type. Any other
        // name is looked up by extension: card.PNG gives png and then image/png. A name with no
        // dot, or an extension the map does not know, falls back to application/octet-stream.
        File file = resolveFile(uri);
        if (file != null && file.getName().toLowerCase().endsWith(".apk")) {
            return "application/vnd.android.package-archive";
        }
        String extension = file == null || file.getName().lastIndexOf('.') < 0 ? "" : file.getName().substring(file.getName().lastIndexOf('.') + 1);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        return mime == null ? "application/octet-stream" : mime;
    }

    @Override
    public Cursor query(Uri uri, String[] ignored, String ignoredSelection, String[] ignoredArgs, String ignoredSort) {
        File file = resolveFile(uri);
        // Projection, selection and sort are ignored. The cursor always holds one row with the
        // display name and size, using "download" and 0 when the URI maps to nothing or the file
        // is missing.
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[]{file == null ? "download" : file.getName(),
                file == null || !file.exists() ? 0L : file.length()});
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = resolveFile(uri);
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException("下载文件不存在");
        }
        // The requested mode is not checked; the descriptor is always opened read-only.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("只读");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    private File resolveFile(Uri uri) {
        // Only three path shapes resolve. /app.apk maps to cache/updates/app.apk, /browser/<name>
        // maps into cache/browser_downloads, and /share/<name> maps into cache/share_cards. Other
        // paths, extra segments, a missing context, or any exception thrown while resolving give
        // null.
        if (getContext() == null || uri == null || uri.getPathSegments() == null || uri.getPathSegments().size() == 0) {
            return null;
        }
        try {
            if (uri.getPathSegments().size() == 1 && "app.apk".equals(uri.getPathSegments().get(0))) {
                return safeChild(new File(getContext().getCacheDir(), "updates"), "app.apk");
            }
            if (uri.getPathSegments().size() == 2 && "browser".equals(uri.getPathSegments().get(0))) {
                return safeChild(new File(getContext().getCacheDir(), "browser_downloads"), uri.getPathSegments().get(1));
            }
            if (uri.getPathSegments().size() == 2 && "share".equals(uri.getPathSegments().get(0))) {
                return safeChild(new File(getContext().getCacheDir(), "share_cards"), uri.getPathSegments().get(1));
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private File safeChild(File directory, String name) throws Exception {
        // Path segments arrive already decoded, so an encoded slash shows up here as a real slash
        // and is refused along with the other separator.
        if (name == null || name.length() == 0 || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) {
            return null;
        }
        File candidate = new File(directory, name);
        // The trailing separator means the prefix test only passes for a real child. A name of
        // ".." resolves to the parent cache folder, whose path does not start with base, so null
        // is returned.
        String base = directory.getCanonicalPath() + File.separator;
        return candidate.getCanonicalPath().startsWith(base) ? candidate : null;
    }
}
