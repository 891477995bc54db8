package br.com.thinkti.android.filechooser;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the file chooser library (served by no registry here): lists a folder, starting at
 * external storage; a folder opens, ".." goes up, and a file is returned as the RESULT_OK extra
 * "fileSelected" (its absolute path).
 */
public class FileChooser extends ListActivity {
    private File dir;
    private final List<String> names = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        show(Environment.getExternalStorageDirectory());
    }

    private void show(File folder) {
        dir = folder;
        names.clear();
        if (folder.getParentFile() != null) {
            names.add("..");
        }
        String[] files = folder.list();
        if (files != null) {
            Arrays.sort(files);
            names.addAll(Arrays.asList(files));
        }
        setTitle(folder.getAbsolutePath());
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        String name = names.get(position);
        File file = "..".equals(name) ? dir.getParentFile() : new File(dir, name);
        if (file.isDirectory()) {
            show(file);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("fileSelected", file.getAbsolutePath()));
            finish();
        }
    }
}
