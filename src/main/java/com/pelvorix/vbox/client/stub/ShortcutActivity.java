package com.pelvorix.vbox.client.stub;

import android.app.Activity;

/** The activity that a clone's launcher shortcut opens. */
public class ShortcutActivity extends Activity {
}
