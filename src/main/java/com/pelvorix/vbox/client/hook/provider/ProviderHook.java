/*
 * Binds argument rewriters to a content provider binder interface so that the hooked provider
 * calls carry the authority given to the constructor. onBindMethods maps each provider method name
 * to its own ProviderArgRewriter. It adds call only on API 18 and later, and refresh only when
 * PlatformUtils.isAtLeastO is true. Each rewriter changes the first argument and then defers to
 * ProviderMethodHook.beforeCall.
 */
package com.pelvorix.vbox.client.hook.provider;

import android.content.Context;
import android.os.Build;
import android.os.IInterface;

import com.pelvorix.vbox.client.hook.base.BinderHook;
import com.pelvorix.vbox.helper.utils.PlatformUtils;

import java.lang.reflect.Method;

public class ProviderHook extends BinderHook {
    private String authority;

    public ProviderHook(Context context, IInterface who, String authority) {
        super(context, who, "ContentProvider");
        this.authority = authority;
    }

    @Override
    protected void onBindMethods() {
        methodHooks.put("query", new ProviderArgRewriter());
        methodHooks.put("insert", new ProviderArgRewriter());
        methodHooks.put("bulkInsert", new ProviderArgRewriter());
        methodHooks.put("delete", new ProviderArgRewriter());
        methodHooks.put("update", new ProviderArgRewriter());
        methodHooks.put("openFile", new ProviderArgRewriter());
        methodHooks.put("openAssetFile", new ProviderArgRewriter());
        methodHooks.put("applyBatch", new ProviderArgRewriter());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            methodHooks.put("call", new ProviderArgRewriter());
        }
        methodHooks.put("canonicalize", new ProviderArgRewriter());
        methodHooks.put("uncanonicalize", new ProviderArgRewriter());
        methodHooks.put("openTypedAssetFile", new ProviderArgRewriter());
        if (PlatformUtils.isAtLeastO()) {
            methodHooks.put("refresh", new ProviderArgRewriter());
        }
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    private class ProviderArgRewriter extends ProviderMethodHook {
        @Override
        protected boolean beforeCall(Object proxy, Method method, Object[] args, Context context) {
            // The first argument is overwritten only when it is null or a String. A null or empty
            // array, or a first argument of any other type, passes through unchanged.
            if (args != null && args.length > 0 && (args[0] == null || args[0] instanceof String)) {
                args[0] = authority;
            }
            return super.beforeCall(proxy, method, args, context);
        }
    }
}
