/*
 * Stand-in for the cocos2d-x engine's activity, which is not rebuilt here. It holds only what the
 * app's files call: a frame layout with a GL surface view (no renderer, no GL thread), the
 * virtual-button switches, the camera helper the engine creates, and the back key for cameras.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
    private static Cocos2dxActivity sContext = null;
    public FrameLayout mFrameLayout = null;
    private GLSurfaceView mGLSurfaceView = null;
    private boolean mEnableVirtualButton = true;
    /** Its handler holds it weakly, so the activity keeps it. */
    private Cocos2dxCameraHelper mCameraHelper = null;
    private final Handler mGLHandler = new Handler(Looper.getMainLooper());

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        mFrameLayout = new FrameLayout(this);
        mGLSurfaceView = new GLSurfaceView(this);
        mFrameLayout.addView(mGLSurfaceView);
        setContentView(mFrameLayout);
        mCameraHelper = new Cocos2dxCameraHelper(this, mFrameLayout);
    }

    /** There is no GL thread here: the runnable runs on the main looper, after the caller returns. */
    public void runOnGLThread(Runnable runnable) {
        mGLHandler.post(runnable);
    }

    public GLSurfaceView getGLSurfaceView() {
        return mGLSurfaceView;
    }

    public void setEnableVirtualButton(boolean value) {
        mEnableVirtualButton = value;
    }

    /** Hides the navigation buttons while they are disabled, and shows them again otherwise. */
    public void hideVirtualButton() {
        getWindow().getDecorView().setSystemUiVisibility(mEnableVirtualButton ? View.SYSTEM_UI_FLAG_VISIBLE
                : View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Cocos2dxCameraHelper.mHandler.sendEmptyMessage(Cocos2dxCameraHelper.KeyEventBack);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
