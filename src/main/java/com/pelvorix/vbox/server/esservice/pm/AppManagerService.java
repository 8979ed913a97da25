/*
 * Keeps a map from each package name to its APK path, flags, parsed PackageInfo, launcher flag and
 * set of user ids, and answers all queries from that map. installPackage creates or replaces an
 * entry and always includes user 0. installPackageAsUser and uninstallPackageAsUser then add and
 * remove users, and removing the last user drops the package. Every public method holds the
 * instance monitor, and get creates the singleton lazily under the class lock.
 */
package com.pelvorix.vbox.server.esservice.pm;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageParser;

import com.pelvorix.vbox.client.taskdesc.ProcessManager;
import com.pelvorix.vbox.parcel.EsInstallResult;
import com.pelvorix.vbox.parcel.EsInstalledApkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The engine's package table, kept in memory: which APKs are installed, with which flags, for
 * which virtual users.
 */
public class AppManagerService {
    private static AppManagerService sInstance;

    /**
     * A LinkedHashMap keeps install order for getInstalledApps; a reinstall is removed and put
     * again, so it moves to the end.
     */
    private final Map<String, PackageSetting> packages = new LinkedHashMap<>();

    private static class PackageSetting {
        String apkPath;
        int flags;
        PackageInfo packageInfo;
        boolean launchable;
        /**
         * A TreeSet keeps the ids unique and sorted, so toInfo lists them in ascending order.
         */
        final TreeSet<Integer> users = new TreeSet<>();

        EsInstalledApkInfo toInfo() {
            int[] ids = new int[users.size()];
            int i = 0;
            for (int id : users) {
                ids[i++] = id;
            }
            return new EsInstalledApkInfo(packageInfo.packageName, apkPath, flags, ids);
        }
    }

    public static synchronized AppManagerService get() {
        if (sInstance == null) {
            sInstance = new AppManagerService();
        }
        return sInstance;
    }

    /**
     * Reads the APK and records it for user 0 with these flags, replacing an earlier install of
     * the package. keepUsers keeps the users that the earlier install had.
     */
    public synchronized EsInstallResult installPackage(String path, int flags, boolean keepUsers) {
        // Reads the manifest through the host package manager without installing the package; a
        // missing or unparsable file gives null.
        PackageInfo info = ProcessManager.get().getPackageManager().getPackageArchiveInfo(path, 0);
        if (info == null) {
            return new EsInstallResult(false, null, "cannot read APK " + path);
        }
        PackageSetting setting = new PackageSetting();
        setting.apkPath = path;
        setting.flags = flags;
        setting.packageInfo = info;
        // Parsed once here and stored, so isPackageLaunchable never reopens the APK.
        setting.launchable = hasLauncherActivity(path);
        // Removing before the put leaves old as the prior entry, if there was one; with keepUsers
        // false, a reinstall leaves only user 0.
        PackageSetting old = packages.remove(info.packageName);
        if (keepUsers && old != null) {
            setting.users.addAll(old.users);
        }
        // User 0 is added after the copy, so it is present whatever the earlier entry held.
        setting.users.add(0);
        packages.put(info.packageName, setting);
        return new EsInstallResult(true, info.packageName, null);
    }

    private static boolean hasLauncherActivity(String path) {
        try {
            PackageParser.Package pkg = new PackageParser().parsePackage(new File(path), 0);
            for (PackageParser.Activity activity : pkg.activities) {
                for (PackageParser.ActivityIntentInfo filter : activity.intents) {
                    // One filter must have both MAIN and LAUNCHER; a parse failure is printed and
                    // counts as not launchable.
                    if (filter.hasAction(Intent.ACTION_MAIN) && filter.hasCategory(Intent.CATEGORY_LAUNCHER)) {
                        return true;
                    }
                }
            }
        } catch (PackageParser.PackageParserException e) {
            e.printStackTrace();
        }
        return false;
    }

    /** Adds a user to an installed package; false when the package is not installed. */
    public synchronized boolean installPackageAsUser(int userId, String pkg) {
        PackageSetting setting = packages.get(pkg);
        if (setting == null) {
            return false;
        }
        // A TreeSet ignores a user that is already present, so repeating the call still returns
        // true.
        setting.users.add(userId);
        return true;
    }

    /** Removes the package for one user; the last user gone removes the package. */
    public synchronized boolean uninstallPackageAsUser(String pkg, int userId) {
        PackageSetting setting = packages.get(pkg);
        // False covers both an unknown package and a user who did not have it; nothing changes in
        // either case.
        if (setting == null || !setting.users.remove(userId)) {
            return false;
        }
        // With users {0, 2}, removing 2 leaves {0}; removing 0 then empties the set and drops the
        // whole entry, flags included.
        if (setting.users.isEmpty()) {
            packages.remove(pkg);
        }
        return true;
    }

    public synchronized boolean isAppInstalled(String pkg) {
        return packages.containsKey(pkg);
    }

    public synchronized boolean isAppInstalledAsUser(int userId, String pkg) {
        PackageSetting setting = packages.get(pkg);
        return setting != null && setting.users.contains(userId);
    }

    public synchronized List<EsInstalledApkInfo> getInstalledApps() {
        List<EsInstalledApkInfo> list = new ArrayList<>();
        for (PackageSetting setting : packages.values()) {
            list.add(setting.toInfo());
        }
        return list;
    }

    /** Null when the package is not installed. */
    public synchronized EsInstalledApkInfo getInstalledAppInfo(String pkg) {
        PackageSetting setting = packages.get(pkg);
        return setting == null ? null : setting.toInfo();
    }

    /** The package as installed, when that user has it; else null. */
    public synchronized PackageInfo getPackageInfo(String pkg, int userId) {
        // The monitor is reentrant, so the nested synchronized call does not block, and
        // packages.get cannot return null once isAppInstalledAsUser is true.
        return isAppInstalledAsUser(userId, pkg) ? packages.get(pkg).packageInfo : null;
    }

    /** Whether the installed APK declares a MAIN/LAUNCHER activity. */
    public synchronized boolean isPackageLaunchable(String pkg) {
        PackageSetting setting = packages.get(pkg);
        return setting != null && setting.launchable;
    }
}
