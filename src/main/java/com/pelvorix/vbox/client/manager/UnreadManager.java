/*
 * Keeps a list of running virtual processes, each with its pid, package, process name, user and a
 * stub index, and answers lookups on it. VClient.bindApplication adds the entries. Index lookups
 * serve stub components, and pid lookups serve the caller checks and kill checks. Every public
 * method holds the instance monitor, so the private finders are reached only under that lock.
 */
package com.pelvorix.vbox.client.manager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The table of running virtual processes, each on a stub index.
 */
public class UnreadManager {
    /**
     * The result codes of checkKill.
     */
    public static final int KILL_ALLOWED = 101;
    public static final int KILL_OTHER_APP = 102;
    public static final int KILL_NOT_VIRTUAL = 103;

    private static final UnreadManager INSTANCE = new UnreadManager();

    private final List<ProcessRecord> processes = new ArrayList<>();

    private static class ProcessRecord {
        final int pid;
        final String packageName;
        final String processName;
        final int userId;
        final int index;

        ProcessRecord(int pid, String packageName, String processName, int userId, int index) {
            this.pid = pid;
            this.packageName = packageName;
            this.processName = processName;
            this.userId = userId;
            this.index = index;
        }
    }

    public static UnreadManager get() {
        return INSTANCE;
    }

    /** Records a process on the lowest free stub index and gives that index. */
    public synchronized int addProcess(int pid, String packageName, String processName, int userId) {
        int index = 0;
        // Scans upward from 0: with indices 0, 1 and 3 taken, the new process gets 2, and an empty
        // table gives 0.
        while (findByIndex(index) != null) {
            index++;
        }
        // The pid is not checked for duplicates; if one is added twice, pid lookups find the
        // earlier record.
        processes.add(new ProcessRecord(pid, packageName, processName, userId, index));
        return index;
    }

    private ProcessRecord findByIndex(int index) {
        for (ProcessRecord record : processes) {
            if (record.index == index) {
                return record;
            }
        }
        return null;
    }

    private ProcessRecord findByPid(int pid) {
        for (ProcessRecord record : processes) {
            if (record.pid == pid) {
                return record;
            }
        }
        return null;
    }

    /** The stub index of that process, or -1. */
    public synchronized int findIndex(String packageName, String processName, int userId) {
        for (ProcessRecord record : processes) {
            // All three fields must match, and the first matching record wins.
            if (record.packageName.equals(packageName) && record.processName.equals(processName)
                    && record.userId == userId) {
                return record.index;
            }
        }
        return -1;
    }

    /** The packages running in that process, or null when it is no virtual process. */
    public synchronized List<String> getPackagesForPid(int pid) {
        ProcessRecord record = findByPid(pid);
        // Each record holds one package, so the list always has exactly one element and cannot be
        // modified.
        return record == null ? null : Collections.singletonList(record.packageName);
    }

    /**
     * KILL_NOT_VIRTUAL when the target is no virtual process, KILL_OTHER_APP when it runs another
     * package or user than a virtual caller, else KILL_ALLOWED.
     */
    public synchronized int checkKill(int callerPid, int targetPid) {
        ProcessRecord target = findByPid(targetPid);
        if (target == null) {
            return KILL_NOT_VIRTUAL;
        }
        ProcessRecord caller = findByPid(callerPid);
        // A caller that is not in the table is not checked further, so it gets KILL_ALLOWED for
        // any virtual target; a virtual caller must share both the package and the user.
        if (caller != null && (!caller.packageName.equals(target.packageName) || caller.userId != target.userId)) {
            return KILL_OTHER_APP;
        }
        return KILL_ALLOWED;
    }
}
