package com.bytedance.bdtracker;
parcelable DownloadInfo;
