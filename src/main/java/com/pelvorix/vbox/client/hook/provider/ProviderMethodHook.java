package com.pelvorix.vbox.client.hook.provider;

import com.pelvorix.vbox.client.hook.base.MethodHook;

/** A method hook on a content provider's interface. */
public class ProviderMethodHook extends MethodHook {
}
