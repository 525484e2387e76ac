/*
 * A list screen that browses the file system and returns the chosen file to its caller.
 * listDirectory rebuilds the list for one directory, with a parent entry on top, then directories,
 * then files. onListItemClick either moves into a directory entry or, for a file, finishes with
 * the directory path and the file name as result extras. currentDir tracks the directory on screen
 * and is the path that gets returned.
 */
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

public class FileChooserActivity extends ListActivity
{
    private File currentDir;
    private RecordingListAdapter adapter;
    private void returnResult(final FileItem fileItem) {
        final Intent intent = new Intent();
        // The GetPath and GetFileName extras carry the directory and the bare name separately.
        intent.putExtra("GetPath", this.currentDir.toString());
        intent.putExtra("GetFileName", fileItem.getName());
        this.setResult(RESULT_OK, intent);
        this.finish();
    }
    
    private void listDirectory(final File directory) {
        final File[] entries = directory.listFiles();
        this.setTitle("Current Dir: " + directory.getName());
        final List<FileItem> directories = new ArrayList<FileItem>();
        final List<FileItem> files = new ArrayList<FileItem>();
        try {
            for (final File entry : entries) {
                // The timestamp is formatted in the device's default date-time style.
                final String modified = DateFormat.getDateTimeInstance().format(new Date(entry.lastModified()));
                if (entry.isDirectory()) {
                    final File[] children = entry.listFiles();
                    int childCount = 0;
                    if (children != null) {
                        childCount = children.length;
                    }
                    String summary;
                    // Example: 1 child gives "1 item", while 0 or 5 give "0 items" and "5 items";
                    // a subdirectory that can't be listed counts as 0.
                    if (childCount == 1) {
                        summary = childCount + " item";
                    }
                    else {
                        summary = childCount + " items";
                    }
                    // The icon string doubles as the entry type that onListItemClick tests.
                    directories.add(new FileItem(entry.getName(), summary, modified, entry.getAbsolutePath(), "directory_icon"));
                }
                else {
                    // Files show their size in bytes, e.g. "2048 Byte".
                    files.add(new FileItem(entry.getName(), entry.length() + " Byte", modified, entry.getAbsolutePath(), "file_icon"));
                }
            }
        }
        catch (Exception ex) {
            // An unreadable directory keeps the entries collected so far
        }
        // Each group is sorted by FileItem's own ordering before the files are appended after the
        // directories.
        Collections.sort(directories);
        Collections.sort(files);
        directories.addAll(files);
        // A directory named sdcard, in any letter case, gets no parent entry, so browsing stops
        // there; other directories get an entry whose path comes from getParent.
        if (!directory.getName().equalsIgnoreCase("sdcard")) {
            directories.add(0, new FileItem("..", "Parent Directory", "", directory.getParent(), "directory_up"));
        }
        this.adapter = new RecordingListAdapter(this, R.layout.file_view, directories);
        this.setListAdapter(this.adapter);
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static flag is consumed here, so only the first launch after it is set starts at
        // STORAGE_DIR, and the others start at the external storage root.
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
    protected void onListItemClick(final ListView listView, final View view, final int position, final long id) {
        super.onListItemClick(listView, view, position, id);
        final FileItem item = this.adapter.getItemAt(position);
        if (item.getIcon().equalsIgnoreCase("directory_icon") || item.getIcon().equalsIgnoreCase("directory_up")) {
            this.currentDir = new File(item.getPath());
            Log.d("currentDir", this.currentDir.toString());
            // Reaching the file-system root sends the user back to external storage instead.
            if (item.getPath().equals("/")) {
                this.currentDir = new File(Environment.getExternalStorageDirectory().getPath());
                this.listDirectory(this.currentDir);
                return;
            }
            this.listDirectory(this.currentDir);
        }
        else {
            // Any entry that isn't a directory or the parent entry is treated as the chosen file.
            this.returnResult(item);
        }
    }
}
