/*
 * An immutable record of one user's id, name and background value, as LibUserManager stores it and
 * looks it up by id.
 */
package com.pelvorix.vbox.parcel;

/** A virtual user; the name has the "first:second" form. */
public class EsUserInfo {
    public final int id;
    public final String name;
    public final int background;

    public EsUserInfo(int id, String name, int background) {
        this.id = id;
        this.name = name;
        this.background = background;
    }
}
