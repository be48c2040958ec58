/*
 * Starts an activity found by class name at runtime, then finishes itself.
 */
package com.ixronor.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

// Forwards to the music module's main screen and closes itself.
public class MusicActivity extends Activity {
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Class<?> target;
        try {
            // A missing class is rethrown as an unchecked error, which crashes onCreate.
            target = Class.forName("com.ixronor.app.music.MainActivity");
        } catch (ClassNotFoundException missing) {
            throw new NoClassDefFoundError(missing.getMessage());
        }
        startActivity(new Intent(this, target));
        finish();
    }
}
