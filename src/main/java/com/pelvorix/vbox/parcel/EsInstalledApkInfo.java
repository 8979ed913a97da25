/*
 * An immutable snapshot of one installed package as AppManagerService builds it, with dependSystem
 * derived from the flags.
 */
package com.pelvorix.vbox.parcel;

/**
 * A package installed in the virtual environment, as the engine reports it.
 */
public class EsInstalledApkInfo {
    /** Install flag: the package runs from the host's APK. */
    public static final int FLAG_DEPEND_SYSTEM = 32;

    public final String packageName;
    public final String apkPath;
    public final int installFlags;
    public final boolean dependSystem;
    private final int[] installedUsers;

    public EsInstalledApkInfo(String packageName, String apkPath, int installFlags, int[] installedUsers) {
        this.packageName = packageName;
        this.apkPath = apkPath;
        this.installFlags = installFlags;
        // Tests bit 32 alone: flags 33 give true, and flags 1 give false.
        this.dependSystem = (installFlags & FLAG_DEPEND_SYSTEM) != 0;
        this.installedUsers = installedUsers;
    }

    public int[] getInstalledUsers() {
        // Returns the array it was given, not a copy; arrays from AppManagerService list the ids
        // in ascending order.
        return installedUsers;
    }
}
