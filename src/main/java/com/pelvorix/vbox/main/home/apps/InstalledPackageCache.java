/*
 * Keeps a process-wide snapshot of the host's installed packages, plus an ApkData per listable
 * package in a softly referenced map. getInstance registers a package broadcast receiver once,
 * then rebuilds both structures whenever the list is null. The receiver keeps them current:
 * removals delete entries, while additions and replacements add entries only for packages not yet
 * listed. All state is static, so every caller shares the same list and map.
 */
package com.pelvorix.vbox.main.home.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.pelvorix.vbox.main.ESApplication;
import com.pelvorix.vbox.main.home.models.ApkData;
import com.pelvorix.vbox.parcel.EsInstalledApkInfo;
import com.parallel.ui.inf.LibAppPluginOps;
import com.parallel.ui.inf.LibGmsSupport;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InstalledPackageCache {

    private static InstalledPackageCache mInstance;
    /**
     * Values are soft references, so get() may return null once the garbage collector reclaims an
     * entry under memory pressure. Readers must handle that.
     */
    private static Map<String, SoftReference<ApkData>> sData;
    /**
     * Public and mutable; removals synchronize on the list itself.
     */
    public static List<PackageInfo> mPackages;

    private InstalledPackageCache() {
    }

    public static InstalledPackageCache getInstance() {
        // The receiver is registered only with the first instance. The list and map are rebuilt
        // whenever mPackages is null.
        if (mInstance == null || mPackages == null) {
            synchronized (InstalledPackageCache.class) {
                if (mInstance == null) {
                    mInstance = new InstalledPackageCache();
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
                    intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
                    intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
                    intentFilter.addDataScheme("package");
                    ESApplication.getInstance().registerReceiver(packageReceiver, intentFilter);
                }
                if (mPackages == null) {
                    PackageManager pm = ESApplication.getInstance().getPackageManager();
                    // Copied into an ArrayList so later add and remove calls work on it.
                    List<PackageInfo> installed = new ArrayList<>(pm.getInstalledPackages(0));
                    sData = new HashMap<>();
                    for (PackageInfo pack : installed) {
                        ApkData apkData = buildApkData(pack, pm);
                        if (apkData != null) {
                            sData.put(pack.packageName, new SoftReference<>(apkData));
                        }
                    }
                    mPackages = installed;
                }
            }
        }
        return mInstance;
    }

    private static ApkData buildApkData(PackageInfo pack, PackageManager pm) {
        // Skips the host and system apps, although system apps in the GMS family still pass.
        // Packages skipped here stay in mPackages but get no map entry.
        if (LibAppPluginOps.getHostPkg().equals(pack.packageName) || isSystemApp(pack)) { //不显示宿主应用和系统app
            return null;
        }
        ApplicationInfo applicationInfo = pack.applicationInfo;
        //是不是有效的apk文件
        String sourceDir = applicationInfo.publicSourceDir != null ? applicationInfo.publicSourceDir : applicationInfo.sourceDir;
        if (sourceDir == null) return null;
        ApkData apkData = new ApkData();
        apkData.packageName = pack.packageName;
        apkData.installedOnHost = true;
        apkData.path = sourceDir;
        apkData.icon = applicationInfo.loadIcon(pm);
        apkData.label = applicationInfo.loadLabel(pm);
        EsInstalledApkInfo appInfo = LibAppPluginOps.getInstalledAppInfo(pack.packageName, 0);
        if (appInfo != null) {
            // The clone count is the number of users the package is installed for inside the
            // plugin. It is left at its default when there is no install record.
            apkData.cloneCount = appInfo.getInstalledUsers().length;
        }
        return apkData;
    }

    private static boolean isSystemApp(PackageInfo app) {
        return (app.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                && !LibGmsSupport.isGmsFamilyPackage(app.packageName);
    }

    private static void onPackageRemoved(String packageName) {
        if (mPackages != null) {
            synchronized (mPackages) {
                // The loop breaks right after the remove, so the iterator is never advanced over
                // the changed list.
                for (PackageInfo item : mPackages) {
                    if (item.packageName.equals(packageName)) {
                        mPackages.remove(item);
                        break;
                    }
                }
            }
            sData.remove(packageName);
        }
    }

    /**
     * Used for replacements too. A package already in the list returns early, so a replacement
     * keeps its existing list and map entries.
     */
    private static void onPackageAdded(String packageName) {
        try {
            PackageInfo pack = ESApplication.getInstance().getPackageManager().getPackageInfo(packageName, 0);
            boolean contains = false;
            if (mPackages != null) {
                for (PackageInfo item : mPackages) {
                    if (item.packageName.equals(packageName)) {
                        contains = true;
                        break;
                    }
                }
                if (contains) {
                    return;
                }
                mPackages.add(pack);
            }
            ApkData apkData = buildApkData(pack, ESApplication.getInstance().getPackageManager());
            if (sData != null && apkData != null) {
                sData.put(packageName, new SoftReference<>(apkData));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private static BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getData() == null) {
                return;
            }
            // For a "package:" URI, the scheme-specific part is the bare package name.
            String packageName = intent.getData().getSchemeSpecificPart();
            // Events for the host itself and for packages the plugin ignores leave the cache
            // untouched.
            if (LibAppPluginOps.getHostPkg().equals(packageName) || LibAppPluginOps.isIgnorePkg(packageName)) {
                return;
            }
            if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                onPackageRemoved(packageName);
            } else if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                onPackageAdded(packageName);
            } else if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
                onPackageAdded(packageName);
            }
        }
    };
}
