package com.cyrerix.ttsreader;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;

/**
 * Turns a picked Uri into a filesystem path, or returns null if it cannot.
 */
public class FilePathResolver {

    // Handles pre-kitkat and KitKat+ Uri results.
    public static String getPathFromUri(Context context, Uri uri) {

        boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

        // Uri is different in versions after KITKAT (Android 4.4), we need to
        // deal with different Uris.
        if (isKitKat && DocumentsContract.isDocumentUri(context, uri)) {

            if (DocumentUris.isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // For example, "primary:Music/a.wav" gives split[1] = "Music/a.wav".
                final String[] split = docId.split(":");

                // Only the primary volume is resolved here. Other volumes fall through to the
                // content-scheme lookup below.
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }

            } else if (DocumentUris.isDownloadsDocument(uri)) {

                String id;

                // Always true here, since this branch is reached only on API 19 and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    id = DocumentsContract.getDocumentId(uri);
                } else {
                    final String[] parts = uri.toString().split("/");
                    id = parts[parts.length - 1];
                }

                // Only a numeric download id names a row of public_downloads; any other gives null.
                if (!id.matches("\\d+")) {
                    return null;
                }
                Uri contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));

                String path = DocumentUris.getDataColumn(context, contentUri, null, null);

                return path;

            } else if (DocumentUris.isMediaDocument(uri)) {
                // Media documents fall through to the content scheme handling below.
            }
        }

        if ("content".equalsIgnoreCase(uri.getScheme())) {

            // For Google Photos URIs the last path segment is returned as is.
            if (DocumentUris.isGooglePhotosUri(uri))
            {
                return uri.getLastPathSegment();
            }

            return DocumentUris.getDataColumn(context, uri, null, null);

        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // Returned for any scheme other than content or file.
        return null;
    }

}
