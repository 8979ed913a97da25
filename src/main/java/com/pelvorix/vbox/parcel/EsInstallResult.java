/*
 * AppManagerService gives a null error on success; a failed read gives a null package name and
 * puts the path in the error.
 */
package com.pelvorix.vbox.parcel;

/** The outcome of an install: succeeded or not, the package, and why it failed. */
public class EsInstallResult {
    public final boolean succeeded;
    public final String packageName;
    public final String error;

    public EsInstallResult(boolean succeeded, String packageName, String error) {
        this.succeeded = succeeded;
        this.packageName = packageName;
        this.error = error;
    }
}
