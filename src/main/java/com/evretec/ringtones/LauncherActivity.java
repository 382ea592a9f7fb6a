/*
 * Reads every activity the package declares, skips this one, and shows the rest in a plain list
 * built in code with no layout file. The screens and titles lists are filled together, so a row's
 * position is also the index of its class name.
 */
package com.evretec.ringtones;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: lists the soundboard screens declared in the manifest by their titles and opens the
 * one tapped. It is the parent the screens navigate up to.
 */
public class LauncherActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private final List<String> screens = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<CharSequence> titles = new ArrayList<>();
        try {
            PackageManager pm = getPackageManager();
            for (ActivityInfo info : pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                if (!info.name.equals(getClass().getName())) {
                    screens.add(info.name);
                    titles.add(info.loadLabel(pm));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed, so a failed lookup is treated as a broken
            // state and is not handled.
            throw new IllegalStateException(e);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Starts the activity by its class name within this package, using the row position as an
        // index into screens.
        startActivity(new Intent().setClassName(this, screens.get(position)));
    }
}
