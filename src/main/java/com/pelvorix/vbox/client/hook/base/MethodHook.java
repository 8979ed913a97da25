/*
 * A base hook whose default lets every call through unchanged; subclasses override beforeCall to
 * edit args in place or return false to skip the call.
 */
package com.pelvorix.vbox.client.hook.base;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * A hook on one method of a BinderHook's interface.
 */
public class MethodHook {
    /** Runs before the call and may change args; gives whether to go on with the call. */
    protected boolean beforeCall(Object proxy, Method method, Object[] args, Context context) {
        return true;
    }
}
