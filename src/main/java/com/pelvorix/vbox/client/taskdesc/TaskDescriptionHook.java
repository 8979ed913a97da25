/*
 * Prefixes recent-task labels with "[ES] " followed by a per-user name, and copies over the
 * original icon and primary color. One hard-coded package gets a fixed word plus the local user
 * id. Every other package gets the user's name from LibUserManager, or falls back to the original
 * label. A label that already starts with the prefix is returned unchanged, so running the hook
 * again does not stack prefixes.
 */
package com.pelvorix.vbox.client.taskdesc;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.os.Build;
import android.text.TextUtils;

import com.pelvorix.vbox.client.VClient;
import com.pelvorix.vbox.os.LocalUserHandle;
import com.parallel.ui.inf.LibTaskDescriptionProxy;
import com.parallel.ui.inf.LibUserManager;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class TaskDescriptionHook implements LibTaskDescriptionProxy {
    @Override
    public ActivityManager.TaskDescription getTaskDescription(ActivityManager.TaskDescription description) {
        String labelOld = description.getLabel();
        // A null label is treated as empty, so the prefix check cannot throw and the fallback can
        // yield just "[ES] ".
        if (labelOld == null) {
            labelOld = "";
        }
        if (!labelOld.startsWith("[ES] ")) {
            int userid = LocalUserHandle.myUserId();
            String labelNew;
            ActivityManager.TaskDescription taskDescription;
            if (!TextUtils.isEmpty(VClient.getCurrentPackage())
                    && VClient.getCurrentPackage().equals("com.facebook.orca")) {
                // For user 2 this label ends in " 2".
                labelNew = "Messenger " + userid;
                taskDescription = new ActivityManager.TaskDescription("[ES] " + labelNew, description.getIcon(),
                        description.getPrimaryColor());
            } else {
                labelNew = LibUserManager.getUserNameById(userid);
                if (TextUtils.isEmpty(labelNew)) {
                    // Falls back to the task's original label, or "", when no user name is found.
                    labelNew = labelOld;
                }
                taskDescription =  new ActivityManager.TaskDescription("[ES] " + labelNew, description.getIcon(),
                        description.getPrimaryColor());
            }
            return taskDescription;
        }

        return description;
    }
}
