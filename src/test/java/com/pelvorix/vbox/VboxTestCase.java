/*
 * The helpers are used together. buildApk produces a file for installInEngine, or for
 * installOnHost when the host entry needs to point at a real APK. waitFor pumps the main looper,
 * since loading and broadcasts finish there. field and set use reflection to reach the private
 * singletons and collections.
 */
package com.pelvorix.vbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.parallel.ui.inf.LibUserManager;
import com.pelvorix.vbox.client.NativeEngine;
import com.pelvorix.vbox.client.VClient;
import com.pelvorix.vbox.client.hook.observer.ContentObserverHook;
import com.pelvorix.vbox.client.hook.whitelist.GoogleWhitelist;
import com.pelvorix.vbox.client.manager.UnreadManager;
import com.pelvorix.vbox.main.home.apps.AppInfoCache;
import com.pelvorix.vbox.main.home.apps.InstalledPackageCache;
import com.pelvorix.vbox.server.esservice.pm.AppManagerService;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric; builds test APKs with aapt, puts apps on the host, and clears the
 * process-wide state that the app keeps in statics after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class VboxTestCase {
    /**
     * Package names of the app that the home list puts first and of the app attached to it as a
     * companion.
     */
    protected static final String KATANA = "com.facebook.katana";
    protected static final String ORCA = "com.facebook.orca";

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** An APK for pkg labelled by its last name segment, with a launcher activity if asked. */
    protected static String buildApk(String pkg, int versionCode, boolean launcher) throws Exception {
        // Each call uses a new temporary directory, so repeated builds of the same package never
        // overwrite each other.
        File dir = Files.createTempDirectory("apk").toFile();
        String filter = launcher ? "<intent-filter><action android:name=\"android.intent.action.MAIN\"/>"
                + "<category android:name=\"android.intent.category.LAUNCHER\"/></intent-filter>" : "";
        // The label is the text after the last dot, so "com.example.notes" gets "notes". hasCode
        // is false, so aapt needs no dex file.
        Files.writeString(new File(dir, "AndroidManifest.xml").toPath(),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg
                        + "\" android:versionCode=\"" + versionCode + "\"><application android:hasCode=\"false\""
                        + " android:label=\"" + pkg.substring(pkg.lastIndexOf('.') + 1) + "\"><activity"
                        + " android:name=\".Main\">" + filter + "</activity></application></manifest>");
        File apk = new File(dir, "app.apk");
        // Needs aapt and the framework-res.apk at this path. inheritIO shows aapt's errors in the
        // test output, and the APK it writes is unsigned.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", dir + "/AndroidManifest.xml", "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed for " + pkg);
        }
        return apk.getPath();
    }

    /** Puts a package on the host device. */
    protected static void installOnHost(String pkg, int versionCode, String sourceDir, int appFlags) {
        // Only the fields the caches and engine read are set. versionCode is what the reinstall
        // check compares.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = sourceDir;
        info.applicationInfo.flags = appFlags;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** Installs an APK into the engine for user 0 and then for each user given. */
    protected static void installInEngine(String pkg, boolean launcher, int flags, int... users) throws Exception {
        // Installs for the owner with the given flags. Varargs users adds each further user, and
        // an empty list means the owner only.
        AppManagerService.get().installPackage(buildApk(pkg, 1, launcher), flags, true);
        for (int user : users) {
            AppManagerService.get().installPackageAsUser(user, pkg);
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The limit is 1000 rounds of 10 ms, about ten seconds plus idle time. The condition is
        // checked once more after the loop so a timeout throws and does not pass silently.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /**
     * Pass null as owner for a static field.
     */
    protected static Object field(Class<?> type, String name, Object owner) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void set(Class<?> type, String name, Object owner, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    @After
    public void resetProcessState() throws Exception {
        set(AppManagerService.class, "sInstance", null, null);
        ((Collection<?>) field(LibUserManager.class, "users", null)).clear();
        ((Collection<?>) field(UnreadManager.class, "processes", UnreadManager.get())).clear();
        set(VClient.class, "packageName", VClient.get(), null);
        set(VClient.class, "userId", VClient.get(), 0);
        ((Map<?, ?>) field(AppInfoCache.class, "cache", AppInfoCache.getInstance())).clear();
        set(InstalledPackageCache.class, "mInstance", null, null);
        InstalledPackageCache.mPackages = null;
        ((Map<?, ?>) field(ContentObserverHook.class, "observersByUri", null)).clear();
        NativeEngine.sDexOverrideMap.clear();
        GoogleWhitelist.selectedPackages.clear();
    }
}
