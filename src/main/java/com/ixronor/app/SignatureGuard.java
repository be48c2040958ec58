/*
 * Checks whether the installed package is signed by one of two known certificates by comparing
 * colon-separated uppercase MD5 fingerprints, and terminate() ends the process. isAllowed reads
 * signers through signing info on API 28 and later, or the older signatures field before that. The
 * result is cached in a volatile field, and md5 produces the fingerprint format used in the
 * comparison.
 */
package com.ixronor.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.security.MessageDigest;
import java.util.Locale;

public final class SignatureGuard {
    public static final String RELEASE_MD5 = "D5:43:A7:AB:30:C3:15:11:7E:5C:DE:FF:34:3B:70:A7";
    private static final String DEVELOPMENT_MD5 = "6B:F2:F2:59:93:3C:C9:B4:0D:2B:46:88:41:C5:F0:40";
    /**
     * Set after a full scan or after any thrown error, and returned from then on. The early
     * returns for missing signing info or no signatures store nothing, so the check repeats on the
     * next call.
     */
    private static volatile Boolean cachedAllowed;

    SignatureGuard() {}

    public static boolean isAllowed(Context context) {
        if (context == null) return false;
        Boolean cached = cachedAllowed;
        if (cached != null) return cached.booleanValue();
        boolean allowed = false;
        try {
            PackageManager manager = context.getPackageManager();
            Signature[] signatures;
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                if (info.signingInfo == null) return false;
                // With several signers the current APK signers are checked; otherwise the rotation
                // history, so any certificate in the lineage can match.
                signatures = info.signingInfo.hasMultipleSigners()
                        ? info.signingInfo.getApkContentsSigners()
                        : info.signingInfo.getSigningCertificateHistory();
            } else {
                @SuppressWarnings("deprecation")
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                signatures = info.signatures;
            }
            if (signatures == null || signatures.length == 0) return false;
            for (int index = 0; index < signatures.length; index++) {
                String digest = md5(signatures[index].toByteArray());
                if (RELEASE_MD5.equalsIgnoreCase(digest) || DEVELOPMENT_MD5.equalsIgnoreCase(digest)) {
                    allowed = true;
                    break;
                }
            }
            cachedAllowed = Boolean.valueOf(allowed);
        } catch (Throwable ignored) {
            cachedAllowed = Boolean.FALSE;
        }
        return allowed;
    }

    public static void terminate() {
        try { android.os.Process.killProcess(android.os.Process.myPid()); } catch (Throwable ignored) {}
        try { System.exit(0); } catch (Throwable ignored) {}
    }

    private static String md5(byte[] value) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(value);
        // 16 bytes give 47 characters: two hex digits per byte plus 15 colons.
        StringBuilder builder = new StringBuilder(digest.length * 3 - 1);
        for (int index = 0; index < digest.length; index++) {
            if (index > 0) builder.append(':');
            int part = digest[index] & 0xff;
            // Pads single digits, so 0x0A becomes "0A".
            if (part < 16) builder.append('0');
            builder.append(Integer.toHexString(part).toUpperCase(Locale.US));
        }
        return builder.toString();
    }
}
