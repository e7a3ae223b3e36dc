/*
 * Shows one list row per entry of TITLES, resolved to strings, and on a tap starts the activity
 * whose class name comes from the same index of SCREENS. The list is built in code and set as the
 * whole content view, so no layout resource is used.
 */
package com.belletix.ringtonemobilelegend;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the playlist screens by title and opens the one tapped. It is the parent that
 * R.array.activity_000_classes names, so the screens' Up returns here.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * SCREENS and TITLES are parallel: row i shows TITLES[i] and opens SCREENS[i], so both need
     * the same length and order.
     */
    static final String[] SCREENS = {"Audio539889", "Audio539891", "Audio539892", "Audio539894", "Audio539896", "Audio539898"};
    static final int[] TITLES = {R.string.Audio539889_activity_title, R.string.Audio539891_activity_title,
            R.string.Audio539892_activity_title, R.string.Audio539894_activity_title,
            R.string.Audio539896_activity_title, R.string.Audio539898_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    /**
     * The class is resolved at run time as package name + "." + SCREENS[position]; an entry
     * without a matching activity fails only when tapped.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // By class name, so that the launcher needs no screen to compile.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
    }
}
