package com.bytedance.bdtracker;

import java.io.Serializable;

/** The bytes read in a task's current run and the time it has taken. */
public record DownloadSpeedInfo(long bytes, long millis) implements Serializable {
}
