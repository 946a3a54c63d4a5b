/*
 * Stand-in for the device's media store (authority "media"), used by runs and tests only. Its
 * table lives in memory: each query first adds the jpeg, png and mp4 files found on external
 * storage, then answers the Images or Video uri with the given projection, selection and order.
 * insert, openFile and update serve MediaStore.Images.Media.insertImage.
 */
package com.dalrazo.science;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The table lives in an in-memory database, so its rows vanish with the provider, unlike
        // the device's media store, which keeps them on disk.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, mime_type TEXT,"
                + " date_modified INTEGER, _display_name TEXT, date_added INTEGER, is_pending INTEGER)");
        return true;
    }

    private static String mimeType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".mp4")) return "video/mp4";
        return null;
    }

    private void scan(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                scan(file);
            } else if (mimeType(file.getName()) != null) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, file.getPath());
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(file.getName()));
                values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
                db.insertWithOnConflict("files", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
        }
    }

    /** The rows a uri stands for: its kind (images or video), and its own row when it ends in an id. */
    private static String where(Uri uri, String selection) {
        String where = "mime_type LIKE ?" + (uri.getLastPathSegment().matches("\\d+") ? " AND _id = ?" : "");
        return selection == null ? where : where + " AND (" + selection + ")";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        args.add(uri.getPathSegments().contains("video") ? "video/%" : "image/%");
        if (uri.getLastPathSegment().matches("\\d+")) args.add(uri.getLastPathSegment());
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        return args.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Storage is rescanned on every query, so files written since the last query show up at
        // once; the device's media store learns of new files through its media scanner instead.
        scan(Environment.getExternalStorageDirectory());
        return db.query("files", projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert("files", null, values);
        ContentValues data = new ContentValues();
        data.put(MediaStore.MediaColumns.DATA, new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), id + ".jpg").getPath());
        db.update("files", data, "_id = ?", new String[]{Long.toString(id)});
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (!cursor.moveToFirst()) throw new FileNotFoundException(uri.toString());
            File file = new File(cursor.getString(0));
            file.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("files", values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("files", where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // This stub gives no MIME type for any uri, unlike the device's media store, which reports
        // one for its image and video uris.
        return null;
    }
}
