/*
 * Holds shared static settings for the virtual environment: identity and suffix strings, the
 * shortcut activity's class name, a shortcut-removal action and a set of known hash strings.
 */
package com.pelvorix.vbox.client.env;

import com.pelvorix.vbox.client.stub.ShortcutActivity;

import java.util.HashSet;
import java.util.Set;

public class VirtualEnv {
    public static String identityHeader = "X-Identity";

    public static String stubUser = "Stub-User";

    public static String spSuffix = ":SP";

    public static String shortcutActivityName = ShortcutActivity.class.getName();

    public static String shortcutRemoveAction = "virtual.shortcut.remove";

    public static String localSuffix = ":local";

    /**
     * Filled once by the static block below; GoogleWhitelist.applyGoogleSetup checks a package's
     * signature MD5 against this set.
     */
    public static final Set<String> knownHashes = new HashSet<String>();

    static {
        knownHashes.add("556c6019249bbc0cab70495178d3a9d1");
        knownHashes.add("3fad024f2dcbe3ee693c96f350f8e376");
    }
}
