package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the QQ sign-in and share SDK, which no registry serves. QQ is never installed on
 * this host, so the app takes its own fallback paths; a login that is started anyway is cancelled.
 */
public class Tencent {
    private final String appId;

    private Tencent(String appId) { this.appId = appId; }

    public static void setIsPermissionGranted(boolean granted) {}

    public static Tencent createInstance(String appId, Context context) { return new Tencent(appId); }

    public boolean isQQInstalled(Context context) { return false; }

    public boolean isSessionValid() { return false; }

    public void logout(Context context) {}

    public int login(Activity activity, String scope, final IUiListener listener) {
        if (listener != null) activity.runOnUiThread(new Runnable() { @Override public void run() { listener.onCancel(); } });
        return -1;
    }

    public void setAccessToken(String token, String expiresIn) {}

    public void setOpenId(String openId) {}

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        if (listener != null) listener.onError(new UiError(-1, "未安装手机QQ", appId));
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) { return false; }

    public static boolean handleResultData(Intent data, IUiListener listener) { return false; }
}
