/*
 * Runs Helper's media jobs on small files that the test writes to external storage. It registers
 * metadata, frames or decode failures for those files with Robolectric's retriever shadow. Each
 * job answers through a NativeLibrary callback, and the test reads the first value with call().
 * Answers that join values use '*': a video rect is width*height, a thumbnail answer is
 * duration*path, and a listed video is duration*thumbnail*path. An empty or "null" part marks a
 * video that could not be read.
 */
package com.dalrazo.science;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addException;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.cocos2dx.lib.NativeLibrary;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Media jobs of Helper on files the test makes; Robolectric's retriever shadow decodes the videos. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private Science science;
    private File storage;

    @Before
    public void start() {
        NativeLibrary.received.clear();
        science = Robolectric.buildActivity(Science.class).setup().get();
        // Every file below is written here, so the paths that Helper answers can be compared with
        // the paths the test made.
        storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
    }

    /** Runs a job and answers the first value its callback receives. */
    private static Object call(Runnable job, String callback) throws InterruptedException {
        // Cleared first, so that get(0) is this job's answer and not an earlier one.
        NativeLibrary.received.clear();
        job.run();
        return NativeLibrary.await(callback).get(0);
    }

    private File video(String name, String duration) throws Exception {
        File file = new File(storage, name);
        // The four bytes only make the file exist; the metadata registered below gives the shadow
        // its width, height and duration.
        Files.write(file.toPath(), new byte[]{0, 0, 0, 24});
        DataSource source = DataSource.toDataSource(file.getAbsolutePath());
        addMetadata(source, METADATA_KEY_VIDEO_WIDTH, "640");
        addMetadata(source, METADATA_KEY_VIDEO_HEIGHT, "360");
        addMetadata(source, METADATA_KEY_DURATION, duration);
        // Duration is in milliseconds and the frame time is in microseconds, so "3000" puts the
        // frame at 1,500,000, the midpoint.
        addFrame(source, Long.parseLong(duration) * 1000 / 2, Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888));
        return file;
    }

    /** A file the device's decoder refuses, as it does a corrupt video. */
    private File unreadable(String name) throws Exception {
        File file = new File(storage, name);
        Files.write(file.toPath(), new byte[]{1});
        // Registering the exception makes the shadow throw when this path is set as a data source.
        addException(DataSource.toDataSource(file.getAbsolutePath()), new IllegalArgumentException());
        return file;
    }

    private File image(String name, Bitmap.CompressFormat format) throws Exception {
        File file = new File(storage, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 40x30 image, so the saved copies can be matched by their size.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        }
        return file;
    }

    private static int[] size(String jpeg) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the width and height, so even a large image is never
        // decoded in full.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(jpeg, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    @Test
    public void videoThumbnailOfLocalFileAndOfUrl() throws Exception {
        String local = video("local.mp4", "3000").getPath();
        // A 640x360 video gives a 512x288 thumbnail, a scale of 0.8 that keeps 16:9.
        assertArrayEquals(new int[]{512, 288}, size((String) call(() -> Helper.getVideoThumbnail(local), "VideoImage")));

        String url = "https://videos.example/remote.mp4";
        // A 1920x1080 frame also comes out at 512x288, so the thumbnail width is 512 whatever the
        // source size.
        addFrame(url, new HashMap<>(), 0, Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888));
        String thumbnail = (String) call(() -> Helper.getVideoThumbnail(url), "VideoImage");
        // A thumbnail for a remote video is written directly into external storage.
        assertEquals(storage.getPath(), new File(thumbnail).getParent());
        assertArrayEquals(new int[]{512, 288}, size(thumbnail));

        String bad = unreadable("bad.mp4").getPath();
        // A file or URL that fails to decode answers an empty string, not an error.
        assertEquals("", call(() -> Helper.getVideoThumbnail(bad), "VideoImage"));
        String gone = "https://videos.example/gone.mp4";
        addException(DataSource.toDataSource(gone, new HashMap<>()), new IllegalArgumentException());
        assertEquals("", call(() -> Helper.getVideoThumbnail(gone), "VideoImage"));
    }

    @Test
    public void videoRectSwapsSidesForRotationAndFallsBack() throws Exception {
        // rotation, width, answer: a video of unknown width falls back.
        String[][] cases = {{"90", "1920", "1080*1920"}, {"180", "1920", "1920*1080"}, {"90", null, "1280*720"}};
        String gone = "https://videos.example/gone.mp4";
        addException(DataSource.toDataSource(gone, new HashMap<>()), new IllegalArgumentException());
        // A source that throws gets the same 1280*720 fallback as a video with no width.
        assertEquals("1280*720", call(() -> Helper.getVideoRect(gone), "videoRect"));
        for (String[] rect : cases) {
            String url = "https://videos.example/" + rect[0] + rect[1] + ".mp4";
            DataSource source = DataSource.toDataSource(url, new HashMap<>());
            // A null width leaves METADATA_KEY_VIDEO_WIDTH unregistered.
            if (rect[1] != null) addMetadata(source, METADATA_KEY_VIDEO_WIDTH, rect[1]);
            addMetadata(source, METADATA_KEY_VIDEO_HEIGHT, "1080");
            addMetadata(source, METADATA_KEY_VIDEO_ROTATION, rect[0]);
            // Rotation 90 swaps 1920x1080 to 1080*1920, while 180 keeps 1920*1080.
            assertEquals(rect[2], call(() -> Helper.getVideoRect(url), "videoRect"));
        }
        String local = video("local.mp4", "3000").getPath();
        addMetadata(local, METADATA_KEY_VIDEO_ROTATION, "270");
        // 270 also swaps, so the local 640x360 answers 360*640.
        assertEquals("360*640", call(() -> Helper.getVideoRect(local), "videoRect"));
    }

    @Test
    public void nativeVideoThumbnailAndDuration() throws Exception {
        String path = video("clip.mp4", "4500").getPath();
        // The answer is duration*thumbnail path, split at '*'.
        String[] answer = ((String) call(() -> Helper.getNativeVideoThumbnailAndDuration(path), "videoThumbnailAndDuration")).split("\\*");
        assertEquals("4500", answer[0]);
        assertEquals(new File(storage, "videoThumbnail").getPath(), new File(answer[1]).getParent());
        // From 640x360 this thumbnail is 96x54, a scale of 0.15.
        assertArrayEquals(new int[]{96, 54}, size(answer[1]));

        String bad = unreadable("bad.mp4").getPath();
        // "null*" marks an unknown duration followed by an empty thumbnail path.
        assertEquals("null*", call(() -> Helper.getNativeVideoThumbnailAndDuration(bad), "videoThumbnailAndDuration"));
    }

    @Test
    public void compressedVideoIsANewFileInPicturesOrError() throws Exception {
        String path = video("clip.mp4", "4500").getPath();
        String compressed = (String) call(() -> Helper.compressedVideo(path), "compressedVideoPath");
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath(),
                new File(compressed).getParent());
        // The file in Pictures must hold the same bytes as the source.
        assertArrayEquals(Files.readAllBytes(new File(path).toPath()), Files.readAllBytes(new File(compressed).toPath()));

        // A source that does not exist answers "error".
        assertEquals("error", call(() -> Helper.compressedVideo(new File(storage, "none.mp4").getPath()), "compressedVideoPath"));
    }

    @Test
    public void sysImgsAndVideosListsImagesAndVideosSortedByPath() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers the test's MediaStoreProvider under the "media" authority so that the scan's
        // MediaStore queries reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        String png = image("a.png", Bitmap.CompressFormat.PNG).getPath();
        String jpeg = image("b.jpg", Bitmap.CompressFormat.JPEG).getPath();
        String first = video("c.mp4", "3000").getPath();
        String second = video("d.mp4", "4000").getPath();
        // The WEBP image is written but must not be listed, which is why there are five answers
        // from six files.
        image("e.webp", Bitmap.CompressFormat.WEBP);
        String bad = unreadable("f.mp4").getPath();
        List<?> files = (List<?>) call(Helper::getSysImgsAndVideos, "selectFiles");
        assertEquals(5, files.size());
        assertEquals(png, files.get(0));
        assertEquals(jpeg, files.get(1));
        String thumbnails = new File(storage, "videoThumbnail").getPath() + "/";
        // Each video entry is duration*thumbnail*path. The thumbnail is a .jpg in videoThumbnail,
        // named as two numbers joined by '_', and the second number may be negative.
        assertTrue((String) files.get(2), ((String) files.get(2)).matches("3000\\*" + thumbnails + "\\d+_-?\\d+\\.jpg\\*" + first));
        assertTrue((String) files.get(3), ((String) files.get(3)).matches("4000\\*" + thumbnails + "\\d+_-?\\d+\\.jpg\\*" + second));
        // Each video gets its own thumbnail file.
        assertNotEquals(((String) files.get(2)).split("\\*")[1], ((String) files.get(3)).split("\\*")[1]);
        for (int i = 2; i < 4; i++) {
            assertArrayEquals(new int[]{96, 54}, size(((String) files.get(i)).split("\\*")[1]));
        }
        // An unreadable video is still listed, with a "null" duration and an empty thumbnail.
        assertEquals("null**" + bad, files.get(4));

        // Two scans asked for at once each come back whole.
        NativeLibrary.received.clear();
        Helper.getSysImgsAndVideos();
        Helper.getSysImgsAndVideos();
        // Polls for up to about ten seconds and idles the main looper on each pass, so work posted
        // from other threads can finish.
        for (int i = 0; i < 1000 && NativeLibrary.get("selectFiles").size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Both answers must equal the full list above; neither may be empty or mixed with the
        // other.
        assertEquals(Arrays.asList(files, files), NativeLibrary.get("selectFiles"));
    }

    @Test
    public void sysImgsAndVideosWithoutStorageOnlyToasts() throws Exception {
        // With storage unmounted only the toast may appear; selectFiles must get nothing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Helper.getSysImgsAndVideos();
        shadowOf(Looper.getMainLooper()).idle();
        // The pause and the second idle give work started off the main thread time to post its
        // toast.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // Compared as the string Helper is expected to show.
        assertEquals("\u5f53\u524d\u5b58\u50a8\u5361\u4e0d\u53ef\u7528", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), NativeLibrary.get("selectFiles"));
    }

    @Test
    public void saveImageToGalleryAsksForStorageThenSavesInsertsAndScans() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        String source = image("photo.png", Bitmap.CompressFormat.PNG).getPath();
        Helper.saveImageToGallery(source);
        shadowOf(Looper.getMainLooper()).idle();
        // Without WRITE_EXTERNAL_STORAGE the job must only ask for it.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(science).getLastRequestedPermission().requestedPermissions);

        shadowOf(science.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File camera = new File(storage, Environment.DIRECTORY_DCIM + "/Camera");
        // The test makes DCIM/Camera, and the saved copy must be the only file in it.
        camera.mkdirs();
        Helper.saveImageToGallery(source);
        shadowOf(Looper.getMainLooper()).idle();
        File[] saved = camera.listFiles();
        assertEquals(1, saved.length);
        assertArrayEquals(new int[]{40, 30}, size(saved[0].getPath()));

        // The media scanner is told about the saved file by a broadcast carrying its file Uri.
        Intent scan = shadowOf(science.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());

        // The inserted row is found by DISPLAY_NAME equal to the saved path, and its DATA column
        // must point at a readable 40x30 image.
        try (Cursor row = science.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns.DATA}, MediaStore.MediaColumns.DISPLAY_NAME + " = ?",
                new String[]{saved[0].getPath()}, null)) {
            assertTrue(row.moveToFirst());
            assertArrayEquals(new int[]{40, 30}, size(row.getString(0)));
        }
    }
}
