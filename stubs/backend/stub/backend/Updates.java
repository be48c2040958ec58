package stub.backend;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stub.backend.Backend.Req;

/**
 * Part of the backend stand-in: app_update.php (the newest app version from the admin's update
 * settings, kept in Admin's site settings, with the APK file served here and its hash) and hot_update.php (the newest hot-update patch above the
 * one installed: a zip of patch.json and the patch files, with the package hash). The stand-in
 * signs each patch.json with a key of its own, made when it starts; the app checks patches against
 * its maker's key, so it refuses every patch the stand-in serves.
 */
public final class Updates {
    private Updates() {}

    private static KeyPair key;

    static void register(Backend b) throws Exception {
        byte[] apk = ("stand-in APK of version " + Admin.settings(b, "site").optString("app_version_name")).getBytes(StandardCharsets.UTF_8);
        b.insert("app_apk", new JSONObject().put("url", b.saveFile(apk, "app.apk", "application/vnd.android.package-archive")).put("sha256", sha256(apk)));
        for (JSONObject p : b.table("hot_patches")) pack(b, p);
        b.route("app_update.php", r -> appUpdate(b));
        b.route("hot_update.php", r -> hotUpdate(b, r));
    }

    /** The admin's update settings (Admin's site settings) as the app reads them; a blank APK address means the APK served here. */
    static JSONObject appUpdate(Backend b) throws Exception {
        JSONObject v = Admin.siteSettings(b), apk = b.table("app_apk").get(0);
        String url = v.optString("app_apk_url").trim();
        return new JSONObject().put("version_code", v.optInt("app_version_code", 1)).put("version_name", v.optString("app_version_name"))
                .put("message", v.optString("app_update_message")).put("apk_available", v.optBoolean("app_update_enabled"))
                .put("force_update", v.optBoolean("app_force_update")).put("apk_url", url.length() > 0 ? url : apk.getString("url"))
                .put("apk_sha256", url.length() > 0 ? "" : apk.getString("sha256"));
    }

    /** The newest patch above the installed one, with the app versions it is for (the app judges its own version). */
    static JSONObject hotUpdate(Backend b, Req r) throws Exception {
        int installed = r.integer("patch_version", 0);
        JSONObject best = null;
        for (JSONObject p : b.table("hot_patches")) if (p.optInt("patch_version") > installed && (best == null || p.optInt("patch_version") > best.optInt("patch_version"))) best = p;
        if (best == null) return new JSONObject().put("available", false).put("patch_version", installed);
        JSONObject out = new JSONObject().put("available", true);
        for (String k : new String[]{"patch_version", "patch_id", "min_app_version_code", "max_app_version_code", "message", "force_update", "package_url", "package_sha256"}) out.put(k, best.opt(k));
        return out;
    }

    /** Builds the patch package: each file with its SHA-256 in patch.json, patch.json signed, all zipped and served. */
    static void pack(Backend b, JSONObject p) throws Exception {
        JSONObject content = p.getJSONObject("files"), hashes = new JSONObject();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            for (Iterator<String> k = content.keys(); k.hasNext();) {
                String name = k.next();
                byte[] data = content.getString(name).getBytes(StandardCharsets.UTF_8);
                hashes.put(name, sha256(data));
                entry(z, name, data);
            }
            JSONObject m = new JSONObject().put("format_version", 1).put("files", hashes);
            for (String k : new String[]{"patch_version", "patch_id", "min_app_version_code", "max_app_version_code", "entry_class", "resource_apk"}) if (p.has(k)) m.put(k, p.get(k));
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initSign(key().getPrivate());
            s.update(signedText(m).getBytes(StandardCharsets.UTF_8));
            m.put("signature", Base64.getEncoder().encodeToString(s.sign()));
            entry(z, "patch.json", m.toString(2).getBytes(StandardCharsets.UTF_8));
        }
        byte[] pkg = zip.toByteArray();
        p.put("package_url", b.saveFile(pkg, "patch-" + p.optInt("patch_version") + ".zip", "application/zip")).put("package_sha256", sha256(pkg));
    }

    /** The text a patch signature covers: header, version, id, app range, entry, resource APK, override flag, libraries, then name=hash per file, sorted. */
    static String signedText(JSONObject m) throws Exception {
        StringBuilder t = new StringBuilder("TIE-XIN-HOTUPDATE-V1\n").append(m.optInt("patch_version")).append('\n').append(m.optString("patch_id")).append('\n')
                .append(m.optInt("min_app_version_code", 1)).append('\n').append(m.optInt("max_app_version_code", Integer.MAX_VALUE)).append('\n')
                .append(m.optString("entry_class")).append('\n').append(m.optString("resource_apk")).append("\n0\n\n");
        JSONObject files = m.getJSONObject("files");
        List<String> names = new ArrayList<>();
        for (Iterator<String> k = files.keys(); k.hasNext();) names.add(k.next());
        Collections.sort(names);
        for (String n : names) t.append(n).append('=').append(files.getString(n)).append('\n');
        return t.toString();
    }

    private static synchronized KeyPair key() throws Exception {
        if (key == null) { KeyPairGenerator g = KeyPairGenerator.getInstance("RSA"); g.initialize(3072); key = g.generateKeyPair(); }
        return key;
    }

    private static void entry(ZipOutputStream z, String name, byte[] data) throws Exception {
        z.putNextEntry(new ZipEntry(name)); z.write(data); z.closeEntry();
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(data)) out.append(String.format("%02x", x & 0xff));
        return out.toString();
    }
}
