/*
 * Exercises the client-side hooks through their static entry points: content observer registration
 * and notification, the provider call proxy, the task description label used in recents, and the
 * Google package lists and install steps. The observer and task label hooks act on whichever app
 * VClient.bindApplication last bound, so each test binds a package and user before it checks the
 * rewrite. The tests share static state such as registered observers and selected packages.
 * VboxTestCase clears that state after each test, so no test depends on another having run first.
 */
package com.pelvorix.vbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager.TaskDescription;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;
import android.os.IInterface;

import com.parallel.ui.inf.LibUserManager;
import com.pelvorix.vbox.client.VClient;
import com.pelvorix.vbox.client.hook.observer.ContentObserverHook;
import com.pelvorix.vbox.client.hook.provider.ProviderHook;
import com.pelvorix.vbox.client.hook.whitelist.GoogleWhitelist;
import com.pelvorix.vbox.client.manager.UnreadManager;
import com.pelvorix.vbox.client.stub.StubManifest;
import com.pelvorix.vbox.client.taskdesc.TaskDescriptionHook;
import com.pelvorix.vbox.server.esservice.pm.AppManagerService;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ClientHooksTest extends VboxTestCase {
    /**
     * Stores each onChange as "selfChange uri flags", so a test can compare exactly which calls
     * arrived and with what arguments.
     */
    static class RecordingObserver extends ContentObserver {
        final List<String> calls = new ArrayList<>();

        RecordingObserver() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri, int flags) {
            calls.add(selfChange + " " + uri + " " + flags);
        }
    }

    /**
     * Throws on every change. It is registered before the recording observer so the test can show
     * that one failing observer neither stops delivery to the next nor makes notifyObservers
     * throw.
     */
    static class FailingObserver extends ContentObserver {
        FailingObserver() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri, int flags) {
            throw new IllegalStateException("observer fails");
        }
    }

    @Test
    public void observersAreRedirectedToTheStubAuthorityAndNotified() {
        Uri uri = Uri.parse("content://com.example.notes/items");
        Object[] notify = {uri, null, true, null, 4};
        // With no app bound yet, both register and notify return null, which means there is
        // nothing to redirect.
        assertNull(ContentObserverHook.registerObserver(new Object[]{uri, false, new RecordingObserver()}));
        assertNull(ContentObserverHook.notifyObservers(notify.clone()));

        VClient.get().bindApplication("com.example.notes", "com.example.notes", 3);
        // The stub authority depends on the slot that UnreadManager gives the bound package,
        // process and user, so the expected URI is built from that index.
        int index = UnreadManager.get().findIndex("com.example.notes", "com.example.notes", 3);
        Uri stub = Uri.parse("content://" + StubManifest.getStubAuthority(index));
        RecordingObserver observer = new RecordingObserver();
        ContentObserverHook.registerObserver(new Object[]{uri, false, new FailingObserver()});
        Object[] args = ContentObserverHook.registerObserver(new Object[]{uri, false, observer});
        ContentObserverHook.registerObserver(new Object[]{uri, false, observer});
        assertEquals(stub, args[0]);

        // Notification is redirected to the same stub URI, yet the observer receives the app's
        // original URI.
        assertEquals(stub, ContentObserverHook.notifyObservers(notify.clone())[0]);
        assertEquals(List.of("true " + uri + " 4"), observer.calls);

        ContentObserverHook.unregisterObserver(new Object[]{observer});
        // After unregistering, a further notify must not reach the observer, so its count stays at
        // 1.
        ContentObserverHook.notifyObservers(notify.clone());
        assertEquals(1, observer.calls.size());
    }

    /**
     * Extends IInterface so ProviderHook can build a proxy for it. The first parameter of query is
     * an Object so the test can pass a string, null and a non-string.
     */
    public interface FakeProvider extends IInterface {
        String query(Object authority, String selection);

        String shutdown(String reason);
    }

    @Test
    public void providerHookPinsStringOrNullFirstArgumentOfListedMethods() {
        FakeProvider provider = new FakeProvider() {
            public String query(Object authority, String selection) {
                return authority + "|" + selection;
            }

            public String shutdown(String reason) {
                return reason;
            }

            public IBinder asBinder() {
                return null;
            }
        };
        // The hook wraps provider with authority "stub.auth" and returns a proxy that implements
        // FakeProvider.
        FakeProvider hooked = (FakeProvider) new ProviderHook(app(), provider, "stub.auth").getProxyInterface();

        // A string or null first argument to query is replaced by the hook's authority, while an
        // Integer is passed on unchanged. shutdown gets no rewrite, so a package-name argument
        // goes through as it was.
        assertEquals("stub.auth|a=1", hooked.query("com.example.notes", "a=1"));
        assertEquals("stub.auth|a=1", hooked.query(null, "a=1"));
        assertEquals("7|a=1", hooked.query(7, "a=1"));
        assertEquals("com.example.notes", hooked.shutdown("com.example.notes"));
    }

    @Test
    public void recentsLabelNamesTheVirtualUser() {
        Bitmap icon = Bitmap.createBitmap(5, 3, Bitmap.Config.ARGB_8888);
        TaskDescriptionHook hook = new TaskDescriptionHook();
        TaskDescription notes = new TaskDescription("Notes", icon, 0xFF112233);
        int work = LibUserManager.createUser("Work:WorkChat", 0);

        // ORCA on user 2 has no created user record. The expected label ignores the description's
        // own "Notes" and is the prefix, a fixed name and the user number.
        VClient.get().bindApplication(ORCA, ORCA, 2);
        assertEquals("[ES] Messenger 2", hook.getTaskDescription(notes).getLabel());

        VClient.get().bindApplication("com.example.notes", "com.example.notes", work);
        TaskDescription named = hook.getTaskDescription(notes);
        // For a created user the label is the prefix plus the full user name, and the icon and
        // primary colour are carried over.
        assertEquals("[ES] Work:WorkChat", named.getLabel());
        assertTrue(icon.sameAs(named.getIcon()));
        assertEquals(0xFF112233, named.getPrimaryColor());
        // A description whose label already has the prefix comes back as the same object, so
        // applying the hook a second time does not add the prefix twice.
        assertSame(named, hook.getTaskDescription(named));

        VClient.get().bindApplication("com.example.notes", "com.example.notes", 9);
        // User 9 has no record, so the original label is kept behind the prefix. A null label
        // gives the prefix alone.
        assertEquals("[ES] Notes", hook.getTaskDescription(notes).getLabel());
        assertEquals("[ES] ", hook.getTaskDescription(new TaskDescription(null, icon, 0)).getLabel());
    }

    @Test
    public void googlePackagesAreListedAndInstalledFromTheHost() throws Exception {
        String gms = "com.google.android.gms";
        // Default lists: the store package is whitelisted, while gms is only counted as a core
        // package until it is selected. A null name is not counted as store or instant apps.
        assertTrue(GoogleWhitelist.isWhitelisted("com.android.vending"));
        assertFalse(GoogleWhitelist.isWhitelisted(gms));
        assertTrue(GoogleWhitelist.isCoreGooglePackage(gms));
        assertFalse(GoogleWhitelist.isCoreGooglePackage("com.google.android.gsf"));
        assertTrue(GoogleWhitelist.isStoreOrInstantApps("com.google.android.instantapps.supervisor"));
        assertFalse(GoogleWhitelist.isStoreOrInstantApps(null));

        GoogleWhitelist.selectedPackages.add(gms);
        assertTrue(GoogleWhitelist.isWhitelisted(gms));
        // The selected packages count as enabled only after gms is on the host and
        // applyPackageFlag has run for user 0. That call also records 164 as the engine install
        // flags.
        assertFalse(GoogleWhitelist.areSelectedPackagesEnabled());
        installOnHost(gms, 1, buildApk(gms, 1, false), 0);
        GoogleWhitelist.applyPackageFlag(gms, 0, 164);
        assertTrue(GoogleWhitelist.areSelectedPackagesEnabled());
        assertEquals(164, AppManagerService.get().getInstalledAppInfo(gms).installFlags);
        // Calling again with user 5 adds the already installed package for that user.
        GoogleWhitelist.applyPackageFlag(gms, 5, 164);
        assertTrue(AppManagerService.get().isAppInstalledAsUser(5, gms));
    }

    @Test
    public void googleSetupInstallsNothingWithoutAKnownSignature() throws Exception {
        GoogleWhitelist.selectedPackages.add("com.android.vending");
        // aapt output is unsigned, so the package carries no signature that the setup accepts.
        // applyGoogleSetup therefore must leave it uninstalled even though it is selected and on
        // the host.
        installOnHost("com.android.vending", 1, buildApk("com.android.vending", 1, true), 0);
        GoogleWhitelist.applyGoogleSetup(0);
        assertFalse(AppManagerService.get().isAppInstalled("com.android.vending"));
    }
}
