/*
 * Connects native code to Android features. Each public static method packs its arguments into a
 * Message, tags it with one of the TAG codes and sends it to the shared static handler. That
 * handler's handleMessage then calls the matching private method on the handler's thread. Some of
 * those methods finish on that thread, while the media scan, the video-size lookup and video
 * compression start worker threads, and uploads finish in the upload library's completion
 * callback. Results go back through the static native methods, and each such call is wrapped in a
 * Runnable handed to mActivity.runOnGLThread. A Helper must be constructed before any static
 * method runs, because the constructor is what sets the handler; the videoThumbnailPath folder is
 * shared by the thumbnail paths, and some of them empty it.
 */
package com.dalrazo.science;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.notch.screen.tool.NotchScreenTool;

import com.iceteck.silicompressorr.SiliCompressor;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Helper {
    private static final String TAG = Helper.class.getName();

    /**
     * Reassigned by every constructor call, so the static entry points always post to the handler
     * of the most recently built Helper. It stays null until the first Helper exists, so any entry
     * point called before that fails at handler.sendMessage.
     */
    private static MessageHandler handler = null;
    private Science mActivity = null;

    /**
     * The phone-call, gallery-save and startup permission requests all pass this same code, 101.
     */
    private final int REQUEST_CODE_CONTACT = 101;
    /**
     * Message codes: each static entry point stores one of these in msg.what, and handleMessage
     * switches on it to reach the matching private method, so every code must stay distinct. A
     * code with no case falls through to default and does nothing.
     */
    private final static int TAGToast = 0;
    private final static int TAGPermission = 1;
    private final static int TAGOrientation = 2;
    private final static int TAGWXSmallProgram = 3;
    private final static int TAGSaveImageToGallery = 4;
    private final static int TAGCallPhone = 5;
    private final static int TAGVideoLayout = 6;
    private final static int TAGCacheSize = 7;
    private final static int TAGVideoImage = 8;
    private final static int TAGUploadFile = 9;
    private final static int TAGPickPhoto = 10;
    private final static int TAGVideoRect = 11;
    private final static int TAGSysImgsAndVideos = 12;
    private final static int TAGNativeVideoImgAndDuration = 13;
    private final static int TAGCompressedVideo = 14;
    private final static int TAGIsNotchScreen = 15;

    /**
     * Computed once, when the Helper is built, from the external storage root. Both the
     * single-video lookup and the gallery scan delete the plain files in this folder before
     * writing new thumbnails, so each run removes what any earlier run left; subfolders are not
     * touched.
     */
    private final String videoThumbnailPath = Environment.getExternalStorageDirectory().getPath() + "/videoThumbnail/";

    /**
     * The MessageHandler is created here, so the handler runs on whichever thread builds the
     * Helper; that thread needs a Looper, or the no-argument Handler constructor throws.
     */
    Helper(Science activity) {
        this.mActivity = activity;
        handler = new MessageHandler(this);
    }

    /**
     * Holds the Helper only through a WeakReference, so queued messages don't keep it reachable;
     * every case dereferences that reference with get() before calling the instance method.
     */
    static class MessageHandler extends Handler {
        WeakReference<Helper> helperRef;

        MessageHandler(Helper helper) {
            helperRef = new WeakReference<Helper>(helper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TAGToast:
                    // msg.arg1 holds the caller's duration value, which _showToast only uses to
                    // pick short or long; how long the toast keeps reappearing is fixed here at
                    // 1000 ms.
                    helperRef.get()._showToast((String) msg.obj, msg.arg1, 1000);
                    break;
                case TAGPermission:
                    helperRef.get()._requestPermissions();
                    break;
                case TAGOrientation:
                    helperRef.get()._changeOrientation(msg.arg1);
                    break;
                case TAGWXSmallProgram:
                    helperRef.get()._wxSmallProgram((String) msg.obj);
                    break;
                case TAGSaveImageToGallery:
                    helperRef.get()._saveImageToGallery((String) msg.obj);
                    break;
                case TAGCallPhone:
                    helperRef.get()._callPhone((String) msg.obj);
                    break;
                case TAGVideoLayout:
                    helperRef.get()._setVideoLayout(msg.arg1);
                    break;
                case TAGCacheSize:
                    helperRef.get()._getCacheSize((String) msg.obj);
                    break;
                case TAGVideoImage:
                    helperRef.get()._getVideoThumbnail((String) msg.obj);
                    break;
                case TAGUploadFile:
                    // The array is {file, fileName, token} as built by uploadFile, whose middle
                    // slot is always null, so the upload is given no key.
                    String[] params = (String[]) msg.obj;
                    helperRef.get()._uploadFile(params[0], params[1], params[2]);
                    break;
                case TAGPickPhoto:
                    helperRef.get()._goPickPhotoActivity();
                    break;
                case TAGVideoRect:
                    helperRef.get()._getVideoRect((String) msg.obj);
                    break;
                case TAGSysImgsAndVideos:
                    helperRef.get()._getSysImgsAndVideos();
                    break;
                case TAGNativeVideoImgAndDuration:
                    helperRef.get()._getNativeVideoThumbnailAndDuration((String) msg.obj);
                    break;
                case TAGCompressedVideo:
                    helperRef.get()._compressedVideo((String) msg.obj);
                    break;
                case TAGIsNotchScreen:
                    helperRef.get()._isNotchScreen();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }


    /**
     * Native result callbacks: videoThumbnailAndDuration gets "duration*thumbnailPath",
     * compressedVideoPath gets the output path or "error", selectFiles gets the sorted scan
     * entries and notchScreen gets "1" or "0".
     */
    public static native void videoThumbnailAndDuration(String videoPath);

    public static native void compressedVideoPath(String videoPath);

    public static native void selectFiles(String[] filePaths);

    public static native void notchScreen(String bool);


    /**
     * VideoImage gets a jpg path or "", CacheSize gets megabytes as a decimal string, videoRect
     * gets "width*height" and uploadQiNiuFile gets the stored key or "0". Each is called only from
     * a Runnable passed to runOnGLThread.
     */
    public static native void VideoImage(String filePath);

    public static native void CacheSize(String size);

    public static native void videoRect(String rect);

    public static native void uploadQiNiuFile(String key);

    /**
     * Returns at once; the answer arrives later through notchScreen.
     */
    public static void isNotchScreen() {
        Message msg = new Message();
        msg.what = TAGIsNotchScreen;
        handler.sendMessage(msg);
    }

    /**
     * 压缩视频
     *
     * @param filePath
     */
    public static void compressedVideo(String filePath) {
        // Returns at once; the compressed file's path, or "error", arrives later through
        // compressedVideoPath.
        Message msg = new Message();
        msg.what = TAGCompressedVideo;
        msg.obj = filePath;
        handler.sendMessage(msg);
    }


    /**
     * 获取原生视频的缩略图和时长
     *
     * @param filePath
     */
    public static void getNativeVideoThumbnailAndDuration(String filePath) {
        // Returns at once; the result arrives later through videoThumbnailAndDuration.
        Message msg = new Message();
        msg.what = TAGNativeVideoImgAndDuration;
        msg.obj = filePath;
        handler.sendMessage(msg);
    }

    /**
     * 上传到七牛云（文件名不传递，为 null）
     *
     * @param file
     * @param token
     */
    public static void uploadFile(String file, String fileName, String token) {
        // Returns at once; the uploaded key, or "0" on failure, arrives later through
        // uploadQiNiuFile.
        String[] params = {file, null, token};
        Message msg = new Message();
        msg.what = TAGUploadFile;
        msg.obj = params;
        handler.sendMessage(msg);
    }

    /**
     * Runs on the handler's thread, not a worker, so the thumbnail decode, the JPEG write and the
     * metadata read all hold that thread until they finish.
     */
    private void _getNativeVideoThumbnailAndDuration(String videoPath) {
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MICRO_KIND);
        File dirFile = new File(videoThumbnailPath);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        } else {
            // Deletes every plain file in the folder, including thumbnails the gallery scan wrote,
            // so paths handed out earlier stop pointing at files.
            for (File file : dirFile.listFiles()) {
                if (file.isFile()) {
                    file.delete();
                }
            }
        }

        // Named only by the current millisecond, e.g. videoThumbnail/1234.jpg. The folder was just
        // emptied, so the delete below only runs if a file with that name reappeared in between.
        File file = new File(videoThumbnailPath + System.currentTimeMillis() + ".jpg");
        if (file.exists()) {
            file.delete();
        }
        // A video with no thumbnail reports an empty path, and one that can't be read a null
        // duration.
        FileOutputStream outputStream = null;
        if (bitmap != null) {
            try {
                outputStream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outputStream);
                outputStream.flush();
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The path is reported whenever a bitmap existed, even if writing it failed in the catch
        // above.
        final String thumbnail = bitmap == null ? "" : file.getAbsolutePath();

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String extracted = null;
        try {
            retriever.setDataSource(videoPath);
            // The duration comes back from the retriever as a string in milliseconds, e.g. "5000";
            // it stays null if setDataSource or extraction throws.
            extracted = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retriever.release();
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
        }
        final String duration = extracted;
        mActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                videoThumbnailAndDuration(duration + "*" + thumbnail);
            }
        });
    }

    private void _isNotchScreen() {
        // Asks NotchScreenTool using the activity's window, then reports "1" for a notch and "0"
        // otherwise.
        final boolean isNotchScreen = NotchScreenTool.getInstance().isNotchScreen(mActivity.getWindow());
        mActivity.runOnGLThread(new Runnable() {
            @Override public void run() {
                notchScreen(isNotchScreen ? "1" : "0");
            }
        });
    }

    /**
     * 视频压缩
     *
     * @param filePath
     */
    private void _compressedVideo(final String filePath) {

        // Compression runs on its own thread so the handler's thread is free while SiliCompressor
        // works; the result is still sent back through runOnGLThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The compressed file is written into the shared Pictures directory, and
                    // compressVideo returns its path.
                    final String path = SiliCompressor.with(mActivity).compressVideo(filePath, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath());
                    mActivity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            compressedVideoPath(path);
                        }
                    });
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    mActivity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only a URISyntaxException is turned into the "error" reply here.
                            compressedVideoPath("error");
                        }
                    });
                }
            }
        }).start();
    }


    /**
     * 选择相册图片和视频
     */
    private void _getSysImgsAndVideos() {
        // With storage not mounted, only a toast is shown and selectFiles is never called, so
        // native code gets no reply for this request.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(mActivity.getBaseContext(), "\u5f53\u524d\u5b58\u50a8\u5361\u4e0d\u53ef\u7528", Toast.LENGTH_SHORT).show();
        } else {
            //源文件路径集合
            // Each scan fills a list of its own, which the worker threads below hand on.
            final List<String> mFiles = new ArrayList<>();

            // Emptied before the scan starts, so the only thumbnails in the folder afterwards are
            // the ones this scan writes.
            File dirFile = new File(videoThumbnailPath);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            } else {
                for (File file : dirFile.listFiles()) {
                    if (file.isFile()) {
                        file.delete();
                    }
                }
            }

            // The image query runs off the handler's thread; once it has filled mFiles it hands
            // the list on to _getSysVideos. This thread never touches the list again, so only one
            // thread writes to it at a time.
            new Thread() {
                @Override
                public void run() {
                    Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    ContentResolver mContentResolver = mActivity.getContentResolver();

                    // Matches JPEG and PNG images only, ordered by DATE_MODIFIED ascending.
                    Cursor mCursor = mContentResolver.query(mImageUri, null,
                            MediaStore.Images.Media.MIME_TYPE + " = ? or "
                                    + MediaStore.Images.Media.MIME_TYPE + " = ? ",
                            new String[]{"image/jpeg", "image/png"}, MediaStore.Images.Media.DATE_MODIFIED);

                    int count = mCursor.getCount();
                    Log.e(TAG, "\u56fe\u7247\u4e2a\u6570:" + count);
                    // Walking from the last row back to row 0 adds the most recently modified
                    // images first.
                    for (int i = count - 1; i >= 0; i--) {
                        //图片实例
                        mCursor.moveToPosition(i);
                        //取出路径，将其它对象统一为路径对象
                        String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        //将其添加到集合中
                        mFiles.add(path);
                    }
                    // The image paths are now in mFiles, and the video pass that follows appends
                    // to the same list.
                    mCursor.close();

                    //获取视频文件和缩略图
                    _getSysVideos(mFiles);

                }

            }.start();
        }
    }

    /**
     * Starts a second worker that adds MP4 videos to the image paths, sorts everything, expands
     * each video into a thumbnail-and-duration entry and passes the whole array to selectFiles.
     */
    private void _getSysVideos(final List<String> mFiles) {
        new Thread() {
            @Override
            public void run() {
                Uri mVideoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                ContentResolver mContentResolver = mActivity.getContentResolver();

                // Only rows with MIME type video/mp4 are returned, again oldest first by
                // DATE_MODIFIED, so the reverse loop adds the newest first.
                Cursor mCursor = mContentResolver.query(mVideoUri,
                        null, MediaStore.Video.Media.MIME_TYPE + "=?",
                        new String[]{"video/mp4"}, MediaStore.Video.Media.DATE_MODIFIED);

                int count = mCursor.getCount();
                Log.e(TAG, "\u89c6\u9891\u4e2a\u6570:" + count);
                for (int i = count - 1; i >= 0; i--) {
                    //视频实例
                    mCursor.moveToPosition(i);
                    //取出路径，将其它对象统一为路径对象
                    String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Video.Media.DATA));
                    //将其添加到集合中
                    mFiles.add(path);
                }
                // Once the cursor is closed, the list holds images and videos together. The sort
                // that follows orders it by full path string, which replaces the newest-first
                // order the two loops built.
                mCursor.close();

                //以上代码已完成了对所有图片、视频的获取
                Collections.sort(mFiles);

                //取出所有视频
                for (int i = 0; i < mFiles.size(); i++) {
                    // Only paths whose last four characters are exactly ".mp4", in lower case, are
                    // expanded; every other entry stays a bare path.
                    String filePath = mFiles.get(i);
                    //判断后缀
                    if (filePath.substring(filePath.length() - 4).equals(".mp4")) {
                        String thumbnailAndTime = nativeVideoThumbnailAndDuration(filePath);
                        //替换源资源：时长*缩略图路径*视频路径，以*分隔
                        mFiles.set(i, thumbnailAndTime + "*" + filePath);
                    }
                }

                // 获取所有数据完毕后，将其传递给C++
                mActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        // Sent once, after every thumbnail has been written, so native code
                        // receives the whole scan in one array.
                        selectFiles(mFiles.toArray(new String[mFiles.size()]));
                    }
                });
            }

        }.start();
    }


    /**
     * Same steps as _getNativeVideoThumbnailAndDuration, but it returns "duration*thumbnailPath"
     * instead of calling back. It leaves the folder, which the scan empties before it starts, so
     * the thumbnails of the scan's earlier videos stay; a hash of the video's path in the name
     * keeps two made in the same millisecond apart.
     */
    private String nativeVideoThumbnailAndDuration(String videoPath) {
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MICRO_KIND);
        File dirFile = new File(videoThumbnailPath);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }

        // Unlike the single-video method, this does not empty the folder, because the scan calls
        // it once per video.
        File file = new File(videoThumbnailPath + System.currentTimeMillis() + "_" + videoPath.hashCode() + ".jpg");
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream outputStream = null;
        if (bitmap != null) {
            try {
                outputStream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outputStream);
                outputStream.flush();
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String thumbnail = bitmap == null ? "" : file.getAbsolutePath();

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String duration = null;
        try {
            retriever.setDataSource(videoPath);
            duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retriever.release();
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
        }

        // An unreadable video with no frame gives "null*", the same shape the single-video
        // callback uses.
        return duration + "*" + thumbnail;
    }

    /**
     * Runs on its own worker thread and reports the video's display size through videoRect.
     */
    private void _getVideoRect(final String videoPath) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                // Remote URLs need the overload that takes a header map. An empty map sends no
                // extra headers. A video that can't be read has no metadata.
                try {
                    // Any path beginning with "http" is treated as remote.
                    if (videoPath.startsWith("http")) {
                        Map<String, String> headers = new HashMap<String, String>();
                        retriever.setDataSource(videoPath, headers);
                    } else {
                        retriever.setDataSource(videoPath);
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                // Each field is null if setDataSource failed above or the container lacks that
                // key, and a null leads to the fallback size below.
                final String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                final String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                final String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Log.e(TAG, "width:" + width + "+" + "height:" + height + "rotation:" + rotation);

                mActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        if (width != null && height != null && rotation != null) {
                            // 旋转90或270度时交换宽高
                            if (rotation.equals("90") || rotation.equals("270")) {
                                // A 1920x1080 video with rotation 90 is reported as "1080*1920",
                                // so the reported size matches how the video is shown upright.
                                videoRect(height + "*" + width);
                            } else {
                                videoRect(width + "*" + height);
                            }
                        } else {
                            // If any of width, height or rotation is missing, a fixed "1280*720"
                            // is reported instead.
                            videoRect("1280*720");
                        }

                    }
                });
            }
        }).start();

    }

    /**
     * The upload runs inside the library, and the result comes back in complete(), which always
     * ends in exactly one uploadQiNiuFile call.
     */
    private void _uploadFile(String file, String fileName, String token) {
        Log.e(TAG, "_uploadFile: " + file + "--" + fileName);
        //创建上传Manager
        Configuration config = new Configuration.Builder()
                .connectTimeout(90)           // 链接超时90秒
                .responseTimeout(90)          // 服务器响应超时90秒
                .build();
        // Connect and response timeouts are each 90 seconds; a new UploadManager is built for
        // every upload.
        UploadManager uploadManager = new UploadManager(config);
        //开始上传 file：要上传的数据的文件路径 key：上传到七牛之后保存的文件名 token：上传凭证
        uploadManager.put(file, fileName, token, new UpCompletionHandler() {
            // Holds the key read from the response, so the Runnable below can read it after
            // complete() has set it.
            String uploadedKey = "";

            @Override
            public void complete(String key, ResponseInfo info, JSONObject res) {
                if (info.isOK()) {
                    try {
                        // The stored name is read from the "key" field of the JSON response; a
                        // reply that lacks it reports "0", the same as a failed upload.
                        uploadedKey = (String) res.get("key");
                    } catch (JSONException e) {
                        mActivity.runOnGLThread(new Runnable() {
                            @Override public void run() {
                                uploadQiNiuFile("0");
                            }
                        });

                        return;
                    }
                    Log.e(TAG, "success complete: " + res);
                    // 回调到C++层
                    mActivity.runOnGLThread(new Runnable() {
                        @Override public void run() {
                            uploadQiNiuFile(uploadedKey);
                        }
                    });
                } else {
                    Log.e(TAG, "failed complete: " + res);

                    mActivity.runOnGLThread(new Runnable() {
                        @Override public void run() {
                            uploadQiNiuFile("0");
                        }
                    });
                }
            }
        }, null);
    }

    /**
     * 获取缓存大小
     *
     * @param path
     */
    private void _getCacheSize(final String path) {

        // getFolderSize returns bytes, and here they are converted to megabytes rounded to two
        // decimals.
        float cacheSize = getFolderSize(new File(path));
        // 5,242,880 bytes gives 5.0 MB, times 100 is 500, which rounds to 500, and dividing by 100
        // gives 5.0. A value of 1,572,864 bytes gives 1.5.
        float size = Math.round(cacheSize / 1024 / 1024 * 100) / 100f;
        if (size == 0) {
            // A nonzero size that rounds to zero, e.g. 3,000 bytes (0.0029 MB, times 100 rounds to
            // 0), is reported as 0.01, so any data shows as nonzero; a truly empty folder stays 0.
            size = (cacheSize != 0.0F) ? 0.01f : 0f;
        }

        Log.e(TAG, "_getCacheSize: " + size);
        final float finalSize = size;
        mActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                CacheSize(Float.toString(finalSize));
            }
        });
    }

    // 获取文件夹大小
    private long getFolderSize(File file) {
        // Sums file lengths recursively through subfolders. A directory entry adds its own
        // recursive total, and a file adds its length.
        long size = 0L;
        try {
            // listFiles returns null for a missing path or a plain file, so the length access
            // throws, the catch takes it, and the size counted so far, 0 here, is returned.
            File[] fileList = file.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                // 如果下面还有文件
                if (fileList[i].isDirectory()) {
                    size = size + getFolderSize(fileList[i]);
                } else {
                    size = size + fileList[i].length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }


    /**
     * 获取视频缩略图
     *
     * @param videoPath
     */
    private void _getVideoThumbnail(String videoPath) {

        //文件路径，缩略图高宽 MINI_KIND: 512 x 384，MICRO_KIND: 96 x 96
        Bitmap bitmap = null;
        // Remote videos get a frame from MediaMetadataRetriever, which can't produce a thumbnail
        // from a URL through ThumbnailUtils; local files use ThumbnailUtils at MINI_KIND size.
        if (videoPath.startsWith("http")) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            Map<String, String> headers = new HashMap<String, String>();
            try {
                retriever.setDataSource(videoPath, headers);
                // Takes the sync frame closest to time 0.
                bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                retriever.release();
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
            }

            int width = bitmap == null ? 0 : bitmap.getWidth();
            int height = bitmap == null ? 0 : bitmap.getHeight();
            int maxEdge = Math.max(width, height);
            // Scales so the longer edge becomes 512: a 1920x1080 frame gives scale 0.2667, so w =
            // 512 and h = 288. Frames already 512 or smaller, or a missing frame (0x0), are left
            // unscaled.
            if (maxEdge > 512) {
                float scale = (float) 512 / maxEdge;   //将图片最大边长缩小到512
                int w = Math.round(scale * width);
                int h = Math.round(scale * height);
                bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
            }
        } else {
            bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
        }


        // Written straight into the external storage root rather than the thumbnail folder, so
        // nothing here deletes it.
        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + System.currentTimeMillis() + ".jpg");
        if (file.exists()) {
            file.delete();
        }

        // A video with no frame to show reports an empty path.
        FileOutputStream outputStream = null;
        if (bitmap != null) {
            try {
                outputStream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outputStream);
                outputStream.flush();
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A missing bitmap, whether remote or local, is reported as "".
        final String path = bitmap == null ? "" : file.getAbsolutePath();

        // 获取所有数据完毕后，将其传递给C++
        mActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                VideoImage(path);
            }
        });
    }


    /**
     * 打开PickPhoto界面
     */
    private void _goPickPhotoActivity() {
        // Opens the PickPhoto activity from mActivity; nothing is reported back to native code
        // from here.
        Intent intent = new Intent(mActivity, PickPhoto.class);
        mActivity.startActivity(intent);
    }

    /**
     * Like the other static entry points below, it only posts a message, so the work happens later
     * on the handler's thread.
     */
    public static void goPickPhotoActivity() {
        Message msg = new Message();
        msg.what = TAGPickPhoto;
        handler.sendMessage(msg);
    }

    /**
     * The result arrives through videoRect as "width*height", with 1280*720 used when the size
     * can't be read.
     */
    public static void getVideoRect(String url) {
        Message msg = new Message();
        msg.what = TAGVideoRect;
        msg.obj = url;
        handler.sendMessage(msg);
    }

    /**
     * The thumbnail path, or "", arrives through VideoImage.
     */
    public static void getVideoThumbnail(String videoPath) {
        Message msg = new Message();
        msg.what = TAGVideoImage;
        msg.obj = videoPath;
        handler.sendMessage(msg);

    }

    /**
     * 获取缓存大小
     */
    public static void getCacheSize(String path) {
        // Size arrives through CacheSize in megabytes.
        Message msg = new Message();
        msg.what = TAGCacheSize;
        msg.obj = path;
        handler.sendMessage(msg);
    }

    /**
     * Expects 2 to raise the GL surface to the top and 1 to lower it; see _setVideoLayout.
     */
    public static void setVideoLayout(int isON) {
        Message msg = new Message();
        msg.what = TAGVideoLayout;
        msg.arg1 = isON;
        handler.sendMessage(msg);
    }


    public static void callPhone(String phoneNum) {
        Message msg = new Message();
        msg.what = TAGCallPhone;
        msg.obj = phoneNum;
        handler.sendMessage(msg);
    }

    /**
     * 获取系统相册图片
     */
    public static void getSysImgsAndVideos() {
        // The entries arrive later, all together, through selectFiles.
        Message msg = new Message();
        msg.what = TAGSysImgsAndVideos;
        handler.sendMessage(msg);
    }


    /**
     * A duration of 1 picks Toast.LENGTH_SHORT, and any other value picks LENGTH_LONG.
     */
    public static void showToast(String content, int duration) {
        Message msg = new Message();
        msg.what = TAGToast;
        msg.obj = content;
        msg.arg1 = duration;
        handler.sendMessage(msg);
    }

    /**
     * Joined as "path*token"; _wxSmallProgram splits at the first "*", so the path itself must not
     * contain one.
     */
    public static void wxSmallProgram(String path, String token) {
        Message msg = new Message();
        msg.what = TAGWXSmallProgram;
        msg.obj = path + "*" + token;
        handler.sendMessage(msg);
    }

    /**
     * Returns a fixed string and does not read anything from the installed package.
     */
    public static String getVersion() {
        return "1.5.2";
    }

    /**
     * Builds a string of digits from the device's Build fields, one digit per field.
     */
    public static String getDeviceStoken() {
        String token = "";
        try {
            String board = Build.BOARD;//主板
            String brand = Build.BRAND;//品牌
            String cpuAbi = Build.CPU_ABI;//cpu类型
            String device = Build.DEVICE;//设备名
            String display = Build.DISPLAY;//显示的版本号
            String host = Build.HOST;//编译主机
            String id = Build.ID;//版本ID
            String manufacturer = Build.MANUFACTURER;//制造商
            String model = Build.MODEL;//手机型号
            String product = Build.PRODUCT;//产品名
            String tags = Build.TAGS;//标签
            String type = Build.TYPE;//编译类型
            String user = Build.USER;//编译用户

            // 每项只取长度的个位数
            token = "" + board.length() % 10 + brand.length() % 10 + cpuAbi.length() % 10
                    + device.length() % 10 + display.length() % 10 + host.length() % 10 + id.length() % 10
                    + manufacturer.length() % 10 + model.length() % 10 + product.length() % 10
                    + tags.length() % 10 + type.length() % 10 + user.length() % 10;
        } catch (Exception e) {
        }
        // Each of the 13 fields contributes its length modulo 10, so a 12-character BOARD adds "2"
        // and a 7-character MODEL adds "7", giving 13 digits. The string is built in one
        // expression, so if any field is null the whole result is "".
        return token;
    }

    public static String getMobileType() {
        return Build.MODEL;
    }

    /**
     * Both Timers run their tasks on their own background threads rather than on the handler's
     * thread.
     */
    private void _showToast(final String str, int type, final int durationTime) {
        // type comes from msg.arg1: 1 gives the short length and any other value the long one.
        final Toast toast = Toast.makeText(mActivity, str, type == 1 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
        // 设置toast显示位置
        toast.setGravity(Gravity.CENTER, 0, 0);
        // The toast is shown at once and again every 3000 ms, until timer_two fires after
        // durationTime ms and stops the toast and both timers.
        final Timer timer_one = new Timer();
        timer_one.schedule(new TimerTask() {

            @Override
            public void run() {
                toast.show();
            }

        }, 0, 3000);
        // With durationTime at 1000 and a period of 3000, the repeat task only runs its first
        // show() before this one cancels everything.
        final Timer timer_two = new Timer();
        timer_two.schedule(new TimerTask() {

            @Override
            public void run() {
                toast.cancel();
                timer_one.cancel();
                timer_two.cancel();
            }

        }, durationTime);

    }

    /**
     * Value 1 selects landscape with the fullscreen flag and the virtual button disabled, value 2
     * selects portrait with the flag cleared and the button enabled, and any other value changes
     * nothing. Both branches then call hideVirtualButton.
     */
    @SuppressLint({"SourceLockedOrientationActivity"})
    private void _changeOrientation(int orient) {
        if (orient == 1) {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            mActivity.setEnableVirtualButton(false);
            mActivity.hideVirtualButton();
        }
        if (orient == 2) {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            mActivity.setEnableVirtualButton(true);
            mActivity.hideVirtualButton();
        }
    }

    /**
     * The int goes through msg.arg1 unchanged.
     */
    public static void changeOrientation(int orient) {
        Message msg = new Message();
        msg.what = TAGOrientation;
        msg.arg1 = orient;
        handler.sendMessage(msg);
    }

    /**
     * 保存图片到相册
     */
    public static void saveImageToGallery(String path) {
        // Saving needs WRITE_EXTERNAL_STORAGE on API 24 and above; see _saveImageToGallery.
        Message msg = new Message();
        msg.what = TAGSaveImageToGallery;
        msg.obj = path;
        handler.sendMessage(msg);
    }

    /**
     * Asks only for storage and camera permissions that are still missing.
     */
    public static void requestPermissions() {
        Message msg = new Message();
        msg.what = TAGPermission;
        handler.sendMessage(msg);
    }

    /**
     * Places the call with ACTION_CALL, which dials at once without showing a dialer screen.
     */
    private void _callPhone(String phoneNum) {
        /**
         * API 24 及以上先检查权限，未授予则请求
         */
        if (Build.VERSION.SDK_INT >= 24) {
            String[] mPermissionList = new String[]{Manifest.permission.CALL_PHONE};
            if (!(mActivity.checkSelfPermission(mPermissionList[0]) == PackageManager.PERMISSION_GRANTED)) {
                // The number is not stored, so when the permission is missing this call only asks
                // for it and no call is placed.
                mActivity.requestPermissions(mPermissionList, REQUEST_CODE_CONTACT);
            } else {
                Intent call = new Intent(Intent.ACTION_CALL);
                call.setData(Uri.parse("tel:" + phoneNum));
                mActivity.startActivity(call);
            }
        } else {
            // Below API 24 the call is started without a runtime permission check.
            Intent call = new Intent(Intent.ACTION_CALL);
            call.setData(Uri.parse("tel:" + phoneNum));
            mActivity.startActivity(call);
        }
    }

    /**
     * Saves only when permission is already held; otherwise it asks for permission and the image
     * is not saved by this call.
     */
    private void _saveImageToGallery(String path) {
        /**
         * API 24 及以上先检查权限，未授予则请求
         */
        if (Build.VERSION.SDK_INT >= 24) {
            String[] mPermissionList = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (!(mActivity.checkSelfPermission(mPermissionList[0]) == PackageManager.PERMISSION_GRANTED)) {
                mActivity.requestPermissions(mPermissionList, REQUEST_CODE_CONTACT);
            } else {
                saveImage(path);
            }
        } else {
            saveImage(path);
        }
    }


    /**
     * The WeChat API instance is created fresh on each call with a fixed app id.
     */
    private void _wxSmallProgram(String str) {
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        IWXAPI api = WXAPIFactory.createWXAPI(mActivity, "WX_APP_ID_PLACEHOLDER");

        // Splits at the first "*": "pages/home?id=3*abc" gives the path "pages/home?id=3" and the
        // token "abc", which is used as the mini program's user name.
        int index = str.indexOf("*");
        String path = str.substring(0, index);
        String token = str.substring(index + 1);
        Log.e(TAG, "path:" + path);
        Log.e(TAG, "programId:" + token);


        // An empty token sends nothing, so a call made as wxSmallProgram(path, "") has no effect.
        if (!token.isEmpty()) {
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            // 填小程序原始id
            req.userName = token;
            // 拉起小程序页面的可带参路径
            req.path = path;
            // 可选打开 开发版，体验版和正式版
            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
            api.sendReq(req);
        }
    }

    /**
     * Requests nothing below API 24.
     */
    private void _requestPermissions() {
        if (Build.VERSION.SDK_INT >= 24) {
            String[] mPermissionList = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA};

            for (String permission : mPermissionList) {
                // As soon as one permission is missing, the whole list of three is requested once
                // and the loop stops.
                if (!(mActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)) {
                    mActivity.requestPermissions(mPermissionList, REQUEST_CODE_CONTACT);
                    return;
                }
            }
        }
    }

    /**
     * isON arrives from msg.arg1 unchanged.
     */
    private void _setVideoLayout(int isON) {
        Log.e(TAG, "_setVideoLayout:" + isON);
        //开
        if (isON == 2) {
            //获取GL最顶层
            mActivity.getGLSurfaceView().setZOrderOnTop(true);
            // On top, the GL surface is drawn above other surfaces, and bringChildToFront then
            // puts it last among mFrameLayout's children.
            mActivity.getGLSurfaceView().setZOrderMediaOverlay(true);
            //把GL渲染到顶层
            mActivity.mFrameLayout.bringChildToFront(mActivity.getGLSurfaceView());
        }

        //关
        if (isON == 1) {
            // Clears both z-order flags, but the view's position among mFrameLayout's children
            // stays where the "on" branch left it.
            mActivity.getGLSurfaceView().setZOrderOnTop(false);
            mActivity.getGLSurfaceView().setZOrderMediaOverlay(false);
        }

        // On API 26 and above the GL view is set INVISIBLE and then VISIBLE on every call,
        // whatever isON is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mActivity.getGLSurfaceView().setVisibility(View.INVISIBLE);
            mActivity.getGLSurfaceView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Decodes the image at path, writes it as a JPEG at quality 90 into DCIM/Camera, then inserts
     * it into the media store and broadcasts a scan of the new file.
     */
    private void saveImage(String path) {
        //图片允许保存路径
        String savePath = Environment.getExternalStorageDirectory() + File.separator
                + Environment.DIRECTORY_DCIM + File.separator + "Camera" + File.separator;
        File file = null;
        Bitmap bitmap = null;
        FileOutputStream fos = null;
        try {
            // Named by the current millisecond, so two saves in the same millisecond share a file
            // name.
            file = new File(savePath, System.currentTimeMillis() + ".jpg");
            String filePath = file.toString();//拿到图片路径
            // A source that can't be decoded gives null, so the compress call throws and the catch
            // returns before anything is inserted.
            bitmap = BitmapFactory.decodeFile(path);
            fos = new FileOutputStream(filePath);
            if (fos != null) {
                //将bitmap压缩成图片进行储存
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            }
        } catch (Exception e) {
            // Nothing was saved, so nothing is inserted or announced.
            e.printStackTrace();
            return;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        //把文件插入到系统图库
        MediaStore.Images.Media.insertImage(mActivity.getContentResolver(), bitmap, file.toString(), null);
        //发送广播，通知刷新图库的显示
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // The broadcast points at the file just written, so the gallery scans that exact path.
        intent.setData(Uri.fromFile(file));
        mActivity.sendBroadcast(intent);

    }


}
