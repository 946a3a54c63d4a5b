package com.dalrazo.science;

import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The start activity: the engine's activity with the device bridge that the native code calls.
 */
public class Science extends Cocos2dxActivity {
    /** Helper's handler holds it weakly, so the activity keeps it. */
    private Helper mHelper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHelper = new Helper(this);
    }
}
