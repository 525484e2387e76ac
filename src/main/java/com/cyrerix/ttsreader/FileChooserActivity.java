package com.cyrerix.ttsreader;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Browses directories and returns the directory and name of the file tapped, as the extras GetPath
 * and GetFileName.
 */
public class FileChooserActivity extends ListActivity
{
    private File currentDir;
    private RecordingListAdapter adapter;
    private void returnResult(final FileItem fileItem) {
        final Intent intent = new Intent();
        intent.putExtra("GetPath", this.currentDir.toString());
        intent.putExtra("GetFileName", fileItem.getName());
        this.setResult(RESULT_OK, intent);
        this.finish();
    }
    
    private void listDirectory(final File file) {
        // This is null for a directory that cannot be listed. The loop below then throws, and the
        // exception is caught.
        final File[] listFiles = file.listFiles();
        this.setTitle("Current Dir: " + file.getName());
        final List<FileItem> list = new ArrayList<FileItem>();
        final List<FileItem> list2 = new ArrayList<FileItem>();
        try {
            for (final File file2 : listFiles) {
                final String format = DateFormat.getDateTimeInstance().format(new Date(file2.lastModified()));
                if (file2.isDirectory()) {
                    final File[] listFiles2 = file2.listFiles();
                    int length2 = 0;
                    if (listFiles2 != null) {
                        length2 = listFiles2.length;
                    }
                    final String string = String.valueOf(length2);
                    String s;
                    // Singular label only for exactly one entry.
                    if (length2 == 1) {
                        s = string + " item";
                    }
                    else {
                        s = string + " items";
                    }
                    list.add(new FileItem(file2.getName(), s, format, file2.getAbsolutePath(), "directory_icon"));
                }
                else {
                    list2.add(new FileItem(file2.getName(), file2.length() + " Byte", format, file2.getAbsolutePath(), "file_icon"));
                }
            }
        }
        catch (Exception ex) {
            // An unreadable directory keeps the entries collected so far
        }
        // The two lists are sorted separately so all directories come before files.
        Collections.sort(list);
        Collections.sort(list2);
        list.addAll(list2);
        // No ".." entry is added in a directory named sdcard, compared case-insensitively.
        if (!file.getName().equalsIgnoreCase("sdcard")) {
            list.add(0, new FileItem("..", "Parent Directory", "", file.getParent(), "directory_up"));
        }
        this.adapter = new RecordingListAdapter(this, R.layout.file_view, list);
        this.setListAdapter(this.adapter);
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // The flag is consumed once, so the next opening starts at external storage.
        if (MainActivity.fileChooserOpen) {
            MainActivity.fileChooserOpen = false;
            this.currentDir = new File(MainActivity.STORAGE_DIR);
            this.listDirectory(this.currentDir);
        }
        else {
            this.currentDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
            this.listDirectory(this.currentDir);
        }
    }
    
    @Override
    protected void onListItemClick(final ListView listView, final View view, final int n, final long n2) {
        super.onListItemClick(listView, view, n, n2);
        final FileItem itemAt = this.adapter.getItemAt(n);
        // Directory and ".." entries navigate. Any other entry ends the activity with a result.
        if (itemAt.getIcon().equalsIgnoreCase("directory_icon") || itemAt.getIcon().equalsIgnoreCase("directory_up")) {
            this.currentDir = new File(itemAt.getPath());
            Log.d("currentDir", this.currentDir.toString());
            // A parent of "/" sends the user back to external storage instead.
            if (itemAt.getPath().equals("/")) {
                this.currentDir = new File(Environment.getExternalStorageDirectory().getPath());
                this.listDirectory(this.currentDir);
                return;
            }
            this.listDirectory(this.currentDir);
        }
        else {
            this.returnResult(itemAt);
        }
    }
}
