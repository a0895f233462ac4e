/*
 * Serves the downloaded games in the external cache's Download folder through a content URI, so
 * the package installer gets a read-only descriptor. openFile takes the file name from the URI,
 * checks it with MainActivity.isInDir against that folder and opens it. getType returns the
 * package archive MIME type in every case. The remaining ContentProvider operations return null or
 * 0.
 */
package com.welranix.outsidepiano;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands a downloaded game to the package installer: content://<package>.apk/<name> reads the
 * file of that name in the download folder, read only. Android 7 and newer refuse file:// URIs
 * in intents.
 */
public class ApkProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The folder is worked out again on each call from getExternalCacheDir, with the same
        // Download subfolder that the downloads are saved under.
        String dir = getContext().getExternalCacheDir().getPath() + "/Download";
        File file = new File(dir, uri.getLastPathSegment());
        // Only the last path segment names the file, and a file that isInDir rejects is reported
        // as not found, with the whole URI as the message.
        if (!MainActivity.isInDir(dir, file)) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    /**
     * Querying, inserting, deleting and updating do nothing here: null or 0 for every call.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
