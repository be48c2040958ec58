/*
 * Removes the first friends page, profile and home_channel_3 entries from MainDataCache for one
 * user, using the application context.
 */
package com.ixronor.app;

import android.content.Context;

/** Clears cached social surfaces for a user. */
public final class SocialCacheInvalidator {
    SocialCacheInvalidator() {}

    public static void invalidate(Context context, int userId) {
        // A null context or a non-positive id does nothing.
        if (context == null || userId <= 0) return;
        Context app = context.getApplicationContext();
        MainDataCache.remove(app, userId, "friends_page_1");
        MainDataCache.remove(app, userId, "profile");
        MainDataCache.remove(app, userId, "home_channel_3");
    }
}
