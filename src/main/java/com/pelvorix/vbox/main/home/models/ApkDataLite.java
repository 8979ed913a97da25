/*
 * A base record that holds only the APK file path.
 */
package com.pelvorix.vbox.main.home.models;

/** An APK on the device, by its path. */
public class ApkDataLite {
    public String path;
}
