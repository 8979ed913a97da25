/*
 * Hands the lookup to AppManagerService, whose PackageInfo is the one read from the APK file at
 * install time.
 */
package com.parallel.ui.inf;

import android.content.pm.PackageInfo;

import com.pelvorix.vbox.server.esservice.pm.AppManagerService;

public class LibPackageManager {
    /** The virtual package as installed, when that user has it; else null. */
    public static PackageInfo getPackageInfo(String pkg, int flags, int userId) {
        return AppManagerService.get().getPackageInfo(pkg, userId);
    }
}
