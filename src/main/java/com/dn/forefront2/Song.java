/*
 * Holds one audio row, filled field by field by readSongs. Being Serializable lets it travel in
 * intent extras and be read back from the latest_song file by MainActivity.
 */
package com.dn.forefront2;

import java.io.Serializable;

/**
 * One song of the media store. index is its position in the list it was read into, which
 * SongPlayer takes as its place when it reopens.
 */
public class Song implements Serializable {

    /**
     * The audio id in every case: readSongs takes it from _id for songs and from audio_id for
     * playlist and genre members.
     */
    private long id;
    private String title;
    private String artist;
    private String album;
    private long albumId;
    private String path;
    private long size;
    private long duration;
    /**
     * Counts from 0: readSongs sets it to the list's size before adding, so the third song read
     * gets 2.
     */
    private int index;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public long getAlbumId() {
        return albumId;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
