/*
 * Holds the changing progress of one chunk of a task and carries it across processes as a
 * Parcelable. The task id and index are fixed when the chunk is built. Bytes read, length and
 * status change through setters as the download moves on.
 */
package com.bytedance.bdtracker;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One part of a task's bytes: the task's id, its index, the bytes read into it, its length and status.
 */
public class DownloadChunk implements Parcelable {
    private final int id;
    /**
     * Index within the task. DownloadCache.saveChunk replaces a task's chunk that has the same
     * index, so a task holds at most one chunk per index.
     */
    private final int index;
    private long currentBytes;
    private long length;
    private int status;

    public DownloadChunk(int id, int index, long currentBytes, long length, int status) {
        this.id = id;
        this.index = index;
        this.currentBytes = currentBytes;
        this.length = length;
        this.status = status;
    }

    protected DownloadChunk(Parcel in) {
        // Reads fields in the order writeToParcel writes them: int, int, long, long, int. Changing
        // either side alone shifts every later field.
        this(in.readInt(), in.readInt(), in.readLong(), in.readLong(), in.readInt());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeInt(index);
        out.writeLong(currentBytes);
        out.writeLong(length);
        out.writeInt(status);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field to rebuild chunks from a Parcel, as when chunk lists
     * cross the binder.
     */
    public static final Creator<DownloadChunk> CREATOR = new Creator<DownloadChunk>() {
        @Override
        public DownloadChunk createFromParcel(Parcel in) {
            return new DownloadChunk(in);
        }

        @Override
        public DownloadChunk[] newArray(int size) {
            return new DownloadChunk[size];
        }
    };

    public int getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    public long getCurrentBytes() {
        return currentBytes;
    }

    public void setCurrentBytes(long currentBytes) {
        this.currentBytes = currentBytes;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
