package com.bytedance.bdtracker;

import java.io.Serializable;

/** Settings bound to a task: how many times a failed connection is tried again. */
public record DownloadConfig(int retryCount) implements Serializable {
}
