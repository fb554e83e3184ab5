/*
 * Holds one video row as set field by field; besides the setters, only id, display name and path
 * can be read back.
 */
package com.dn.forefront2;

import java.io.Serializable;

/**
 * One video of the media store, as VideoFragment reads it.
 */
public class Video implements Serializable {

    private long id;
    private String title;
    private String displayName;
    private String path;
    /**
     * The three dates are stored exactly as given to their setters, with no unit conversion here.
     */
    private long dateAdded;
    private long dateModified;
    private long dateTaken;
    private long size;
    /**
     * width and height are ints while size is a long, so byte counts beyond the int range still
     * fit.
     */
    private int width;
    private int height;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public void setDateModified(long dateModified) {
        this.dateModified = dateModified;
    }

    public void setDateTaken(long dateTaken) {
        this.dateTaken = dateTaken;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
