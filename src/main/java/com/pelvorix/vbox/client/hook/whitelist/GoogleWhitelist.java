/*
 * Keeps package-name lists for a fixed group of store, wearable and services packages and installs
 * the selected ones into the virtual app manager. allowedPackages is built from the three private
 * lists when the class loads. selectedPackages starts empty, and applyGoogleSetup reads its first
 * entry, so that call throws IndexOutOfBoundsException until something has been added. On a
 * signature-hash match, applyGoogleSetup installs each selected package that the user does not yet
 * have.
 */
package com.pelvorix.vbox.client.hook.whitelist;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.pelvorix.vbox.client.env.VirtualEnv;
import com.pelvorix.vbox.client.hook.base.SignatureUtils;
import com.pelvorix.vbox.client.taskdesc.ProcessManager;
import com.pelvorix.vbox.parcel.EsInstalledApkInfo;
import com.pelvorix.vbox.server.esservice.pm.AppManagerService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class GoogleWhitelist {
    /**
     * Public and mutable; the static block appends the store, wearable and services lists in that
     * order.
     */
    public static List<String> allowedPackages = new ArrayList<String>();
    private static final List<String> storePackages = Arrays.asList("com.android.vending",
            "com.google.android.play.games");
    private static final List<String> wearPackages = Arrays.asList("com.google.android.wearable.app",
            "com.google.android.wearable.app.cn");
    private static final List<String> gmsPackages = Arrays.asList("com.google.android.gms", "com.google.android.gsf",
            "com.google.android.gsf.login", "com.google.android.backuptransport",
            "com.google.android.backup", "com.google.android.configupdater",
            "com.google.android.syncadapters.contacts", "com.google.android.feedback",
            "com.google.android.onetimeinitializer", "com.google.android.partnersetup",
            "com.google.android.setupwizard", "com.google.android.syncadapters.calendar");

    /**
     * Starts empty with capacity 2. isWhitelisted, areSelectedPackagesEnabled, applyPackageFlags
     * and applyGoogleSetup all read it.
     */
    public static final List<String> selectedPackages = new ArrayList<String>(2);

    static {
        allowedPackages.addAll(storePackages);
        allowedPackages.addAll(wearPackages);
        allowedPackages.addAll(gmsPackages);
    }

    public static boolean isCoreGooglePackage(String packageName) {
        // A null package name throws NullPointerException here, while isStoreOrInstantApps returns
        // false for null.
        return packageName.equals("com.android.vending")
                || packageName.equals("com.google.android.gms");
    }

    public static boolean isStoreOrInstantApps(String packageName) {
        return packageName != null && (packageName.equals("com.android.vending")
                || packageName.equals("com.google.android.instantapps.supervisor"));
    }


    public static boolean areSelectedPackagesEnabled() {
        Iterator<String> iterator = selectedPackages.iterator();

        String selectedPackage;
        // Returns true right away when the list is empty, or once every selected package is found
        // installed. The first package that is not installed ends the loop with false.
        do {
            if (!iterator.hasNext()) {
                return true;
            }

            selectedPackage = iterator.next();
        } while (AppManagerService.get().isAppInstalled(selectedPackage));

        return false;
    }

    private static void applyPackageFlags(List<String> packages, int userid) {
        AppManagerService ams = AppManagerService.get();
        Iterator<String> iterator = packages.iterator();

        while (iterator.hasNext()) {
            String packageName = iterator.next();
            // Packages already installed for this user are skipped. Others are looked up in the
            // host package manager, and a NameNotFoundException leaves applicationInfo null, so
            // that package is skipped too.
            if (!ams.isAppInstalledAsUser(userid, packageName)) {
                ApplicationInfo applicationInfo = null;
                try {
                    applicationInfo = ProcessManager.get().getPackageManager().getApplicationInfo(packageName, 0);
                } catch (PackageManager.NameNotFoundException ignored) {
                }

                if (applicationInfo != null && applicationInfo.sourceDir != null) {
                    // User 0 gets a full install from the host APK path with flags. Any other user
                    // gets installPackageAsUser by name, which takes no flags.
                    if (userid == 0) {
                        // The only caller passes selectedPackages itself, so contains is true here
                        // and the value 164 is used. FLAG_DEPEND_SYSTEM applies only to packages
                        // outside the selected list.
                        int flags = selectedPackages.contains(packageName) ? 164 : EsInstalledApkInfo.FLAG_DEPEND_SYSTEM;
                        ams.installPackage(applicationInfo.sourceDir, flags, true);
                    } else {
                        ams.installPackageAsUser(userid, packageName);
                    }
                }
            }
        }

    }

    /**
     * Installs a single package the same way as applyPackageFlags, but with a caller-chosen flag
     * value. It does not first check whether the package is installed, and it prints the stack
     * trace when the lookup fails.
     */
    public static void applyPackageFlag(String packageName, int userid, int newflag) {
        AppManagerService ams = AppManagerService.get();
        ApplicationInfo applicationInfo = null;

        try {
            applicationInfo = ProcessManager.get()
                    .getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }

        if (applicationInfo != null && applicationInfo.sourceDir != null) {
            if (userid == 0) {
                ams.installPackage(applicationInfo.sourceDir, newflag, true);
            } else {
                ams.installPackageAsUser(userid, packageName);
            }
        }

    }

    public static void applyGoogleSetup(int userid) {
        String hash = SignatureUtils.getSignatureMd5(ProcessManager
                .get().getContext(), selectedPackages.get(0));
        // Nothing is installed unless the first selected package's signature MD5 is one of
        // VirtualEnv.knownHashes.
        if (VirtualEnv.knownHashes.contains(hash)) {
            applyPackageFlags(selectedPackages, userid);
        }
    }

    public static boolean isWhitelisted(String packageName) {
        // True for the two store packages and for any selected package. The wearable and services
        // lists do not count here.
        return storePackages.contains(packageName) || selectedPackages.contains(packageName);
    }
}
