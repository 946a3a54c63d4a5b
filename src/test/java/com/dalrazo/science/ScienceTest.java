/*
 * Checks that a started Science puts the engine's GL surface view first in its frame layout.
 */
package com.dalrazo.science;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScienceTest {
    @Test
    public void starts() {
        Science science = Robolectric.buildActivity(Science.class).setup().get();
        // Compared by identity, not by equals.
        assertTrue(science.mFrameLayout.getChildAt(0) == science.getGLSurfaceView());
    }
}
