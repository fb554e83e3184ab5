package com.dn.forefront2;

/**
 * One entry of the folder browser. Type 1 is a song, whose size is in bytes; type 2 a folder,
 * whose size is the number of its entries; type 3 the entry that leads to the parent folder.
 */
public class FileItem {

    private String name;
    private int type;
    private long size;
    private String path;

    public FileItem(String name, int type, long size, String path) {
        this.name = name;
        this.type = type;
        this.size = size;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public long getSize() {
        return size;
    }

    public String getPath() {
        return path;
    }
}
