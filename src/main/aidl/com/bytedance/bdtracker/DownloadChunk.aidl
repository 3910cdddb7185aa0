package com.bytedance.bdtracker;
parcelable DownloadChunk;
