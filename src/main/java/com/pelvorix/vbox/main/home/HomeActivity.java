/*
 * Asks AppListManager for the home list as a promise. When the promise resolves, it turns each
 * item into a map under the name and companion keys for a two-line SimpleAdapter.
 */
package com.pelvorix.vbox.main.home;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.SimpleAdapter;

import com.pelvorix.vbox.main.home.apps.AppListManager;
import com.pelvorix.vbox.main.home.models.AppItem;
import com.pelvorix.vbox.main.home.models.CloneAppItem;
import com.pelvorix.vbox.main.home.models.PrimaryAppItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The launcher screen: one row per home-list item, its name and, where it has one, its
 * companion's name.
 */
public class HomeActivity extends ListActivity {
    private static final String[] KEYS = {"name", "companion"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The done callback is moved onto the UI thread because the list adapter must be set
        // there.
        new AppListManager(this).loadAppList().done(items -> runOnUiThread(() -> showItems(items)));
    }

    private void showItems(List<AppItem> items) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (AppItem item : items) {
            // Only PrimaryAppItem and CloneAppItem carry a companion field, so the item is cast to
            // whichever kind it is.
            AppItem companion = item instanceof PrimaryAppItem ? ((PrimaryAppItem) item).companion
                    : ((CloneAppItem) item).companion;
            Map<String, String> row = new HashMap<>();
            row.put(KEYS[0], item.getName());
            // SimpleAdapter shows a null value as empty text, so items without a companion get a
            // blank second line.
            row.put(KEYS[1], companion != null ? companion.getName() : null);
            rows.add(row);
        }
        // The order of KEYS matches text1 and text2, so the name goes on the first line and the
        // companion on the second.
        setListAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2, KEYS,
                new int[]{android.R.id.text1, android.R.id.text2}));
    }
}
