/*
 * Stores virtual users in a static list guarded by the list's own monitor. Readers get a snapshot
 * copy, so iterating it never races with createUser. ESApplication adds user 0 at start when it is
 * missing.
 */
package com.parallel.ui.inf;

import com.pelvorix.vbox.parcel.EsUserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The virtual users, kept in memory. User 0 is the owner.
 */
public class LibUserManager {
    private static final List<EsUserInfo> users = new ArrayList<>();

    public static List<EsUserInfo> getAllUsers() {
        synchronized (users) {
            return new ArrayList<>(users);
        }
    }

    /** Null when the list has no user of that id. */
    public static EsUserInfo getUserById(int id, List<EsUserInfo> users) {
        for (EsUserInfo user : users) {
            if (user.id == id) {
                return user;
            }
        }
        return null;
    }

    public static String getUserNameById(int id) {
        EsUserInfo user = getUserById(id, getAllUsers());
        return user == null ? null : user.name;
    }

    /** Creates a user with the next free id and gives that id. */
    public static int createUser(String name, int background) {
        synchronized (users) {
            // Ids grow past the largest id present and gaps are never reused: ids {0, 2} give 3,
            // and an empty list gives 0.
            int id = 0;
            for (EsUserInfo user : users) {
                id = Math.max(id, user.id + 1);
            }
            users.add(new EsUserInfo(id, name, background));
            return id;
        }
    }
}
