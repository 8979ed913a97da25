/*
 * Covers the home screen's app model. AppListManager builds the list from the engine's installed
 * apps and also installs and uninstalls apps. AppInfoCache keeps one item per package,
 * InstalledPackageCache follows host packages through package broadcasts, and ShortcutIconCreator
 * draws launcher icons. Apps are put into the engine and on the host with the VboxTestCase
 * helpers, and the list is read by blocking on the loader's promise. The list always starts with
 * KATANA, and ORCA appears only as a companion attached to KATANA rows. Some checks poll with
 * waitFor because loading also uninstalls and reinstalls apps after the list has been returned.
 */
package com.pelvorix.vbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.parallel.ui.inf.LibAppPluginOps;
import com.parallel.ui.inf.LibUserManager;
import com.pelvorix.vbox.client.env.VirtualEnv;
import com.pelvorix.vbox.main.home.apps.AppInfoCache;
import com.pelvorix.vbox.main.home.apps.AppListManager;
import com.pelvorix.vbox.main.home.apps.InstalledPackageCache;
import com.pelvorix.vbox.main.home.apps.ShortcutIconCreator;
import com.pelvorix.vbox.main.home.models.ApkData;
import com.pelvorix.vbox.main.home.models.AppItem;
import com.pelvorix.vbox.main.home.models.CloneAppItem;
import com.pelvorix.vbox.main.home.models.PrimaryAppItem;
import com.pelvorix.vbox.parcel.EsInstallResult;
import com.pelvorix.vbox.server.esservice.pm.AppManagerService;

import org.jdeferred.Promise;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class HomeAppsTest extends VboxTestCase {
    /**
     * waitSafely blocks until the promise settles. done then runs at once on this thread for a
     * resolved promise, so items is filled before the return. A rejected load returns null.
     */
    private static List<AppItem> loadList() throws InterruptedException {
        AtomicReference<List<AppItem>> items = new AtomicReference<>();
        Promise<List<AppItem>, Throwable, Void> promise = new AppListManager(app()).loadAppList();
        promise.waitSafely();
        promise.done(items::set);
        return items.get();
    }

    /**
     * Turns items into "package/name" strings so order and naming can be checked with one list
     * comparison.
     */
    private static List<String> names(List<AppItem> items) {
        List<String> names = new ArrayList<>();
        for (AppItem item : items) {
            names.add(item.getPackageName() + "/" + item.getName());
        }
        return names;
    }

    @Test
    public void homeListPutsRequiredAppFirstWithClonesAndMessengerAsCompanion() throws Exception {
        int work = LibUserManager.createUser("Work:WorkChat", 0);
        installInEngine("com.example.notes", true, 0, work);
        installInEngine(KATANA, true, 0, work);
        installInEngine(ORCA, true, 0, work);
        // Has no launcher activity and is installed only for the owner, so the expected list
        // leaves it out.
        installInEngine("com.example.service", false, 0);

        List<AppItem> items = loadList();

        // KATANA's owner row and its clone come first, followed by each other app's owner row and
        // its clones. ORCA has no row of its own.
        assertEquals(List.of(KATANA + "/Facebook", KATANA + "/Work", "com.example.notes/Facebook:Messenger",
                "com.example.notes/Work"), names(items));
        // The owner row's companion is the ORCA item. The clone's companion takes the part of the
        // user name after the colon, with ORCA's package.
        assertEquals("Messenger", ((PrimaryAppItem) items.get(0)).companion.getName());
        CloneAppItem clone = (CloneAppItem) items.get(1);
        assertEquals(work, clone.userId);
        assertEquals("WorkChat", clone.companion.getName());
        assertEquals(ORCA, clone.companion.getPackageName());
        // Only KATANA rows get a companion. The notes clone has none.
        assertNull(((CloneAppItem) items.get(3)).companion);
    }

    @Test
    public void homeListIsEmptyWithoutTheRequiredAppAndMessengerJoinsNoOtherApp() throws Exception {
        int work = LibUserManager.createUser("Work:WorkChat", 0);
        installInEngine("com.example.notes", true, 0, work);
        // Without KATANA installed, the list is empty even though notes is installed for two
        // users.
        assertTrue(loadList().isEmpty());

        // KATANA without a launcher activity makes the other rows appear but gives no KATANA row.
        // ORCA then joins no row, so both companions are null.
        installInEngine(KATANA, false, 0, work);
        installInEngine(ORCA, true, 0, work);
        List<AppItem> items = loadList();
        assertEquals(List.of("com.example.notes/Facebook:Messenger", "com.example.notes/Work"), names(items));
        assertNull(((PrimaryAppItem) items.get(0)).companion);
        assertNull(((CloneAppItem) items.get(1)).companion);
    }

    @Test
    public void loadingUninstallsAppsGoneFromHostAndReinstallsNewerHostVersions() throws Exception {
        installInEngine(KATANA, true, 0);
        // Neither of these is on the host at first. Only the old one is then placed on the host,
        // with a higher version code of 2.
        installInEngine("com.example.gone", true, 32);
        installInEngine("com.example.old", true, 32);
        installOnHost("com.example.old", 2, buildApk("com.example.old", 2, true), 0);

        // The returned list shows only KATANA. Removal and reinstall finish afterwards, which is
        // why the next lines poll.
        assertEquals(List.of(KATANA + "/Facebook:Messenger"), names(loadList()));

        AppManagerService engine = AppManagerService.get();
        waitFor(() -> !engine.isAppInstalled("com.example.gone"));
        waitFor(() -> engine.getPackageInfo("com.example.old", 0).versionCode == 2);
        // The reinstall keeps the original flag 32 and adds 8 and 4.
        assertEquals(32 | 8 | 4, engine.getInstalledAppInfo("com.example.old").installFlags);
    }

    @Test
    public void installApkInstallsForOwnerWithFlags168OrFailsOnAnUnreadableFile() throws Exception {
        ApkData data = new ApkData();
        data.path = buildApk("com.example.notes", 1, true);
        EsInstallResult result = new AppListManager(app()).installApk(data);
        assertTrue(result.succeeded);
        assertEquals("com.example.notes", result.packageName);
        assertTrue(AppManagerService.get().isAppInstalledAsUser(0, "com.example.notes"));
        // A successful installApk installs for user 0 with install flags of 168.
        assertEquals(168, AppManagerService.get().getInstalledAppInfo("com.example.notes").installFlags);

        File junk = Files.createTempFile("junk", ".apk").toFile();
        Files.writeString(junk.toPath(), "not an apk");
        data.path = junk.getPath();
        // A file that is not an APK gives a failed result and leaves the engine with one app.
        assertFalse(new AppListManager(app()).installApk(data).succeeded);
        assertEquals(1, AppManagerService.get().getInstalledApps().size());
    }

    @Test
    public void uninstallAppRemovesShortcutCacheEntryAndOnlyThatUser() throws Exception {
        int work = LibUserManager.createUser("Work:WorkChat", 0);
        installInEngine(KATANA, true, 0, work);
        AppListManager manager = new AppListManager(app());
        // Index 1 is the clone row, because KATANA's owner row is first.
        AppItem clone = loadList().get(1);
        PrimaryAppItem cached = AppInfoCache.getInstance().getAppInfo(KATANA);

        assertTrue(manager.uninstallApp(clone, work));

        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        Intent broadcast = sent.get(sent.size() - 1);
        // Uninstalling a clone broadcasts a shortcut removal named after the clone row. Its inner
        // intent targets the shortcut activity and carries the package and user id.
        assertEquals(LibAppPluginOps.ACTION_UNINSTALL_SHORTCUT, broadcast.getAction());
        assertEquals("Work", broadcast.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent shortcut = broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(VirtualEnv.shortcutActivityName, shortcut.getComponent().getClassName());
        assertEquals(KATANA, shortcut.getStringExtra(LibAppPluginOps.EXTRA_PACKAGE));
        assertEquals(work, shortcut.getIntExtra(LibAppPluginOps.EXTRA_USER_ID, -1));
        // The cached item for KATANA is evicted, so the next lookup builds a new one, while the
        // owner install stays.
        assertNotSame(cached, AppInfoCache.getInstance().getAppInfo(KATANA));
        assertTrue(AppManagerService.get().isAppInstalledAsUser(0, KATANA));
        assertFalse(AppManagerService.get().isAppInstalledAsUser(work, KATANA));

        // A second uninstall of the same clone returns false. Uninstalling the owner row for user
        // 0 removes the package entirely.
        assertFalse(manager.uninstallApp(clone, work));
        assertTrue(manager.uninstallApp(AppInfoCache.getInstance().getAppInfo(KATANA), 0));
        assertFalse(AppManagerService.get().isAppInstalled(KATANA));
    }

    @Test
    public void appInfoCacheRemembersInstalledItemsUntilEvicted() throws Exception {
        AppInfoCache cache = AppInfoCache.getInstance();
        // Null, empty and not-yet-installed names all give null.
        assertNull(cache.getAppInfo(null));
        assertNull(cache.getAppInfo(""));
        assertNull(cache.getAppInfo("com.example.notes"));
        installInEngine("com.example.notes", true, 0);

        PrimaryAppItem item = cache.getAppInfo("com.example.notes");
        assertEquals("notes 0", item.getName());
        // The same item is returned until evict, after which a new item is built.
        assertSame(item, cache.getAppInfo("com.example.notes"));
        cache.evict("com.example.notes");
        assertNotSame(item, cache.getAppInfo("com.example.notes"));
    }

    private static boolean hostCacheHas(String pkg) {
        // Iterates over a copy, so a change to the shared static list during the loop cannot throw
        // ConcurrentModificationException.
        for (PackageInfo info : new ArrayList<>(InstalledPackageCache.mPackages)) {
            if (info.packageName.equals(pkg)) {
                return true;
            }
        }
        return false;
    }

    private static void sendPackageBroadcast(String action, String pkg) {
        app().sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
        // Idling the main looper runs the registered receivers before the caller's assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void installedPackageCacheFollowsHostPackagesAndSkipsSystemApps() throws Exception {
        installOnHost("com.example.notes", 1, "/data/app/notes.apk", 0);
        installOnHost("com.example.system", 1, "/system/app/system.apk", ApplicationInfo.FLAG_SYSTEM);
        installOnHost("com.google.android.gms", 1, "/system/app/gms.apk", ApplicationInfo.FLAG_SYSTEM);
        // The first getInstance call reads the host packages into both mPackages and sData.
        InstalledPackageCache.getInstance();

        // mPackages keeps every host package. sData skips FLAG_SYSTEM packages, except gms, which
        // is kept although it is flagged as system.
        assertTrue(hostCacheHas("com.example.notes") && hostCacheHas("com.example.system"));
        Map<?, ?> data = (Map<?, ?>) field(InstalledPackageCache.class, "sData", null);
        assertTrue(data.containsKey("com.example.notes"));
        assertFalse(data.containsKey("com.example.system"));
        assertTrue(data.containsKey("com.google.android.gms"));

        installOnHost("com.example.added", 1, "/data/app/added.apk", 0);
        sendPackageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.added");
        sendPackageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.notes");
        sendPackageBroadcast(Intent.ACTION_PACKAGE_REMOVED, app().getPackageName());
        assertTrue(hostCacheHas("com.example.added") && data.containsKey("com.example.added"));
        assertFalse(hostCacheHas("com.example.notes") || data.containsKey("com.example.notes"));
        assertTrue(hostCacheHas(app().getPackageName()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shortcutIconDrawsIconOnBackgroundWithBadgeInTheColoursOfItsFlags() {
        Bitmap icon = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.RED);
        // Flags 32 and 0 choose different colour sets: blue shades for 32 and green for 0.
        Bitmap blue = new ShortcutIconCreator(app(), 32, "Notes").getIcon(icon);
        Bitmap green = new ShortcutIconCreator(app(), 0, "Notes").getIcon(icon);

        assertEquals(96, blue.getWidth());
        assertEquals(96, blue.getHeight());
        // The result is 96 by 96. The red icon shows at (48, 20), the background colour in the
        // top-left corner and the badge colour in the bottom-right.
        assertEquals(Color.RED, blue.getPixel(48, 20));
        assertEquals(0xFF90CAF9, blue.getPixel(1, 1));
        assertEquals(0xFF1565C0, blue.getPixel(94, 94));
        assertEquals(0xFFA5D6A7, green.getPixel(1, 1));
        assertEquals(0xFF2E7D32, green.getPixel(94, 94));
        // getName returns the name given to the constructor, whatever argument is passed.
        assertEquals("Notes", new ShortcutIconCreator(app(), 0, "Notes").getName("other"));
    }
}
