package com.example.zh_android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lets the user walk the folders of external storage and pick a file. Started for a result with
 * extra "fileId" (16: a PC-data file, 17: a .zhcode firmware file); a picked file returns result
 * code 17 with extras "name" and "path". Back returns no file.
 */
public class OpenFileActivity extends Activity {

    private static final String PARENT = "..";
    private final List<File> entries = new ArrayList<File>();
    private ListView listView;
    private File root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = new ListView(this);
        setContentView(listView);
        root = Environment.getExternalStorageDirectory();
        listView.setOnItemClickListener((parent, view, position, id) -> open(entries.get(position)));
        showFolder(root);
    }

    private void showFolder(File folder) {
        entries.clear();
        List<String> names = new ArrayList<String>();
        if (!folder.equals(root)) {
            entries.add(folder.getParentFile());
            names.add(PARENT);
        }
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                entries.add(file);
                names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
            }
        }
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    private void open(File file) {
        if (file.isDirectory()) {
            showFolder(file);
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("name", file.getName());
        intent.putExtra("path", file.getAbsolutePath());
        setResult(17, intent);
        finish();
    }
}
