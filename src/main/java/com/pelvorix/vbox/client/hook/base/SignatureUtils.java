/*
 * Computes an MD5 fingerprint of a package's first signing certificate as the host package manager
 * reports it.
 */
package com.pelvorix.vbox.client.hook.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignatureUtils {
    /** Lower-case hex MD5 of the host package's first signature; null when there is none. */
    public static String getSignatureMd5(Context context, String pkg) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) {
                return null;
            }
            StringBuilder hex = new StringBuilder();
            // MD5 gives 16 bytes, so the result is 32 hex characters; %02x pads each byte to two
            // characters, so 10 gives 0a and -1 gives ff.
            for (byte b : MessageDigest.getInstance("MD5").digest(info.signatures[0].toByteArray())) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            return null;
        }
    }
}
