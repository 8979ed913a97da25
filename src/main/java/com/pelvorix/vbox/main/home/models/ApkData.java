/*
 * A plain mutable record filled field by field; it adds the package, host state, icon, label and
 * clone count to the APK path.
 */
package com.pelvorix.vbox.main.home.models;

import android.graphics.drawable.Drawable;

/** An app installed on the host, as the add list shows it. */
public class ApkData extends ApkDataLite {
    public String packageName;
    public boolean installedOnHost;
    public Drawable icon;
    public CharSequence label;
    /** How many users have the package in the virtual environment. */
    public int cloneCount;
}
