/*
 * Starts the message polling service when this receiver fires, but only for a logged-in session
 * with background enabled.
 */
package com.ixronor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SessionManager session = new SessionManager(context);
        if (session.isLoggedIn() && session.backgroundEnabled()) MessagePollService.start(context);
    }
}
