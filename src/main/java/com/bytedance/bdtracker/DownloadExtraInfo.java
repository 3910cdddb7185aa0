package com.bytedance.bdtracker;

import java.io.Serializable;

/** What the server told beside the bytes. */
public record DownloadExtraInfo(String contentType) implements Serializable {
}
