/*
 * True only when every bit of flag is set: flags 6 with flag 2 gives true, and with flag 5 gives
 * false, since 6 & 5 is 4; flag 0 always gives true.
 */
package com.pelvorix.vbox.main.util;

public class FlagUtils {
    public static boolean hasFlag(int flags, int flag) {
        return (flags & flag) == flag;
    }
}
