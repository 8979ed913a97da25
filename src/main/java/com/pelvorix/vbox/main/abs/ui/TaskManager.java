/*
 * One shared DefaultDeferredManager from jdeferred; callers submit work with when(...) and chain
 * done callbacks on the promise it returns.
 */
package com.pelvorix.vbox.main.abs.ui;

import org.jdeferred.impl.DefaultDeferredManager;

/**
 * Runs background work and hands its result on through a promise.
 */
public class TaskManager extends DefaultDeferredManager {
    private static final TaskManager INSTANCE = new TaskManager();

    public static TaskManager getInstance() {
        return INSTANCE;
    }
}
