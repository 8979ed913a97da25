/*
 * Records, in one process-wide instance, which virtual package and user this process runs and
 * which package is the current caller. bindApplication sets the package and user and registers the
 * pid with UnreadManager. LocalUserHandle and the caller validator read these fields afterwards.
 * Until binding, packageName is null and userId is 0.
 */
package com.pelvorix.vbox.client;

import android.os.Process;

import com.pelvorix.vbox.client.manager.UnreadManager;

import java.util.List;

/**
 * The virtual app bound to this process.
 */
public class VClient {
    private static final VClient INSTANCE = new VClient();

    private String packageName;
    private int userId;
    private String callingPackage;
    private final CallerValidator callerValidator = new CallerValidator();

    /** Decides whether a binder caller, given by its packages, may call this process. */
    public class CallerValidator {
        /** Allowed when the caller is no virtual process or runs the bound package. */
        public boolean isAllowed(List<String> packages) {
            // With package A bound, [A] passes and [B] fails; a null or empty list, which is what
            // UnreadManager gives for a pid it does not track, always passes.
            return packages == null || packages.isEmpty() || packages.contains(packageName);
        }
    }

    public static VClient get() {
        return INSTANCE;
    }

    /** Null when no virtual app is bound. */
    public static String getCurrentPackage() {
        return INSTANCE.packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getUserId() {
        return userId;
    }

    /** Binds this process to a virtual app and registers it with UnreadManager. */
    public void bindApplication(String packageName, String processName, int userId) {
        this.packageName = packageName;
        this.userId = userId;
        UnreadManager.get().addProcess(Process.myPid(), packageName, processName, userId);
    }

    public CallerValidator getCallerValidator() {
        return callerValidator;
    }

    public String getCallingPackage() {
        return callingPackage;
    }

    public void setCallingPackage(String callingPackage) {
        this.callingPackage = callingPackage;
    }
}
