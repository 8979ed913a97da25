/*
 * Builds the engine's folders under the host data directory on each call, so ProcessManager must
 * be initialised first.
 */
package com.pelvorix.vbox.os;

import com.pelvorix.vbox.client.iohook.IOUtils;
import com.pelvorix.vbox.client.taskdesc.ProcessManager;

import java.io.File;

public class EsEnvironment {
    /** The engine's root folder under the host's data dir. */
    public static File getRootDir() {
        return new File(ProcessManager.get().getContext().getApplicationInfo().dataDir, IOUtils.HOST_ROOT_PATH);
    }

    /**
     * The package's own folder inside the root's HOST_DEX_PATH subfolder.
     */
    public static File getOdexDir(String pkg) {
        return new File(new File(getRootDir(), IOUtils.HOST_DEX_PATH), pkg);
    }
}
