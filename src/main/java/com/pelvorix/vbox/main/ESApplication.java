/*
 * Runs once at each process start through Application.onCreate and sets up the shared state that
 * the engine classes read.
 */
package com.pelvorix.vbox.main;

import android.app.Application;

import com.pelvorix.vbox.client.taskdesc.ProcessManager;
import com.parallel.ui.inf.LibUserManager;

/**
 * The host application: hands its context to ProcessManager and makes sure the owner user exists.
 */
public class ESApplication extends Application {
    /** The app that the home list puts first and into which it merges Messenger. */
    public static final String REQUIRED_PACKAGE = "com.facebook.katana";

    private static ESApplication sInstance;

    public static ESApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // This must come before anything that reaches ProcessManager's context, including calls
        // through AppManagerService.
        ProcessManager.get().init(this);
        // LibUserManager keeps users only in memory, so user 0 is rebuilt in every fresh process;
        // the check keeps it from being added twice.
        if (LibUserManager.getUserById(0, LibUserManager.getAllUsers()) == null) {
            LibUserManager.createUser(getString(R.string.owner_user_name), 0);
        }
    }
}
