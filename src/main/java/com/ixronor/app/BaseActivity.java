/*
 * Base for app pages: every getResources call passes the Resources through
 * HotUpdateManager.applyResources before returning them, and pointer capture changes are ignored.
 */
package com.ixronor.app;

import android.app.Activity;
import android.content.res.Resources;

import com.ixronor.app.hotupdate.HotUpdateManager;

public abstract class BaseActivity extends Activity {
    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        HotUpdateManager.applyResources(resources);
        return resources;
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        // Intentionally consumed at Activity scope for every application page.
    }
}
