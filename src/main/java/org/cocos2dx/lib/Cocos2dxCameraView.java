/*
 * Shows a front-camera preview in a SurfaceView that is positioned by margins inside a
 * FrameLayout. Construction checks the camera permission and the front camera, then registers a
 * surface callback. When the surface is created, the callback opens the camera, reads its preview
 * size, sizes the view through fixSize, starts the preview and reports an open event; when the
 * surface is destroyed, it releases the camera and reports a close event. fixSize turns the
 * requested rectangle, or the full-screen size, into the visible rectangle, optionally
 * letterboxing it to the preview's aspect ratio, and each setter stores its input and then
 * reapplies it.
 */
package org.cocos2dx.lib;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

@SuppressWarnings("deprecation")
public class Cocos2dxCameraView extends SurfaceView {

    public static final String TAG = Cocos2dxCameraView.class.getName();
    /**
     * Event codes passed to the listener: 0 means opened and 1 means closed.
     */
    private static final int CAMERAOPEN = 0;
    private static final int CAMERACLOSE = 1;
    private SurfaceHolder mSurfaceHolder = null;
    private boolean mKeepRatio = false;
    private OnCameraEventListener mOnCameraEventListener;
    private Camera mCamera = null;
    protected Cocos2dxActivity mCocos2dxActivity = null;

    /**
     * Rectangle last requested through setVideoRect, used whenever full screen is off.
     */
    protected int mViewLeft = 0;
    protected int mViewTop = 0;
    protected int mViewWidth = 0;
    protected int mViewHeight = 0;

    /**
     * Rectangle that fixSize actually applies, as the margins and the surface buffer size.
     */
    protected int mVisibleLeft = 0;
    protected int mVisibleTop = 0;
    protected int mVisibleWidth = 0;
    protected int mVisibleHeight = 0;

    /**
     * Preview size of the open camera; it stays zero until surfaceCreated reads it, and while it
     * is zero fixSize uses the requested rectangle unchanged.
     */
    private int mCameraWidth = 0;
    private int mCameraHeight = 0;
    /**
     * Size used in place of the requested rectangle while full screen is on, with the origin fixed
     * at 0,0.
     */
    protected int mFullScreenWidth = 0;//全屏
    protected int mFullScreenHeight= 0;
    protected boolean mFullScreenEnabled = false;
    private int mViewTag = 0;
    /**
     * Set once the preview has started; surfaceDestroyed releases the camera only when this is
     * true.
     */
    private boolean isPreview = false;

    public interface OnCameraEventListener {
        /**
         * Called when the camera of a view is opened or closed.
         *
         * @param cameraTag tag of the camera view
         * @param event open or close event
         */
        void onCameraEvent(int cameraTag, int event);
    }

    /**
     * On API 23 and later, a denied camera permission shows a toast and skips initCameraView, so
     * no surface callback is added and the camera never opens.
     */
    public Cocos2dxCameraView(Cocos2dxActivity context,int cameraTag) {
        super(context);
        mViewTag = cameraTag;
        mCocos2dxActivity = context;
        if (Build.VERSION.SDK_INT >= 23) {
            int checkCameraPermission = context.checkSelfPermission(Manifest.permission.CAMERA);
            if (checkCameraPermission == PackageManager.PERMISSION_GRANTED) {
                initCameraView();
            } else {
                mCocos2dxActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mCocos2dxActivity, "摄像机无法使用，请打开摄像机权限", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else {
            initCameraView();
        }

        Log.e(TAG, "Cocos2dxCameraView: cameraTag:"+ cameraTag);
    }

    /**
     * Scans every camera id and returns true at the first one with the requested facing; it
     * returns false when the device reports no cameras.
     */
    private boolean checkCameraFacing(final int facing) {
        final int cameraCount = Camera.getNumberOfCameras();
        final Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, info);
            if (facing == info.facing) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reapplies the current state: full screen uses 0,0 with the stored full-screen size, and
     * otherwise the last requested rectangle is used.
     */
    public void fixSize() {
        if (mFullScreenEnabled) {
            fixSize(0, 0, mFullScreenWidth, mFullScreenHeight);
        } else {
            fixSize(mViewLeft, mViewTop, mViewWidth, mViewHeight);
        }
    }

    /**
     * There are three cases. With no preview size yet, the rectangle is used as given. With a zero
     * width or height, the preview's own size is used at left, top. Otherwise the rectangle is
     * used, letterboxed when mKeepRatio is on.
     */
    public void fixSize(int left, int top, int width, int height) {
        if (mCameraWidth == 0 || mCameraHeight == 0) {
            mVisibleLeft = left;
            mVisibleTop = top;
            mVisibleWidth = width;
            mVisibleHeight = height;
        } else if (width == 0 || height == 0) {
            mVisibleLeft = left;
            mVisibleTop = top;
            mVisibleWidth = mCameraWidth;
            mVisibleHeight = mCameraHeight;
        } else {
            if (mKeepRatio) {
                // Compares aspect ratios by cross-multiplying, which avoids division. For example,
                // fitting a 640x480 preview into 400x400 gives 256000 > 192000, so the image is
                // wider than the box; the width becomes 400 and the height 400*480/640 = 300.
                if (mCameraWidth * height > mCameraHeight * width) {
                    mVisibleWidth = width;
                    mVisibleHeight = width * mCameraHeight / mCameraWidth;
                } else if(mCameraWidth * height < mCameraHeight * width){
                    mVisibleWidth = height * mCameraWidth / mCameraHeight;
                    mVisibleHeight = height;
                }
                // Centres the fitted image inside the rectangle; in the example, top moves down by
                // (400-300)/2 = 50 and left stays the same.
                mVisibleLeft = left + (width - mVisibleWidth) / 2;
                mVisibleTop = top + (height - mVisibleHeight) / 2;
            } else {
                mVisibleLeft = left;
                mVisibleTop = top;
                mVisibleWidth = width;
                mVisibleHeight = height;
            }
        }


        // Sets the surface buffer to the visible size. The new layout params position the view by
        // its top-left margins, and those margins need LEFT|TOP gravity to take effect.
        getHolder().setFixedSize(mVisibleWidth,mVisibleHeight);
        FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        lParams.leftMargin = mVisibleLeft;
        lParams.topMargin = mVisibleTop;
        lParams.gravity = Gravity.LEFT | Gravity.TOP;
        setLayoutParams(lParams);
    }
    public boolean hasBackFacingCamera() {
        return checkCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public boolean hasFrontFacingCamera() {
        return checkCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public void initCameraView() {
        // The surface callback is registered only when a front camera exists; otherwise a toast is
        // shown and the view stays empty. The preview size is reset to zero so that fixSize uses
        // raw rectangles until the camera opens.
        if (hasFrontFacingCamera()) {
            mCameraWidth = 0;
            mCameraHeight = 0;
            this.getHolder().addCallback(mSHCallback);
            this.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            this.setFocusable(true);
            this.setFocusableInTouchMode(true);
        } else {
            mCocos2dxActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mCocos2dxActivity, "当前设备没有前置摄像头", Toast.LENGTH_SHORT).show();
                }
            });
        }


    }

    public void setFullScreenEnabled(boolean fullScreen, int mWidth, int mHeight) {
        // Acts only when the flag changes, so a repeated call with the same flag does nothing even
        // if it carries a new size. A zero width or height keeps the previously stored full-screen
        // size.
        if(mFullScreenEnabled != fullScreen){
            mFullScreenEnabled = fullScreen;
            if (mWidth != 0 && mHeight != 0){
                mFullScreenWidth = mWidth;
                mFullScreenHeight = mHeight;
            }
            fixSize();
        }
    }


    public void setOnCompletionListener(OnCameraEventListener listener) {
        mOnCameraEventListener = listener;
    }

    /**
     * Takes effect at once, because it recomputes the layout.
     */
    public void setKeepRatio(boolean keepRatio) {
        mKeepRatio = keepRatio;
        fixSize();
    }

    /**
     * Stores the rectangle so that later fixSize calls, for example on leaving full screen or on
     * becoming visible, can reapply it, and applies it now even if full screen is on.
     */
    public void setVideoRect(int left, int top, int width, int height) {
        mViewLeft = left;
        mViewTop = top;
        mViewWidth = width;
        mViewHeight = height;
        fixSize(mViewLeft, mViewTop, mViewWidth, mViewHeight);
    }

    /**
     * Opens the camera when the surface is created and releases it when the surface is destroyed;
     * surfaceChanged does nothing.
     */
    SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                // Any failure here is logged only: isPreview stays false and no open event is
                // sent. Opens the first front camera, which initCameraView found.
                int cameraId = 0;
                Camera.CameraInfo info = new Camera.CameraInfo();
                for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                    Camera.getCameraInfo(i, info);
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        cameraId = i;
                        break;
                    }
                }
                mCamera = Camera.open(cameraId);
                mCamera.setPreviewDisplay(holder);
                // The default preview size feeds fixSize, so letterboxing uses the camera's real
                // aspect ratio before the preview starts.
                Camera.Size previewSize = mCamera.getParameters().getPreviewSize();
                mCameraWidth = previewSize.width;
                mCameraHeight = previewSize.height;
                fixSize();
                mCamera.startPreview();
                isPreview = true;
                // Reaches the helper's listener, which relays the open event to native code on the
                // GL thread.
                mOnCameraEventListener.onCameraEvent(mViewTag,CAMERAOPEN);
                Log.e(TAG, "Camera.open()");
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Skipped when the camera never opened or the preview never started.
            if(mCamera != null && isPreview) {
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
                mOnCameraEventListener.onCameraEvent(mViewTag,CAMERACLOSE);
                Log.e(TAG, "Camera.release()");
            }
        }
    };
}
