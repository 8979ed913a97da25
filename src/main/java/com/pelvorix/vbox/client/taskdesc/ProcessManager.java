/*
 * A process-wide singleton whose getters all read the one stored Context, so each throws a
 * NullPointerException until init has run.
 */
package com.pelvorix.vbox.client.taskdesc;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Holds the host's context, given by ESApplication, for the client and engine classes.
 */
public class ProcessManager {
    private static final ProcessManager INSTANCE = new ProcessManager();
    private Context context;

    public static ProcessManager get() {
        return INSTANCE;
    }

    public void init(Context context) {
        // Keeps the application context, so holding it does not keep an activity alive.
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    /** The host's package manager. */
    public PackageManager getPackageManager() {
        return context.getPackageManager();
    }

    public String getHostPackageName() {
        return context.getPackageName();
    }
}
