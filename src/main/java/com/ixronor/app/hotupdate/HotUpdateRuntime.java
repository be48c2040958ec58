package com.ixronor.app.hotupdate;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;

/** A loaded patch's folder and ABI, through which its native libraries load. */
public final class HotUpdateRuntime {
    private final File dir;
    private final String abi;

    public HotUpdateRuntime(Context base, File dir, JSONObject manifest, ClassLoader loader, String abi) {
        this.dir = dir;
        this.abi = abi == null ? "" : abi;
    }

    /** Loads lib/&lt;abi&gt;/lib&lt;name&gt;.so from the patch. */
    public void loadNativeLibrary(String name) throws Exception {
        if (abi.length() == 0) throw new Exception("补丁没有适合本机的原生库：" + name);
        File file = new File(new File(new File(dir, "lib"), abi), name.endsWith(".so") ? name : "lib" + name + ".so");
        if (!file.isFile()) throw new Exception("补丁原生库不存在：" + file.getName());
        System.load(file.getAbsolutePath());
    }

    /** Verified patch files are made read-only so nothing rewrites them after their hash was checked. */
    public static void markReadOnly(File file) {
        if (file != null && file.exists()) {
            file.setWritable(false, false);
            file.setReadOnly();
        }
    }
}
