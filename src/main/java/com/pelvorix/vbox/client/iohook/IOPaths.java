/*
 * Builds a path under the engine root: user 2 and package p give <root>/data/user_de/2/p/.
 */
package com.pelvorix.vbox.client.iohook;

import com.pelvorix.vbox.os.EsEnvironment;

public class IOPaths {
    /** The device-protected data folder of a virtual package, ending in '/'. */
    public static String getDeDataPath(int userId, String pkg) {
        return EsEnvironment.getRootDir().getPath() + "/data/user_de/" + userId + "/" + pkg + "/";
    }
}
