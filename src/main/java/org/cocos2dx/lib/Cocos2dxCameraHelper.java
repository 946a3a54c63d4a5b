/*
 * Lets native code create and control camera preview views by integer tag: each static entry point
 * packs its arguments into a Message and posts it to the shared CameraHandler, which calls the
 * matching private method of the helper on the handler's thread. The helper keeps its views in a
 * SparseArray keyed by tag and adds them to its FrameLayout. Camera open and close events, and
 * back-key events, travel the other way: they are wrapped in CameraEventRunnable and run on the GL
 * thread through nativeExecuteCameraCallback. The constructor must run before any static method,
 * because it is what assigns mHandler.
 */
package org.cocos2dx.lib;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

public class Cocos2dxCameraHelper{
    /**
     * These are the msg.what codes that CameraHandler understands. KeyEventBack (1000) serves both
     * as a message code and as the event passed to native code, and it lies outside the view's
     * open (0) and close (1) event codes.
     */
    private static final int TAGCreateCamera = 0;
    private static final int TAGRemoveCamera = 1;
    private static final int TAGSetRect = 2;
    private static final int TAGFullScreen = 3;
    private static final int TAGKeepRatio = 4;
    private static final int TAGSetVisible = 5;
    static final int KeyEventBack = 1000;
    /**
     * Static so the static entry points can reach it; each new helper replaces it, so only the
     * most recently constructed helper receives messages.
     */
    static CameraHandler mHandler = null;
    private FrameLayout mLayout = null;
    private Cocos2dxActivity mActivity = null;
    /**
     * Next tag to hand out, shared by all helpers; it starts at 0 and rises by one on each
     * createCamera call.
     */
    private static int cameraTag = 0;
    private SparseArray<Cocos2dxCameraView> sCameraViews = null;
    /**
     * Receives open and close events from every view this helper creates and re-posts each one to
     * the GL thread, so the native callback runs there and not on the thread that raised the
     * event.
     */
    Cocos2dxCameraView.OnCameraEventListener cameraEventListener = new Cocos2dxCameraView.OnCameraEventListener() {

        @Override
        public void onCameraEvent(int cameraTag, int event) {
            mActivity.runOnGLThread(new CameraEventRunnable(cameraTag, event));
        }

    };

    Cocos2dxCameraHelper(Cocos2dxActivity _activity,FrameLayout _layout)
    {
        mActivity = _activity;
        mLayout = _layout;
        // A Handler built without a Looper argument binds to the calling thread's Looper, so all
        // the view work below runs on the thread that constructed this helper.
        mHandler = new CameraHandler(this);
        sCameraViews = new SparseArray<Cocos2dxCameraView>();
    }

    public static native void nativeExecuteCameraCallback(int cameraTag, int event);

    private void _createCamera(int eventCameraTag){
        Cocos2dxCameraView mCamera = new Cocos2dxCameraView(mActivity,eventCameraTag);
        sCameraViews.put(eventCameraTag, mCamera);
        FrameLayout.LayoutParams cam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Index 0 places the view beneath the layout's existing children; these wrap-content
        // params are replaced once fixSize sets real margins.
        mLayout.addView(mCamera, 0, cam);
        mCamera.setZOrderOnTop(false);
        // This listener is what receives the view's open and close events and forwards them to
        // native code.
        mCamera.setOnCompletionListener(cameraEventListener);
    }

    private void _removeCamera(int eventCameraTag) {
        Cocos2dxCameraView mCamera = sCameraViews.get(eventCameraTag);
        // Unknown tags are ignored, so a second remove of the same tag has no effect.
        if (mCamera != null) {
            sCameraViews.remove(eventCameraTag);
            mLayout.removeView(mCamera);
        }
    }

    private void _setCameraKeepRatio(int eventCameraTag, boolean keepRatio) {
        Cocos2dxCameraView mCamera = sCameraViews.get(eventCameraTag);
        if (mCamera != null) {
            mCamera.setKeepRatio(keepRatio);
        }
    }

    private void _setCameraRect(int eventCameraTag, int mLeft, int mTop, int mWidth, int mHeight) {
        Cocos2dxCameraView mCamera = sCameraViews.get(eventCameraTag);
        if (mCamera != null) {
            mCamera.setVideoRect(mLeft, mTop, mWidth, mHeight);
        }
    }

    /**
     * Returns the tag before the create message is handled. For example, the first call posts a
     * create for tag 0, returns 0 and leaves cameraTag at 1. Callers may use the tag at once,
     * because later messages for it queue behind the create message on the same handler.
     */
    public static int createCamera() {
        Message msg = new Message();
        msg.what = TAGCreateCamera;
        msg.arg1 = cameraTag;
        mHandler.sendMessage(msg);
        return cameraTag++;
    }

    /**
     * For each tracked view, leaves full screen and then tells native code with KeyEventBack.
     * Passing 0,0 keeps the view's stored full-screen size, because the view only updates that
     * size for nonzero values.
     */
    private void onBackKeyEvent() {
        int size = sCameraViews.size();
        for(int i = 0;i < size;i++)
        {
            int _cameraTag = sCameraViews.keyAt(i);
            Cocos2dxCameraView _camera = sCameraViews.get(_cameraTag);
            if ( _camera != null )
            {
                _camera.setFullScreenEnabled(false, 0, 0);
                mActivity.runOnGLThread(new CameraEventRunnable(_cameraTag, KeyEventBack));
            }
        }
    }

    public static void removeCamera(int eventCameraTag) {
        Message msg = new Message();
        msg.what = TAGRemoveCamera;
        msg.arg1 = eventCameraTag;
        mHandler.sendMessage(msg);
    }

    public static void setCameraKeepRatioEnabled(int eventCameraTag, boolean keepRatio) {
        Message msg = new Message();
        msg.what = TAGKeepRatio;
        msg.arg1 = eventCameraTag;
        // Booleans travel in arg2 as 1 or 0, and the handler decodes them by comparing with 1.
        if (keepRatio) {
            msg.arg2 = 1;
        } else {
            msg.arg2 = 0;
        }
        mHandler.sendMessage(msg);
    }

    public static void setCameraRect(int eventCameraTag, int mLeft, int mTop, int mWidth, int mHeight) {
        Message msg = new Message();
        msg.what = TAGSetRect;
        msg.arg1 = eventCameraTag;
        // The Rect only carries values: width and height go into its right and bottom fields, and
        // the handler reads them back from those same fields, so no right-minus-left conversion
        // ever takes place.
        Rect rect = new Rect(mLeft, mTop, mWidth, mHeight);
        msg.obj = rect;
        mHandler.sendMessage(msg);
    }

    public static void setCameraVisible(int eventCameraTag, boolean visible) {
        Message msg = new Message();
        msg.what = TAGSetVisible;
        msg.arg1 = eventCameraTag;
        if (visible) {
            msg.arg2 = 1; //true
        } else {
            msg.arg2 = 0; //false
        }
        mHandler.sendMessage(msg);
    }

    /**
     * The size is sent in both states; the view ignores it when it is zero and acts only when the
     * full-screen flag actually changes.
     */
    public static void setFullScreenEnabled(int eventCameraTag, boolean fullScreen, int width, int height) {
        Message msg = new Message();
        msg.what = TAGFullScreen;
        msg.arg1 = eventCameraTag;
        if (fullScreen) {
            msg.arg2 = 1;
            Rect rect = new Rect(0, 0, width, height);
            msg.obj = rect;
        } else {
            msg.arg2 = 0;
            Rect rect = new Rect(0, 0, width, height);
            msg.obj = rect;
        }
        mHandler.sendMessage(msg);
    }


    /**
     * Holds the helper weakly so queued messages do not keep it alive; each case dereferences
     * helperRef and dispatches on msg.what, and unknown codes reach the default case.
     */
    static class CameraHandler extends Handler {
        WeakReference<Cocos2dxCameraHelper> helperRef;
        CameraHandler(Cocos2dxCameraHelper helper) {
            this.helperRef = new WeakReference<Cocos2dxCameraHelper>(helper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TAGCreateCamera:
                    helperRef.get()._createCamera(msg.arg1);
                    break;
                case TAGRemoveCamera:
                    helperRef.get()._removeCamera(msg.arg1);
                    break;
                case TAGSetRect:
                    Rect rect = (Rect) msg.obj;
                    helperRef.get()._setCameraRect(msg.arg1, rect.left, rect.top, rect.right, rect.bottom);
                    break;
                case TAGFullScreen:
                    Rect mRect = (Rect) msg.obj;
                    if (msg.arg2 == 1) {
                        helperRef.get()._setFullScreenEnabled(msg.arg1, true, mRect.right, mRect.bottom);
                    } else {
                        helperRef.get()._setFullScreenEnabled(msg.arg1, false, mRect.right, mRect.bottom);
                    }
                    break;
                case TAGKeepRatio:
                    if (msg.arg2 == 1) {
                        helperRef.get()._setCameraKeepRatio(msg.arg1, true);
                    } else {
                        helperRef.get()._setCameraKeepRatio(msg.arg1, false);
                    }
                    break;

                case TAGSetVisible:
                    if (msg.arg2 == 1) {
                        helperRef.get()._setCameraVisible(msg.arg1, true);
                    } else {
                        helperRef.get()._setCameraVisible(msg.arg1, false);
                    }
                    break;
                case KeyEventBack:
                    helperRef.get().onBackKeyEvent();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    private void _setFullScreenEnabled(int eventCameraTag, boolean fullScreen, int mWidth, int mHeight) {
        Cocos2dxCameraView mCamera = sCameraViews.get(eventCameraTag);
        if (mCamera != null) {
            mCamera.setFullScreenEnabled(fullScreen, mWidth, mHeight);
        }
    }

    private void _setCameraVisible(int eventCameraTag, boolean visible) {
        Cocos2dxCameraView mCamera = sCameraViews.get(eventCameraTag);
        if (mCamera != null) {
            if (visible) {
                    mCamera.fixSize();
                    mCamera.setVisibility(View.VISIBLE);
            } else {
                    mCamera.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Carries a tag and an event over to the GL thread; run passes them to the native callback.
     */
    private class CameraEventRunnable implements Runnable {
        private int cameraTag = 0;
        private int event = 0;

        public CameraEventRunnable(int cameraTag,int event){
            this.cameraTag = cameraTag;
            this.event = event;
        }
        @Override
        public void run() {
            nativeExecuteCameraCallback(cameraTag,event);
        }
    };
}
