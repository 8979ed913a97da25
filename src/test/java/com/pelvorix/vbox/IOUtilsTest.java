/*
 * Checks the IOUtils callbacks used by the I/O and process hooks. Processes are registered with
 * UnreadManager at pids next to this one, and ShadowBinder sets the calling pid, so the caller and
 * target checks run without real processes. Further tests cover native hook flags chosen by
 * package name, path redirection by directory prefix, and the list of running uids.
 */
package com.pelvorix.vbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import com.pelvorix.vbox.client.NativeEngine;
import com.pelvorix.vbox.client.VClient;
import com.pelvorix.vbox.client.iohook.IOPaths;
import com.pelvorix.vbox.client.iohook.IOUtils;
import com.pelvorix.vbox.client.manager.UnreadManager;
import com.pelvorix.vbox.parcel.EsInstalledApkInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public class IOUtilsTest extends VboxTestCase {
    @Test
    public void callingUidKeepsAllowedCallersAndRefusesOtherVirtualApps() {
        VClient.get().bindApplication("com.example.notes", "com.example.notes", 0);
        // One process belongs to the bound package under another process name, and one belongs to
        // a different package, both for user 0.
        UnreadManager.get().addProcess(Process.myPid() + 1, "com.example.notes", "com.example.notes:remote", 0);
        UnreadManager.get().addProcess(Process.myPid() + 2, "com.example.other", "com.example.other", 0);

        ShadowBinder.setCallingPid(Process.myPid() + 1);
        // A caller from the same package gets this process's uid, and VClient reports that package
        // as the caller.
        assertEquals(Process.myUid(), IOUtils.onGetCallingUid());
        assertEquals("com.example.notes", VClient.get().getCallingPackage());
        ShadowBinder.setCallingPid(Process.myPid() + 2);
        // A caller from another virtual app gets 80008 instead.
        assertEquals(80008, IOUtils.onGetCallingUid());
    }

    @Test
    public void killIsRefusedForOtherAppsAndNonVirtualProcesses() {
        VClient.get().bindApplication("com.example.notes", "com.example.notes", 1);
        UnreadManager.get().addProcess(Process.myPid() + 1, "com.example.notes", "com.example.notes:remote", 1);
        UnreadManager.get().addProcess(Process.myPid() + 2, "com.example.notes", "com.example.notes", 2);
        UnreadManager.get().addProcess(Process.myPid() + 3, "com.example.other", "com.example.other", 1);

        // Result 1 covers this pid and a process of the same package and user. Result 0 covers the
        // same package on another user, another package, and a pid that was never registered.
        assertEquals(1, IOUtils.onKillProcess(Process.myPid(), 9));
        assertEquals(1, IOUtils.onKillProcess(Process.myPid() + 1, 9));
        assertEquals(0, IOUtils.onKillProcess(Process.myPid() + 2, 9));
        assertEquals(0, IOUtils.onKillProcess(Process.myPid() + 3, 9));
        assertEquals(0, IOUtils.onKillProcess(Process.myPid() + 4, 9));
    }

    @Test
    public void nativeHookFlagsFollowPackageAndEnterpriseBit() throws Exception {
        // Flags are chosen by package name alone. The true argument adds the Bangcle flag, and an
        // unknown package gets 0.
        assertEquals(IOUtils.FLAG_BANGCLE_COMPATIBILITY | IOUtils.FLAG_UCBROWSER_COMPATIBILITY,
                IOUtils.buildNativeHookFlags("com.ucmobile.INTL", true, null));
        assertEquals(IOUtils.FLAG_QQREADER_COMPATIBILITY, IOUtils.buildNativeHookFlags("com.qq.reader", false, null));
        assertEquals(IOUtils.FLAG_FATEGO_COMPATIBILITY,
                IOUtils.buildNativeHookFlags("com.aniplex.FateGrandOrder", false, null));
        assertEquals(0, IOUtils.buildNativeHookFlags("com.example.notes", false, null));

        File dexDir = Files.createTempDirectory("dex").toFile();
        // hasBangcleEnterprise turns true once libDexHelper.so exists in the given directory.
        assertFalse(IOUtils.hasBangcleEnterprise(dexDir.getPath()));
        assertTrue(new File(dexDir, "libDexHelper.so").createNewFile());
        assertTrue(IOUtils.hasBangcleEnterprise(dexDir.getPath()));
    }

    @Test
    public void dexOverrideAndMediaHooksRunThrough() {
        // There are no assertions: the test passes when these calls return without throwing.
        NativeEngine.sDexOverrideMap.put("com.example.notes",
                new EsInstalledApkInfo("com.example.notes", "/data/app/notes.apk", 0, new int[]{0}));
        IOUtils.startDexOverride("com.example.notes", null);
        IOUtils.initMMHooks("/data/app/notes.apk");
    }

    @Test
    public void redirectedFoldersRewritePaths() {
        IOUtils.redirectDirectory("/a/b", "/c");
        assertEquals("/c/x", IOUtils.resolvePath("/a/b/x"));
        // The prefix matches whole directories only, so "/a/bx" is not under "/a/b" and is left
        // unchanged.
        assertEquals("/a/bx", IOUtils.resolvePath("/a/bx"));
        assertEquals("/c/y.jpg", IOUtils.redirectMediaPath("/a/b/y.jpg"));

        // Host paths under /data/user_de/0 are sent to the engine's own de data path for the host
        // package.
        IOUtils.redirectNougatDePath(app());
        String host = app().getPackageName();
        assertEquals(IOPaths.getDeDataPath(0, host) + "f", IOUtils.resolvePath("/data/user_de/0/" + host + "/f"));
    }

    @Test
    public void runningUidsHoldThisMachinesUidOnce() throws Exception {
        // Reads the real JVM uid from /proc/self, which only works on Linux. The uid must appear
        // exactly once.
        int uid = (Integer) Files.getAttribute(Paths.get("/proc/self"), "unix:uid");
        assertEquals(1, Arrays.stream(IOUtils.getRunningUids()).filter(u -> u == uid).count());
    }
}
