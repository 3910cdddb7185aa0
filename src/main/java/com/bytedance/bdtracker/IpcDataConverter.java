package com.bytedance.bdtracker;

import android.os.Bundle;
import android.os.RemoteException;

import com.ss.android.socialbase.downloader.downloader.IDownloadEventListener;

import java.io.Serializable;

/**
 * Turns configs, listeners and status, speed and extra info into the forms that cross AIDL, and back.
 * The values travel as the one serializable entry of a Bundle.
 */
public class IpcDataConverter {
    /**
     * The single key shared by toBundle and fromBundle.
     */
    private static final String VALUE = "value";

    public static Bundle toBundle(Serializable value) {
        // A null value crosses as a null Bundle, and fromBundle turns that back into null.
        if (value == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable(VALUE, value);
        return bundle;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T fromBundle(Bundle bundle) {
        // The cast is unchecked. A wrong target type fails at the caller's assignment, not here.
        return bundle == null ? null : (T) bundle.getSerializable(VALUE);
    }

    /** The mode itself crosses beside the config, so the main-mode flag is not carried. */
    public static Bundle toAidlConfig(DownloadConfig config, boolean z) {
        return toBundle(config);
    }

    public static Bundle toAidlStatusInfo(DownloadStatusInfo info) {
        return toBundle(info);
    }

    public static DownloadStatusInfo toStatusInfo(Bundle bundle) {
        return fromBundle(bundle);
    }

    public static DownloadSpeedInfo toSpeedInfo(Bundle bundle) {
        return fromBundle(bundle);
    }

    public static DownloadExtraInfo toExtraInfo(Bundle bundle) {
        return fromBundle(bundle);
    }

    public static IDownloadEventListener toAidlEventListener(DownloadEventListener listener) {
        // The stub lets the other process call this local listener through the binder.
        return new IDownloadEventListener.Stub() {
            @Override
            public void onEvent(int id, int code) {
                listener.onEvent(id, code);
            }
        };
    }

    public static DownloadEventListener toEventListener(IDownloadEventListener listener) {
        // A RemoteException from a dead far side is printed and does not reach the caller.
        return (id, code) -> {
            try {
                listener.onEvent(id, code);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        };
    }
}
