/*
 * Builds a dynamic proxy over every interface that the wrapped object's class and its superclasses
 * implement, and routes each call through it. Subclasses fill methodHooks in onBindMethods. On
 * each call the proxy looks up a hook by method name and lets it change or veto the call, then it
 * invokes the real object.
 */
package com.pelvorix.vbox.client.hook.base;

import android.content.Context;
import android.os.IInterface;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps a binder interface in a proxy that runs the hook bound to a method's name before the call.
 */
public abstract class BinderHook {
    protected final Context context;
    protected final IInterface who;
    protected final String name;
    protected final Map<String, MethodHook> methodHooks = new HashMap<>();
    private final Object proxy;

    public BinderHook(Context context, IInterface who, String name) {
        this.context = context;
        this.who = who;
        this.name = name;
        // This runs from the superclass constructor, before the subclass's field initializers, so
        // onBindMethods must not rely on the subclass's own fields.
        onBindMethods();
        List<Class<?>> interfaces = new ArrayList<>();
        for (Class<?> c = who.getClass(); c != null; c = c.getSuperclass()) {
            interfaces.addAll(Arrays.asList(c.getInterfaces()));
        }
        proxy = Proxy.newProxyInstance(who.getClass().getClassLoader(),
                interfaces.toArray(new Class<?>[0]), (p, method, args) -> {
                    // Hooks are keyed by name alone, so overloads share one hook; isEnabled is
                    // checked on every call, so switching it off takes effect at once.
                    MethodHook hook = isEnabled() ? methodHooks.get(method.getName()) : null;
                    if (hook != null && !hook.beforeCall(p, method, args, this.context)) {
                        return null;
                    }
                    try {
                        return method.invoke(who, args);
                    } catch (InvocationTargetException e) {
                        // Unwraps the reflection wrapper so the caller sees the exception the real
                        // method threw.
                        throw e.getCause();
                    }
                });
    }

    protected abstract void onBindMethods();

    protected abstract boolean isEnabled();

    /** The proxy to hand out in place of who. */
    public Object getProxyInterface() {
        return proxy;
    }
}
