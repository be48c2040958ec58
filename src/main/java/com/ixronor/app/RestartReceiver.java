package com.ixronor.app;

/**
 * Target of MessagePollService's restart alarm (action com.ixronor.app.RESTART_BACKGROUND). It
 * does what BootReceiver does: starts polling again for a logged-in session with background
 * receiving enabled.
 */
public class RestartReceiver extends BootReceiver {
}
