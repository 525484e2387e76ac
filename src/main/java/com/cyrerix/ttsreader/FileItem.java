package com.cyrerix.ttsreader;

/**
 * One row of the file chooser: a file or folder with its summary, date, path and the name of the
 * drawable that shows it. Rows sort by name.
 */
public class FileItem implements Comparable<FileItem> {

    private String name;
    private String summary;
    private String date;
    private String path;
    private String iconName;

    public FileItem(String name, String summary, String date, String path, String iconName) {
        this.name = name;
        this.summary = summary;
        this.date = date;
        this.path = path;
        this.iconName = iconName;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return name;
    }

    public String getSummary() {
        return summary;
    }

    public String getDate() {
        return date;
    }

    public String getPath() {
        return path;
    }

    public String getIcon() {
        return iconName;
    }

    public String getIconName() {
        return iconName;
    }

    @Override
    public int compareTo(FileItem other) {
        return name.toLowerCase().compareTo(other.getName().toLowerCase());
    }
}
