/*
 * Runs as a test so it can use the VboxTestCase setup. It waits for HomeActivity's adapter as
 * HomeActivityTest does, then prints the row count and each row's name, adding the companion when
 * a row has one.
 */
package com.pelvorix.vbox;

import android.widget.ListAdapter;

import com.pelvorix.vbox.main.home.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

/**
 * The start: opens HomeActivity as a launcher would and prints the rows that the screen shows.
 * Run with: mvn -B -q test -Dtest=HomeScreenRun
 */
public class HomeScreenRun extends VboxTestCase {
    @Test
    public void run() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The adapter is filled only after loading finishes on the main looper, so the rows cannot
        // be read before this point.
        waitFor(() -> activity.getListAdapter() != null);
        ListAdapter rows = activity.getListAdapter();
        System.out.println("Home screen: " + rows.getCount() + " row(s)");
        // Nothing is installed in this run, so a zero count is the normal result here.
        if (rows.getCount() == 0) {
            System.out.println("(a fresh device: the engine holds no clone yet)");
        }
        for (int i = 0; i < rows.getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) rows.getItem(i);
            System.out.println("  " + row.get("name") + (row.get("companion") != null ? "  +  " + row.get("companion") : ""));
        }
    }
}
