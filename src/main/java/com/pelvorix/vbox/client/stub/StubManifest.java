/*
 * Appends the index to the host package name: host h and index 3 give h.stub.provider3.
 */
package com.pelvorix.vbox.client.stub;

import com.pelvorix.vbox.client.taskdesc.ProcessManager;

public class StubManifest {
    /** The authority of the stub provider of that index, made from the host package. */
    public static String getStubAuthority(int index) {
        return ProcessManager.get().getHostPackageName() + ".stub.provider" + index;
    }
}
