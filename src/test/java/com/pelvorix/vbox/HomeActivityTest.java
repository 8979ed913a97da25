/*
 * Starts HomeActivity under Robolectric with KATANA installed for the owner and for one created
 * user, then checks the two list rows it shows: the owner row, which has no companion because ORCA
 * is absent, and the clone row, which is named by the part of the user name before the colon.
 */
package com.pelvorix.vbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.ListAdapter;

import com.parallel.ui.inf.LibUserManager;
import com.pelvorix.vbox.main.home.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

public class HomeActivityTest extends VboxTestCase {
    @Test
    public void showsOwnerAndCloneRowsOfTheRequiredApp() throws Exception {
        int work = LibUserManager.createUser("Work:WorkChat", 0);
        installInEngine(KATANA, true, 0, work);

        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The adapter is set only once the app list has loaded, so the test pumps the main looper
        // until it appears.
        waitFor(() -> activity.getListAdapter() != null);

        ListAdapter rows = activity.getListAdapter();
        assertEquals(2, rows.getCount());
        assertEquals("Facebook:Messenger", ((Map<?, ?>) rows.getItem(0)).get("name"));
        assertNull(((Map<?, ?>) rows.getItem(0)).get("companion"));
        assertEquals("Work", ((Map<?, ?>) rows.getItem(1)).get("name"));
    }
}
