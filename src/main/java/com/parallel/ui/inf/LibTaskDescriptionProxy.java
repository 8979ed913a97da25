/*
 * A one-method hook that takes a task description and returns the one to use in its place.
 */
package com.parallel.ui.inf;

import android.app.ActivityManager;

public interface LibTaskDescriptionProxy {
    ActivityManager.TaskDescription getTaskDescription(ActivityManager.TaskDescription description);
}
