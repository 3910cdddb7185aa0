package com.bytedance.bdtracker;

/** Crosses the process boundary as its ordinal: keep the order of the constants. */
public enum DownloadMode {
    /**
     * MAIN crosses as 0 and SUB as 1. The other side reads them back with values()[mode].
     */
    MAIN, SUB
}
