package com.pelvorix.vbox.client.iohook;

/** Observer of IOUtils.scanDir. */
public interface IScanObserver {
}
