/*
 * Holds its user id and a link to its primary item, and answers the package and flags through that
 * link, so both always agree.
 */
package com.pelvorix.vbox.main.home.models;

/**
 * A clone user's item; package and flags are those of its primary item.
 */
public class CloneAppItem extends AppItem {
    public final int userId;
    /**
     * Left null until it is set from outside; HomeActivity shows no second line while it is null.
     */
    public CloneAppItem companion;
    private final PrimaryAppItem primary;

    public CloneAppItem(PrimaryAppItem primary, int userId, String name, int background) {
        super(name, background);
        this.primary = primary;
        this.userId = userId;
    }

    @Override
    public int getFlags() {
        return primary.getFlags();
    }

    @Override
    public String getPackageName() {
        return primary.packageName;
    }
}
