/*
 * Calls Helper's static jobs the way native code does, against a Science built fresh before each
 * test. It checks what lands on the activity, its window, Robolectric's shadows and the callbacks
 * recorded by NativeLibrary. Screen jobs are followed by idle() so that work queued on the main
 * looper runs before anything is read. The toast test also polls against a deadline, because its
 * work does not finish within one idle().
 */
package com.dalrazo.science;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.cocos2dx.lib.NativeLibrary;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** Screen and device jobs of Helper, called as native code calls them, from a started Science. */
@RunWith(RobolectricTestRunner.class)
public class HelperTest {
    private Science science;

    @Before
    public void start() {
        // Cleared before the activity is built, so that callbacks left by an earlier test cannot
        // satisfy this test's awaits.
        NativeLibrary.received.clear();
        // setup() runs Science.onCreate, which creates the Helper that every static call below
        // works through.
        science = Robolectric.buildActivity(Science.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Makes the folder and its parents, then a file named after its size. setLength gives it
     * exactly that many bytes without writing them, so 2000000.bin holds 2,000,000 bytes.
     */
    private static void file(File dir, int bytes) throws Exception {
        dir.mkdirs();
        try (RandomAccessFile file = new RandomAccessFile(new File(dir, bytes + ".bin"), "rw")) {
            file.setLength(bytes);
        }
    }

    @Test
    public void cacheSizeInMegabytesWithTwoDecimals() throws Exception {
        // big holds 3,000,000 bytes across itself and a nested folder. 3,000,000 / 1,048,576 is
        // 2.861, so "2.86" needs nested files counted and a megabyte of 1,048,576 bytes.
        File big = new File(science.getCacheDir(), "big");
        file(big, 2000000);
        file(new File(big, "inner"), 1000000);
        File small = new File(science.getCacheDir(), "small");
        // A non-empty folder of 4000 bytes must still answer "0.01", while the empty one answers
        // "0.0".
        file(small, 4000);
        File empty = new File(science.getCacheDir(), "empty");
        empty.mkdirs();
        Helper.getCacheSize(big.getPath());
        Helper.getCacheSize(small.getPath());
        Helper.getCacheSize(empty.getPath());
        // The answers are expected in the order of the three calls.
        assertEquals(Arrays.asList("2.86", "0.01", "0.0"), NativeLibrary.await("CacheSize"));
    }

    @Test
    public void deviceAnswers() {
        ShadowBuild.setModel("Model-123456");
        assertEquals("1.5.2", Helper.getVersion());
        String token = Helper.getDeviceStoken();
        // Thirteen digits are required, with '2' as the ninth.
        assertTrue(token, token.matches("\\d{13}"));
        assertEquals('2', token.charAt(8));
        assertEquals("Model-123456", Helper.getMobileType());
    }

    @Test
    public void toastShowsThenIsCancelled() throws Exception {
        Helper.showToast("hello", 1);
        idle();
        // One deadline of five seconds covers both waits below.
        long until = System.currentTimeMillis() + 5000;
        // The toast is not necessarily there after one idle(), so the loop sleeps until it appears
        // or the deadline passes.
        while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < until) {
            Thread.sleep(10);
        }
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        // A length argument of 1 must come out as Toast.LENGTH_SHORT.
        assertEquals(Toast.LENGTH_SHORT, toast.getDuration());
        // The test never cancels the toast itself, so only Helper can set the cancelled state this
        // loop waits for.
        while (!shadowOf(toast).isCancelled() && System.currentTimeMillis() < until) {
            Thread.sleep(10);
        }
        assertTrue(shadowOf(toast).isCancelled());
    }

    @Test
    public void requestPermissionsAsksForAllThreeOnlyWhileOneIsMissing() {
        // With only CAMERA granted, all three permissions are still expected in one request,
        // CAMERA included.
        shadowOf(science.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Helper.requestPermissions();
        idle();
        PermissionsRequest request = shadowOf(science).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, request.requestedPermissions);
        assertEquals(101, request.requestCode);

        shadowOf(science.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // The second call is checked on a newly built Science, so the request recorded on the
        // first one cannot count.
        Science granted = Robolectric.buildActivity(Science.class).setup().get();
        Helper.requestPermissions();
        idle();
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    @Test
    public void changeOrientation() {
        // The navigation-hiding bit of the decor view's system UI flags.
        int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // 1 asks for landscape with the window full screen and navigation hidden; 2 asks for
        // portrait with both cleared.
        Helper.changeOrientation(1);
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, science.getRequestedOrientation());
        assertTrue((science.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(hidden, science.getWindow().getDecorView().getSystemUiVisibility() & hidden);

        Helper.changeOrientation(2);
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, science.getRequestedOrientation());
        assertEquals(0, science.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(0, science.getWindow().getDecorView().getSystemUiVisibility() & hidden);
    }

    @Test
    public void videoLayoutTwoPutsTheGameOnTop() {
        // A plain View added after the GL surface takes the video's place as the top child.
        View video = new View(science);
        science.mFrameLayout.addView(video);
        // Layout 1 must leave the video on top; layout 2 must move the GL surface above it and
        // keep it visible.
        Helper.setVideoLayout(1);
        idle();
        assertEquals(video, science.mFrameLayout.getChildAt(science.mFrameLayout.getChildCount() - 1));
        Helper.setVideoLayout(2);
        idle();
        assertEquals(science.getGLSurfaceView(), science.mFrameLayout.getChildAt(science.mFrameLayout.getChildCount() - 1));
        assertEquals(View.VISIBLE, science.getGLSurfaceView().getVisibility());
    }

    @Test
    public void callPhoneAsksForThePermissionThenDials() {
        // Without CALL_PHONE the first call must only ask for it, with request code 101.
        Helper.callPhone("10086");
        idle();
        PermissionsRequest request = shadowOf(science).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, request.requestedPermissions);
        assertEquals(101, request.requestCode);
        // Robolectric records the permission request as a started activity, and the null after it
        // shows that no call was started.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(science).getNextStartedActivity().getAction());
        assertNull(shadowOf(science).getNextStartedActivity());

        shadowOf(science.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        Helper.callPhone("10086");
        idle();
        // Once the permission is granted, the same call starts ACTION_CALL on a tel: Uri built
        // from the number.
        Intent call = shadowOf(science).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:10086", call.getDataString());
    }

    @Test
    public void notchScreenFollowsTheDisplayCutout() throws Exception {
        // With no cutout the answer "0" is awaited without idle().
        Helper.isNotchScreen();
        assertEquals(Arrays.asList("0"), NativeLibrary.await("notchScreen"));
        shadowOf(science.getWindowManager().getDefaultDisplay()).setDisplayCutout(
                new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(400, 0, 680, 80), null, null));
        Helper.isNotchScreen();
        idle();
        // get reads the record without clearing it, so it holds both answers in order.
        assertEquals(Arrays.asList("0", "1"), NativeLibrary.get("notchScreen"));
    }

    /** The launch reaches the WeChat stand-in with the path and the id split at the first '*'. */
    @Test
    public void wxSmallProgramLaunchesTheMiniProgramInWeChatOnlyWithAnId() throws Exception {
        WeChatApp.install(science);
        // An empty id must launch nothing.
        Helper.wxSmallProgram("pages/index?a=1", "");
        idle();
        assertEquals(0, WeChatApp.launches.size());
        Helper.wxSmallProgram("pages/index?a=1", "gh_0123*x");
        idle();
        // One launch is recorded, in the order Uri, app id, id, path, "0", "". The id and the path
        // arrive unchanged.
        assertEquals(Arrays.asList(Arrays.asList("content://com.tencent.mm.sdk.comm.provider/launchWXMiniprogram",
                "WX_APP_ID_PLACEHOLDER", "gh_0123*x", "pages/index?a=1", "0", "")), WeChatApp.launches);
    }
}
