/*
 * The base of the two home-list kinds. Subclasses decide where the package name and flags come
 * from, while the base keeps the display name, which can be changed later, and a fixed background
 * value.
 */
package com.pelvorix.vbox.main.home.models;

/**
 * One item of the home list: a package as its owner or a clone user sees it.
 */
public abstract class AppItem {
    private String name;
    protected final int background;

    protected AppItem(String name, int background) {
        this.name = name;
        this.background = background;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The package's install flags. */
    public abstract int getFlags();

    public abstract String getPackageName();
}
