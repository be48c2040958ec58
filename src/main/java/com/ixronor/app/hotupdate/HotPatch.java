package com.ixronor.app.hotupdate;

import android.content.Context;

/** The interface a hot-update patch's entry class implements; HotUpdateManager calls onLoad once the patch is in place. */
public interface HotPatch {
    void onLoad(Context base, HotUpdateRuntime runtime) throws Exception;
}
