/*
 * Holds one static HashMap keyed by package name; the map has no locking of its own, so concurrent
 * writers must synchronize.
 */
package com.pelvorix.vbox.client;

import com.pelvorix.vbox.parcel.EsInstalledApkInfo;

import java.util.HashMap;
import java.util.Map;

public class NativeEngine {
    /** The packages whose dex files IOUtils.startDexOverride hands to the native hook. */
    public static final Map<String, EsInstalledApkInfo> sDexOverrideMap = new HashMap<>();
}
