package com.ixronor.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Picks up to "max" images through the system picker and hands them back to the caller: RESULT_OK
 * with the first URI in getData() and, for several, all of them in a ClipData, with a read grant;
 * RESULT_CANCELED when nothing was picked. It has no window of its own (ImagePickerTheme).
 */
public class ImagePickerActivity extends BaseActivity {
    private static final int PICK = 1;
    private int max;

    public static void open(Activity activity, int requestCode, int max) { activity.startActivityForResult(new Intent(activity, ImagePickerActivity.class).putExtra("max", max), requestCode); }

    /**
     * A recreated instance (saved state present) is already waiting for the picker and starts
     * nothing. ACTION_OPEN_DOCUMENT gives grants the caller can persist; without a documents UI the
     * plain ACTION_GET_CONTENT is tried.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b); max = Math.max(1, getIntent().getIntExtra("max", 1));
        if (b != null) return;
        try { startActivityForResult(pickIntent(Intent.ACTION_OPEN_DOCUMENT), PICK); }
        catch (ActivityNotFoundException e) {
            try { startActivityForResult(pickIntent(Intent.ACTION_GET_CONTENT), PICK); }
            catch (ActivityNotFoundException none) { Toast.makeText(this, "没有可用的图片选择器", Toast.LENGTH_SHORT).show(); setResult(RESULT_CANCELED); finish(); }
        }
    }

    private Intent pickIntent(String action) {
        Intent pick = new Intent(action); pick.setType("image/*"); pick.addCategory(Intent.CATEGORY_OPENABLE);
        if (max > 1) pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        pick.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        return pick;
    }

    /**
     * Keeps the first max URIs (duplicates and nulls skipped) and passes on the picker's read and
     * persistable grants.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK) return;
        ArrayList<Uri> uris = new ArrayList<>(); int picked = 0;
        if (resultCode == RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) { picked++; add(uris, clip.getItemAt(i).getUri()); }
            else { picked = data.getData() == null ? 0 : 1; add(uris, data.getData()); }
        }
        if (uris.isEmpty()) { setResult(RESULT_CANCELED); finish(); return; }
        if (picked > max) Toast.makeText(this, "最多选择 " + max + " 张图片，已保留前 " + max + " 张", Toast.LENGTH_SHORT).show();
        Intent out = new Intent(); out.setData(uris.get(0));
        if (uris.size() > 1) { ClipData clip = ClipData.newRawUri("images", uris.get(0)); for (int i = 1; i < uris.size(); i++) clip.addItem(new ClipData.Item(uris.get(i))); out.setClipData(clip); }
        out.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | (data.getFlags() & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        setResult(RESULT_OK, out); finish();
    }

    private void add(ArrayList<Uri> uris, Uri uri) { if (uri != null && uris.size() < max && !uris.contains(uri)) uris.add(uri); }
}
