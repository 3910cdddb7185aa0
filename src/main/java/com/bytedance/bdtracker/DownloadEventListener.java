/*
 * Callback for one task event: the task id and an event code.
 */
package com.bytedance.bdtracker;

public interface DownloadEventListener {
    void onEvent(int id, int code);
}
