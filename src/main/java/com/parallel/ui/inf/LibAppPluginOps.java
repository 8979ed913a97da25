/*
 * Gives the UI one static entry point to package work. Queries and installs of virtual packages go
 * to the AppManagerService singleton, host lookups go to the host PackageManager through
 * ProcessManager, and shortcut removal goes out as a launcher broadcast. Every call that reaches a
 * Context needs ProcessManager.init to have run first, as ESApplication.onCreate does. The class
 * holds no state of its own, so its calls can come in any order.
 */
package com.parallel.ui.inf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.pelvorix.vbox.client.env.VirtualEnv;
import com.pelvorix.vbox.client.taskdesc.ProcessManager;
import com.pelvorix.vbox.main.R;
import com.pelvorix.vbox.main.home.AppLabelUtils;
import com.pelvorix.vbox.parcel.EsInstallResult;
import com.pelvorix.vbox.parcel.EsInstalledApkInfo;
import com.pelvorix.vbox.server.esservice.pm.AppManagerService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's facade over the engine's package operations.
 */
public class LibAppPluginOps {
    public static final String ACTION_UNINSTALL_SHORTCUT = "com.android.launcher.action.UNINSTALL_SHORTCUT";
    public static final String EXTRA_PACKAGE = "pkg";
    public static final String EXTRA_USER_ID = "userId";

    public interface OnCreateShortcutListener {
        Bitmap getIcon(Bitmap icon);

        String getName(String name);
    }

    public interface OnInstallListener {
        void onInstalled(EsInstallResult result);
    }

    /** A fresh, mutable list of the installed packages. */
    public static List<EsInstalledApkInfo> getInstalledApps(int flags) {
        // AppManagerService already builds a new list on each call; wrapping it again hands the
        // caller a copy it may sort or trim freely.
        return new ArrayList<>(AppManagerService.get().getInstalledApps());
    }

    public static EsInstalledApkInfo getInstalledAppInfo(String pkg, int flags) {
        return AppManagerService.get().getInstalledAppInfo(pkg);
    }

    public static boolean isAppInstalledAsUser(int userId, String pkg) {
        return AppManagerService.get().isAppInstalledAsUser(userId, pkg);
    }

    /** Known from the APK as it was installed, not from the host. */
    public static boolean isPackageLaunchable(String pkg) {
        return AppManagerService.get().isPackageLaunchable(pkg);
    }

    /** The host's PackageInfo, or null when the host does not have the package. */
    public static PackageInfo getOutsidePackageInfo(String pkg, int flags) {
        try {
            // The host package manager knows only apps installed on the device, so a package that
            // exists only in the virtual environment ends in the catch and gives null.
            return ProcessManager.get().getPackageManager().getPackageInfo(pkg, flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static EsInstallResult installPackage(String path, int flags) {
        // The true argument keeps the users an earlier install of the same package had, so a
        // reinstall does not drop its clones.
        return AppManagerService.get().installPackage(path, flags, true);
    }

    /** Installs each path with its flags, in order; the listener, when given, hears each result. */
    public static void installPackages(LinkedHashMap<String, Integer> packages, OnInstallListener listener) {
        // LinkedHashMap iteration follows insertion order, so installs run in the order the map
        // was filled; a failed result is still reported, and the loop goes on to the next path.
        for (Map.Entry<String, Integer> entry : packages.entrySet()) {
            EsInstallResult result = installPackage(entry.getKey(), entry.getValue());
            if (listener != null) {
                listener.onInstalled(result);
            }
        }
    }

    public static boolean uninstallPackageAsUser(String pkg, int userId) {
        return AppManagerService.get().uninstallPackageAsUser(pkg, userId);
    }

    /**
     * Asks the launcher to remove the shortcut that opens the package for that user. extras, when
     * given, are part of the shortcut's intent.
     */
    public static void removeShortcut(int userId, String pkg, Bundle extras, OnCreateShortcutListener listener) {
        Context context = ProcessManager.get().getContext();
        Intent shortcut = new Intent(Intent.ACTION_MAIN);
        // The inner intent names the host package's shortcut activity and carries the package and
        // user extras, so the broadcast describes that shortcut's target.
        shortcut.setComponent(new ComponentName(getHostPkg(), VirtualEnv.shortcutActivityName));
        shortcut.putExtra(EXTRA_PACKAGE, pkg);
        shortcut.putExtra(EXTRA_USER_ID, userId);
        if (extras != null) {
            // These extras are added after the package and user extras, so a bundle holding the
            // keys pkg or userId overrides them.
            shortcut.putExtras(extras);
        }
        Intent intent = new Intent(ACTION_UNINSTALL_SHORTCUT);
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut);
        // The name sent is the listener's rewrite of the AppLabelUtils label, which falls back to
        // the package name when user 0 lacks the package; listener must not be null here.
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, listener.getName(AppLabelUtils.getLabel(context, pkg)));
        context.sendBroadcast(intent);
    }

    public static String getHostPkg() {
        return ProcessManager.get().getHostPackageName();
    }

    /** True for the packages that may not be cloned. */
    public static boolean isIgnorePkg(String pkg) {
        // The string array is read from resources on every call and searched linearly with exact,
        // case-sensitive matches.
        return Arrays.asList(ProcessManager.get().getContext().getResources()
                .getStringArray(R.array.not_show_in_add_list_apps)).contains(pkg);
    }
}
