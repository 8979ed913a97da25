/*
 * Copies the package name and install flags out of the EsInstalledApkInfo at construction, so an
 * existing item does not see a later reinstall with other flags.
 */
package com.pelvorix.vbox.main.home.models;

import android.content.Context;

import com.pelvorix.vbox.parcel.EsInstalledApkInfo;

/**
 * The owner's (user 0) item of an installed package.
 */
public class PrimaryAppItem extends AppItem {
    public final String packageName;
    /**
     * Null until assigned; while it is null, HomeActivity shows only the item's own name.
     */
    public PrimaryAppItem companion;
    private final int flags;

    public PrimaryAppItem(Context context, EsInstalledApkInfo info, String name, int background) {
        super(name, background);
        this.packageName = info.packageName;
        this.flags = info.installFlags;
    }

    @Override
    public int getFlags() {
        return flags;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }
}
