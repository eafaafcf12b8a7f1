package com.obledex.rummy.sharedData;

import android.net.Uri;

/** The key/value data this app shares with the maker's other app (SharedDataProvider), e.g. its device id under "psAppID". */
public final class SharedDataContract {
    public static final String AUTHORITY = "com.obledex.rummy";

    public static final class SharedDataEntry {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/share_data");
        public static final String COLUMN_KEY = "key";
        public static final String COLUMN_VALUE = "value";
    }
}
