package com.bytedance.bdtracker;

import java.io.Serializable;

/** A task's status and, when it failed, the error it failed with. */
public record DownloadStatusInfo(int status, String error) implements Serializable {
}
