/*
 * Opens cameras through Cocos2dxCameraHelper's static calls on a Science that is built after two
 * camera infos are registered. Results are read from the Cocos2dxCameraView the helper puts at
 * index 0 of the frame layout, and from callbacks recorded as "tag:code". Each test that needs a
 * view calls openCamera first, since it sets tag and plays the surface creation. The codes seen
 * here are 0 after opening, 1 after the surface of a removed view is destroyed, and 1000 when the
 * back key leaves full screen.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;

import com.dalrazo.science.Science;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/** Camera jobs from a started Science; Robolectric's camera shadow plays a front (0) and a back (1) camera. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private Science science;
    /**
     * The tag returned by the last createCamera in openCamera.
     */
    private int tag;

    @Before
    public void start() {
        NativeLibrary.received.clear();
        // The index is the camera id: 0 is front and 1 is back.
        int[] facings = {Camera.CameraInfo.CAMERA_FACING_FRONT, Camera.CameraInfo.CAMERA_FACING_BACK};
        for (int id = 0; id < facings.length; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facings[id];
            ShadowCamera.addCameraInfo(id, info);
        }
        science = Robolectric.buildActivity(Science.class).setup().get();
        // Granted after the activity is built; the no-permission test takes it away again before
        // creating a camera.
        shadowOf(science.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates a camera view and plays the device creating its surface; the camera reports 640x480. */
    private Cocos2dxCameraView openCamera() {
        tag = Cocos2dxCameraHelper.createCamera();
        idle();
        Cocos2dxCameraView view = (Cocos2dxCameraView) science.mFrameLayout.getChildAt(0);
        // Calls each callback the view registered on its fake holder by hand, since nothing else
        // creates the surface here.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
        return view;
    }

    private static void assertPlaced(View view, int left, int top, int width, int height) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        Cocos2dxCameraView camera = (Cocos2dxCameraView) view;
        // One list, so a failure shows all four values at once.
        assertEquals(Arrays.asList(left, top, width, height),
                Arrays.asList(params.leftMargin, params.topMargin, camera.mVisibleWidth, camera.mVisibleHeight));
    }

    @Test
    public void createOpensFrontCameraAndRemoveClosesIt() throws Exception {
        Cocos2dxCameraView view = openCamera();
        assertEquals(Arrays.asList(tag + ":0"), NativeLibrary.await("nativeExecuteCameraCallback"));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        NativeLibrary.received.clear();
        // Tags count up by one for each camera created.
        assertEquals(tag + 1, Cocos2dxCameraHelper.createCamera());
        Cocos2dxCameraHelper.removeCamera(tag);
        idle();
        assertEquals(-1, science.mFrameLayout.indexOfChild(view));
        // The second camera's view now sits at index 0 in place of the removed one.
        assertTrue(science.mFrameLayout.getChildAt(0) instanceof Cocos2dxCameraView);
        // Destroying the removed view's surface is what produces code 1.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(view.getHolder());
        }
        assertEquals(Arrays.asList(tag + ":1"), NativeLibrary.await("nativeExecuteCameraCallback"));
    }

    @Test
    public void rectAndKeptRatioPlaceTheView() {
        Cocos2dxCameraView view = openCamera();
        Cocos2dxCameraHelper.setCameraRect(tag, 10, 20, 800, 800);
        idle();
        assertPlaced(view, 10, 20, 800, 800);
        Cocos2dxCameraHelper.setCameraKeepRatioEnabled(tag, true);
        idle();
        // Keeping 640x480 in an 800x800 box gives 800x600, and centring adds (800 - 600) / 2 = 100
        // to the top, so 20 becomes 120.
        assertPlaced(view, 10, 120, 800, 600);
    }

    @Test
    public void fullScreenIsLeftByTheBackKey() throws Exception {
        Cocos2dxCameraView view = openCamera();
        Cocos2dxCameraHelper.setCameraRect(tag, 10, 20, 300, 200);
        // Full screen is turned on over the 300x200 rect set just before, and that rect must come
        // back on exit.
        Cocos2dxCameraHelper.setFullScreenEnabled(tag, true, 1080, 1920);
        idle();
        assertTrue(view.mFullScreenEnabled);
        assertPlaced(view, 0, 0, 1080, 1920);

        NativeLibrary.received.clear();
        // The back key goes through the activity's onKeyDown, as on a device.
        science.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Arrays.asList(tag + ":1000"), NativeLibrary.await("nativeExecuteCameraCallback"));
        assertFalse(view.mFullScreenEnabled);
        assertPlaced(view, 10, 20, 300, 200);
    }

    @Test
    public void visibilityFollowsTheCall() {
        Cocos2dxCameraView view = openCamera();
        Cocos2dxCameraHelper.setCameraVisible(tag, false);
        idle();
        assertEquals(View.INVISIBLE, view.getVisibility());
        Cocos2dxCameraHelper.setCameraVisible(tag, true);
        idle();
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void withoutPermissionOnlyTheToastShows() {
        // With CAMERA denied, creating still adds a view but must only show the toast.
        shadowOf(science.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        Cocos2dxCameraHelper.createCamera();
        idle();
        Cocos2dxCameraView view = (Cocos2dxCameraView) science.mFrameLayout.getChildAt(0);
        assertEquals("摄像机无法使用，请打开摄像机权限", ShadowToast.getTextOfLatestToast());
        // No holder callbacks means no surface event can open the camera.
        assertTrue(shadowOf(view).getFakeSurfaceHolder().getCallbacks().isEmpty());
    }
}
