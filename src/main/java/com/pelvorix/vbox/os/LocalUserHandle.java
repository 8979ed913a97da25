/*
 * Reads the userId field of VClient's singleton, so the value holds for the whole process, not per
 * thread.
 */
package com.pelvorix.vbox.os;

import com.pelvorix.vbox.client.VClient;

public class LocalUserHandle {
    /** The virtual user bound to this process; 0 when none is bound. */
    public static int myUserId() {
        return VClient.get().getUserId();
    }
}
