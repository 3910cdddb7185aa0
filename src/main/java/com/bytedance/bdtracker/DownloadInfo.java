/*
 * Describes one download task and carries it between processes as a Parcelable. The id comes from
 * the url and save path. Chunk count, status and byte counts change through setters as the task
 * runs, and getProgress turns the byte counts into a percent.
 */
package com.bytedance.bdtracker;

import android.os.Parcel;
import android.os.Parcelable;

import com.ss.android.socialbase.downloader.downloader.DownloadComponents;

/**
 * The record of one download task: what to fetch, where to save it, and how far it has come.
 */
public class DownloadInfo implements Parcelable {
    /**
     * DownloadCache compares record status with STATUS_SUCCESSFUL and chunk status with
     * STATUS_FAILED. A new record starts at status 0, which is none of these codes.
     */
    public static final int STATUS_WAITING = 1;
    public static final int STATUS_RUNNING = 2;
    public static final int STATUS_PAUSED = 3;
    public static final int STATUS_SUCCESSFUL = 4;
    public static final int STATUS_FAILED = 5;
    public static final int STATUS_CANCELED = 6;

    private final int id;
    private final String url;
    private final String savePath;
    private final String name;
    private int chunkCount;
    private int status;
    private long currentBytes;
    private long totalBytes;

    public DownloadInfo(String url, String savePath, String name) {
        // Built from url and savePath with Objects.hash. Two records for the same pair share an
        // id, so the later one replaces the earlier in DownloadCache.
        this.id = DownloadComponents.generateTaskId(url, savePath);
        this.url = url;
        this.savePath = savePath;
        this.name = name;
    }

    protected DownloadInfo(Parcel in) {
        // Field order must match writeToParcel exactly; a mismatch garbles every field after it.
        id = in.readInt();
        url = in.readString();
        savePath = in.readString();
        name = in.readString();
        chunkCount = in.readInt();
        status = in.readInt();
        currentBytes = in.readLong();
        totalBytes = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(url);
        out.writeString(savePath);
        out.writeString(name);
        out.writeInt(chunkCount);
        out.writeInt(status);
        out.writeLong(currentBytes);
        out.writeLong(totalBytes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DownloadInfo> CREATOR = new Creator<DownloadInfo>() {
        @Override
        public DownloadInfo createFromParcel(Parcel in) {
            return new DownloadInfo(in);
        }

        @Override
        public DownloadInfo[] newArray(int size) {
            return new DownloadInfo[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getSavePath() {
        return savePath;
    }

    public String getName() {
        return name;
    }

    public int getChunkCount() {
        return chunkCount;
    }

    public void setChunkCount(int chunkCount) {
        this.chunkCount = chunkCount;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getCurrentBytes() {
        return currentBytes;
    }

    public void setCurrentBytes(long currentBytes) {
        this.currentBytes = currentBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    /** Percent of the total read so far; 0 while the total is unknown. */
    public int getProgress() {
        // The product is taken in long before dividing, and the division truncates. For example,
        // 512 of 2048 bytes gives 51200 / 2048 = 25, and 2047 of 2048 gives 99.
        return totalBytes > 0 ? (int) (currentBytes * 100 / totalBytes) : 0;
    }
}
