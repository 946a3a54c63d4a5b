/*
 * Goes from Helper.goPickPhotoActivity to PickPhoto and its gallery request in open(), then feeds
 * that request a result. A picked content Uri must reach selectFiles as the file's path, and a
 * cancel must hand nothing on. In both cases PickPhoto must finish.
 */
package com.dalrazo.science;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.cocos2dx.lib.NativeLibrary;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** goPickPhotoActivity opens PickPhoto, which asks the gallery for an image and hands its path to native. */
@RunWith(RobolectricTestRunner.class)
public class PickPhotoTest {
    private PickPhoto pick;
    private Intent gallery;

    @Before
    public void open() {
        NativeLibrary.received.clear();
        // Gives the picker's content queries a MediaStore provider to answer them.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Science science = Robolectric.buildActivity(Science.class).setup().get();
        // The start intent is read from Science, so the test checks it names PickPhoto and not
        // some other activity.
        Helper.goPickPhotoActivity();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(science).getNextStartedActivity();
        assertEquals(PickPhoto.class.getName(), opened.getComponent().getClassName());
        // Building PickPhoto with that intent runs its onCreate, which asks the gallery at once.
        pick = Robolectric.buildActivity(PickPhoto.class, opened).setup().get();
        // Kept so that each test answers this exact request.
        gallery = shadowOf(pick).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());
    }

    @Test
    public void pickedImageGoesToNative() throws Exception {
        File image = new File(Environment.getExternalStorageDirectory(), "photo.jpg");
        image.getParentFile().mkdirs();
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        Uri uri;
        // The image's content Uri is made from the first _ID the provider lists, so it must
        // resolve back to the file just written.
        try (Cursor cursor = pick.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, null, null, null)) {
            cursor.moveToFirst();
            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getString(0));
        }
        // The result arrives as a content Uri, so PickPhoto must look up the DATA column and not
        // take the Uri's own path.
        shadowOf(pick).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(Collections.singletonList(Collections.singletonList(image.getPath())),
                NativeLibrary.await("selectFiles"));
        assertTrue(pick.isFinishing());
    }

    @Test
    public void cancelledPickHandsNothing() {
        // A cancel comes with null data, which must neither throw nor reach native.
        shadowOf(pick).receiveResult(gallery, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(NativeLibrary.get("selectFiles").isEmpty());
        assertTrue(pick.isFinishing());
    }
}
