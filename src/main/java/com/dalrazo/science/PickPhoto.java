/*
 * Opens the system image picker as soon as it is created and turns the chosen file or content Uri
 * into a file path. It passes that path to Helper.selectFiles on the engine's GL thread. It
 * finishes after every result, so it never shows a screen of its own.
 */
package com.dalrazo.science;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Lets the user pick one photo from the gallery and hands its file path to native, then closes.
 * A cancelled pick only closes.
 */
public class PickPhoto extends Activity {
    /**
     * Tags the picker request so that onActivityResult acts only on the answer to this request.
     */
    private static final int REQUEST_PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK && resultCode == RESULT_OK && data != null && data.getData() != null) {
            final String path = getPath(data.getData());
            if (path != null) {
                ((Cocos2dxActivity) Cocos2dxActivity.getContext()).runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Helper.selectFiles(new String[]{path});
                    }
                });
            }
        }
        // Reached on every outcome, including a cancel, a result without a Uri, and a path that
        // could not be found.
        finish();
    }

    private String getPath(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // For a content Uri the path is the DATA column of the first row. A null cursor or an
        // empty result gives null, and onActivityResult then passes nothing on.
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
