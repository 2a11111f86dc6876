/*
 * A missing START_PATH opens "/", and a folder that can't be listed shows only "../" (or nothing
 * at the root); SELECTION_MODE is never read.
 */
package com.lamerman;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the FileDialog library activity: lists the folders (ending in "/") and files under
 * START_PATH, opens a folder when tapped, and on a file returns RESULT_OK with its path in
 * RESULT_PATH. SELECTION_MODE is accepted; only picking an existing file is offered.
 */
public class FileDialog extends ListActivity {

    public static final String START_PATH = "START_PATH";
    public static final String SELECTION_MODE = "SELECTION_MODE";
    public static final String RESULT_PATH = "RESULT_PATH";

    private File current;
    private final List<String> names = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String start = getIntent().getStringExtra(START_PATH);
        show(new File(start == null ? "/" : start));
    }

    private void show(File folder) {
        current = folder;
        setTitle(folder.getAbsolutePath());
        names.clear();
        if (folder.getParentFile() != null) {
            names.add("../");
        }
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
            }
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        String name = names.get(position);
        File picked = name.equals("../") ? current.getParentFile() : new File(current, name);
        if (picked.isDirectory()) {
            show(picked);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(RESULT_PATH, picked.getAbsolutePath()));
            finish();
        }
    }
}
