/*
 * Builds the home screen list from the packages installed inside the plugin. Each launchable
 * package yields a primary item when installed as user 0, plus one clone item per other user. A
 * hard-coded companion package is folded into the required app's items instead of being listed.
 * While scanning, it collects host-uninstalled apps to delete and host-upgraded apps to reinstall.
 * Both jobs start on new threads after the list is built, so the returned list does not wait for
 * them.
 */
package com.pelvorix.vbox.main.home.apps;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Log;

import com.pelvorix.vbox.main.ESApplication;
import com.pelvorix.vbox.main.R;
import com.pelvorix.vbox.main.home.models.ApkDataLite;
import com.pelvorix.vbox.main.home.models.CloneAppItem;
import com.pelvorix.vbox.main.home.models.AppItem;
import com.pelvorix.vbox.main.home.models.PrimaryAppItem;
import com.pelvorix.vbox.main.abs.ui.TaskManager;
import com.pelvorix.vbox.parcel.EsInstallResult;
import com.pelvorix.vbox.parcel.EsInstalledApkInfo;
import com.pelvorix.vbox.parcel.EsUserInfo;
import com.pelvorix.vbox.main.util.FlagUtils;
import com.parallel.ui.inf.LibAppPluginOps;
import com.parallel.ui.inf.LibPackageManager;
import com.parallel.ui.inf.LibUserManager;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import org.jdeferred.Promise;

public class AppListManager {

    /**
     * Application context, so the manager does not hold on to an activity.
     */
    Context context;
    private final static Collator collator = Collator.getInstance(Locale.CHINA);
    private static List<String> hiddenAppNames = Arrays.asList(ESApplication.getInstance().getResources().getStringArray(R.array.not_show_in_add_list_apps)); //不允许添加分身的app
    private static final List<String> downloadDirs = Arrays.asList(new String[]{".", "wandoujia/app", "tencent/tassistant/apk",
            "BaiduAsa9103056", "360Download", "pp/downloader", "pp/downloader/apk", "pp/downloader/silent/apk"});

    public AppListManager(final Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Splits a "first:second" value and returns the part at index. For "A:B", index 0 gives "A"
     * and index 1 gives "B". A value without a colon is returned whole for index 0 and as null for
     * index 1. A null or empty value is returned unchanged.
     */
    private String splitField(String field, int index) {
        if (!TextUtils.isEmpty(field)) {
            if (field.contains(":")) {
                String[] splitFields = field.split(":");
                field = splitFields[index];
            } else {
                if (index == 1) {
                    field = null;
                }
            }
        }
        return field;
    }

    public Promise<List<AppItem>, Throwable, Void> loadAppList() {
        // loadApps runs through TaskManager, and its result or exception resolves the returned
        // promise.
        return TaskManager.getInstance().when(this::loadApps);
    }

    private List<AppItem> loadApps() throws Exception {
        List<EsInstalledApkInfo> installedApps = LibAppPluginOps.getInstalledApps(0);
        //把必需的应用移到列表最前面
        ListIterator<EsInstalledApkInfo> iterator = installedApps.listIterator();
        EsInstalledApkInfo requiredApp = null;
        while (iterator.hasNext()) {
            EsInstalledApkInfo info = iterator.next();
            if (info.packageName.equals(ESApplication.REQUIRED_PACKAGE)) {
                // After next(), nextIndex is the item's position plus one, so 1 means the item is
                // already first. An item found at position 3 has nextIndex 4, so it is removed
                // here and reinserted at 0.
                if (iterator.nextIndex() != 1) {
                    iterator.remove();
                    requiredApp = info;
                }
                break;
            }
        }
        if (requiredApp != null) {
            installedApps.add(0, requiredApp);
        }
        // If the list is not empty and the required package is not first, meaning it was absent,
        // everything is cleared. The result is then empty, and nothing is deleted or reinstalled.
        if (installedApps.size() != 0 && !installedApps.get(0).packageName.equals(ESApplication.REQUIRED_PACKAGE)) {
            installedApps.clear();
        }
        List<AppItem> appList = new ArrayList<>();
        List<AppItem> deleteList = new ArrayList<>();
        LinkedHashMap<String, Integer> updateMap = new LinkedHashMap<>();
        List<EsUserInfo> allUsers = LibUserManager.getAllUsers();
        for (EsInstalledApkInfo info : installedApps) {
            if (!LibAppPluginOps.isPackageLaunchable(info.packageName)) {
                continue;
            }
            // The owner is looked up again on every pass; primary items take user 0's name and
            // background.
            EsUserInfo owner = LibUserManager.getUserById(0, allUsers);
            Log.d("UserId", " iterator  id: " + owner.id);
            PrimaryAppItem primary = new PrimaryAppItem(context, info, owner.name, owner.background);
            // A package not installed as user 0 gets no primary item, but the loop below can still
            // add its clones.
            if (LibAppPluginOps.isAppInstalledAsUser(0, info.packageName)) {
                PackageInfo outsideInfo = LibAppPluginOps.getOutsidePackageInfo(info.packageName, 0);
                // A null outside record means the host no longer has the package. Only
                // FLAG_DEPEND_SYSTEM packages are dropped. Other packages stay listed from their
                // internal copy.
                if (outsideInfo == null) {
                    //外部已卸载且带32标记的应用需要删除
                    if (FlagUtils.hasFlag(info.installFlags, EsInstalledApkInfo.FLAG_DEPEND_SYSTEM)) {
                        deleteList.add(primary);
                        // The continue also skips the clone loop, so none of this package's items
                        // appear.
                        continue;
                    }
                } else {
                    PackageInfo packageInfo = LibPackageManager.getPackageInfo(info.packageName, 0, 0);
                    //外部已安装更高版本，用外部apk重新安装
                    if (outsideInfo.versionCode > packageInfo.versionCode) {
                        ApplicationInfo applicationInfo = outsideInfo.applicationInfo;
                        // The public source path is preferred, and the private one is used only
                        // when it is null.
                        String sourceDir = applicationInfo.publicSourceDir != null ? applicationInfo.publicSourceDir : applicationInfo.sourceDir;
                        if (!TextUtils.isEmpty(sourceDir)) {
                            updateMap.put(sourceDir, info.installFlags | 8 | 4);
                        }
                        continue;
                    }
                }
                //Messenger合并到第一个应用项
                if (primary.packageName.equals("com.facebook.orca")) {
                    // The required package's item is the first list entry, as arranged above,
                    // unless it was skipped; then Messenger is left out.
                    if (!appList.isEmpty() && appList.get(0).getPackageName().equals(ESApplication.REQUIRED_PACKAGE)) {
                        PrimaryAppItem first = (PrimaryAppItem) appList.get(0);
                        first.companion = primary;
                        // The required item's name is read before being cut down. For "A:B", the
                        // companion gets "B" and the first item keeps "A".
                        String companionName = splitField(first.getName(), 1);
                        first.companion.setName(companionName);
                        first.setName(splitField(first.getName(), 0));
                    }
                } else {
                    appList.add(primary);
                }
            }
            // Every user other than 0 gets a clone item. Messenger instead becomes the companion
            // of the required app's clone for that user, taking the second half of the user's name.
            for (int userId : info.getInstalledUsers()) {
                if (userId != 0) {
                    EsUserInfo user = LibUserManager.getUserById(userId, allUsers);
                    if (primary.packageName.equals("com.facebook.orca")) {
                        // findItem returns the first clone for this user. The companion is
                        // attached only when that clone belongs to the required package, which is
                        // true when the required app came first and was listed.
                        AppItem item = findItem(appList, userId);
                        if (item != null && item instanceof CloneAppItem && item.getPackageName().equals(ESApplication.REQUIRED_PACKAGE)) {
                            ((CloneAppItem) item).companion = new CloneAppItem(primary, userId, splitField(user.name, 1), user.background);
                        }
                    } else {
                        appList.add(new CloneAppItem(primary, userId, splitField(user.name, 0), user.background));
                    }
                }
            }
        }
        // Runs only after the loop, so deletions and reinstalls never change the list being built.
        uninstallAll(deleteList);
        installPackages(updateMap);
        return appList;
    }

    //获取AppListEntity指定的分身实例，隐藏实例是null
    private AppItem findItem(List<AppItem> appsList, int uid) {
        for (AppItem item : appsList) {
            if (!(item instanceof CloneAppItem) && uid == 0
                    || item instanceof CloneAppItem && uid != 0 && ((CloneAppItem) item).userId == uid) {
                return item;
            }
        }
        return null;
    }

    private void uninstallAll(final List<AppItem> deleteList) {
        if (deleteList.size() > 0) {
            // Uses one background thread for the whole batch; each item is uninstalled as user 0
            // in list order.
            new Thread() {
                @Override
                public void run() {
                    for (AppItem item : deleteList) {
                        uninstallApp(item, 0);
                    }
                }
            }.start();
        }
    }

    private void installPackages(final LinkedHashMap<String, Integer> packages) {
        if (packages.size() > 0) {
            new Thread() {
                @Override
                public void run() {
                    // The map keeps insertion order, so packages are handed over in the order they
                    // were found.
                    LibAppPluginOps.installPackages(packages, null);
                }
            }.start();
        }
    }

    public EsInstallResult installApk(ApkDataLite data) {
        return LibAppPluginOps.installPackage(data.path, 168);
    }

    /**
     * The shortcut is removed first, with a ShortcutIconCreator as the listener. The cached info
     * is evicted next, and only then is the package uninstalled for uid. The return value is the
     * uninstall's result alone.
     */
    public boolean uninstallApp(AppItem model, int uid) {
        ShortcutIconCreator shortcutIconCreator = new ShortcutIconCreator(context, model.getFlags(), model.getName());
        LibAppPluginOps.removeShortcut(uid, model.getPackageName(), null, shortcutIconCreator);
        AppInfoCache.getInstance().evict(model.getPackageName());
        return LibAppPluginOps.uninstallPackageAsUser(model.getPackageName(), uid);
    }

}
