/*
 * Stand-in for the game's native library, used by runs and tests only: Robolectric shadows take
 * every native callback of Helper and Cocos2dxCameraHelper and keep what they received, by name.
 */
package org.cocos2dx.lib;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalrazo.science.Helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class NativeLibrary {
    /** What each callback received, in order; an array argument is kept as a List. */
    public static final Map<String, List<Object>> received = new ConcurrentHashMap<>();

    static void receive(String callback, Object value) {
        received.computeIfAbsent(callback, k -> new ArrayList<>()).add(value);
    }

    public static List<Object> get(String callback) {
        return received.getOrDefault(callback, new ArrayList<>());
    }

    /** Runs the main looper until the callback has received something, for up to ten seconds. */
    public static List<Object> await(String callback) throws InterruptedException {
        for (int i = 0; i < 1000 && get(callback).isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return get(callback);
    }

    @Implements(value = Helper.class, isInAndroidSdk = false)
    public static class HelperNative {
        @Implementation protected static void videoThumbnailAndDuration(String s) { receive("videoThumbnailAndDuration", s); }
        @Implementation protected static void compressedVideoPath(String s) { receive("compressedVideoPath", s); }
        @Implementation protected static void selectFiles(String[] s) { receive("selectFiles", Arrays.asList(s)); }
        @Implementation protected static void notchScreen(String s) { receive("notchScreen", s); }
        @Implementation protected static void VideoImage(String s) { receive("VideoImage", s); }
        @Implementation protected static void CacheSize(String s) { receive("CacheSize", s); }
        @Implementation protected static void videoRect(String s) { receive("videoRect", s); }
        @Implementation protected static void uploadQiNiuFile(String s) { receive("uploadQiNiuFile", s); }
    }

    @Implements(value = Cocos2dxCameraHelper.class, isInAndroidSdk = false)
    public static class CameraNative {
        @Implementation
        protected static void nativeExecuteCameraCallback(int cameraTag, int event) {
            receive("nativeExecuteCameraCallback", cameraTag + ":" + event);
        }
    }
}
