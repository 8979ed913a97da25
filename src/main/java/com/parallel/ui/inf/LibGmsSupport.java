/*
 * Answers by exact-name membership in GoogleWhitelist.allowedPackages; it does no prefix or
 * wildcard matching.
 */
package com.parallel.ui.inf;

import com.pelvorix.vbox.client.hook.whitelist.GoogleWhitelist;

public class LibGmsSupport {
    public static boolean isGmsFamilyPackage(String pkg) {
        return GoogleWhitelist.allowedPackages.contains(pkg);
    }
}
