/*
 * Caches one PrimaryAppItem per package name, built on first request from the package's user-0
 * install record and its label with " 0" appended. Lookup and load both run under the map's
 * monitor. A miss for a package with no install record caches nothing, so the next call looks it
 * up again. evict drops an entry so the next lookup rebuilds it.
 */
package com.pelvorix.vbox.main.home.apps;

import android.text.TextUtils;

import com.pelvorix.vbox.main.ESApplication;
import com.pelvorix.vbox.main.home.AppLabelUtils;
import com.pelvorix.vbox.main.home.models.PrimaryAppItem;
import com.pelvorix.vbox.parcel.EsInstalledApkInfo;
import com.parallel.ui.inf.LibAppPluginOps;

import java.util.HashMap;
import java.util.Map;

public class AppInfoCache {
    private static final AppInfoCache INSTANCE = new AppInfoCache();
    /**
     * Keyed by package name and guarded by its own monitor; only successful loads are stored.
     */
    private final Map<String, PrimaryAppItem> cache = new HashMap<>();

    public static AppInfoCache getInstance() {
        return INSTANCE;
    }

    /**
     * A null or empty name returns null without touching the cache. On a miss the load runs while
     * the lock is still held, which is allowed because loadAppInfo re-enters the same monitor.
     */
    public PrimaryAppItem getAppInfo(final String pkgName) {
        PrimaryAppItem model = null;
        if (!TextUtils.isEmpty(pkgName)) {
            synchronized (cache) {
                model = cache.get(pkgName);
                if (model == null) {
                    model = this.loadAppInfo(pkgName);
                }
            }
        }
        return model;
    }

    public void evict (String pkgName) {
        synchronized (cache) {
            cache.remove(pkgName);
        }
    }

    private PrimaryAppItem loadAppInfo(final String pkgName) {
        PrimaryAppItem model = null;
        EsInstalledApkInfo installedApkInfo = LibAppPluginOps.getInstalledAppInfo(pkgName, 0);
        if (installedApkInfo != null) {
            // The display name is the label followed by " 0", so a label "Chat" becomes "Chat 0".
            model = new PrimaryAppItem(ESApplication.getInstance(), installedApkInfo, AppLabelUtils.getLabel(ESApplication.getInstance(), pkgName) + " 0", 0);
            synchronized (cache) {
                cache.put(pkgName, model);
            }
        }
        return model;
    }
}
