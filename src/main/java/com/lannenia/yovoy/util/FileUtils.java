/*
 * Turns a Uri into a filesystem path by its kind. Document Uris are resolved per provider
 * authority. Other content Uris, and document Uris that map to a MediaStore or downloads row, are
 * looked up through Utils.getDataColumn. File Uris give their path directly. Each branch that
 * cannot resolve ends in null.
 */
package com.lannenia.yovoy.util;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Resolves a picked file's Uri to a path on the device.
 */
public class FileUtils {

    /**
     * Handles document Uris of the external storage, downloads and media providers (API 19+),
     * other content Uris through their "_data" column, and file Uris. Returns null when no path
     * can be found.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }

        // Document Uris also use the content scheme, so they must be tested first;
        // DocumentsContract exists only from API 19.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && DocumentsContract.isDocumentUri(context, uri)) {
            return getDocumentPath(context, uri);
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            return Utils.getDataColumn(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static String getDocumentPath(Context context, Uri uri) {
        String authority = uri.getAuthority();
        String docId = DocumentsContract.getDocumentId(uri);

        if ("com.android.externalstorage.documents".equals(authority)) {
            // "primary:DCIM/photo.jpg"
            String[] split = docId.split(":");
            // Only the primary volume is mapped; an id of just "primary:" splits to one part and,
            // like other volumes, falls through to null.
            if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
        } else if ("com.android.providers.downloads.documents".equals(authority)) {
            // These ids carry the path itself: "raw:/sdcard/Download/a.pdf" yields
            // "/sdcard/Download/a.pdf".
            if (docId.startsWith("raw:")) {
                return docId.substring(4);
            }
            // A numeric id is appended to the public downloads Uri; a non-numeric one throws, is
            // logged, and ends in null.
            try {
                Uri contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                return Utils.getDataColumn(context, contentUri, null, null);
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        } else if ("com.android.providers.media.documents".equals(authority)) {
            // "image:42"
            String[] split = docId.split(":");
            Uri contentUri = null;
            // The prefix picks the MediaStore table and the part after the colon is matched
            // against _id, so "image:42" queries the images table for row 42; any other prefix
            // leaves contentUri null and the result null.
            if ("image".equals(split[0])) {
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("video".equals(split[0])) {
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if ("audio".equals(split[0])) {
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }
            if (contentUri != null && split.length > 1) {
                return Utils.getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
            }
        }
        return null;
    }
}
