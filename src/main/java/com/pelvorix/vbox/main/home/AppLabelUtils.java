/*
 * Resolves a display label for a package from its virtual install.
 */
package com.pelvorix.vbox.main.home;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.parallel.ui.inf.LibPackageManager;

public class AppLabelUtils {
    /**
     * The label of the package as installed in the virtual environment, or the package name when
     * it is not installed there.
     */
    public static String getLabel(Context context, String pkg) {
        // This asks for user 0 only, so a package installed just for clone users falls back to its
        // name.
        PackageInfo info = LibPackageManager.getPackageInfo(pkg, 0, 0);
        if (info == null || info.applicationInfo == null) {
            return pkg;
        }
        return info.applicationInfo.loadLabel(context.getPackageManager()).toString();
    }
}
