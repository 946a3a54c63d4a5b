/*
 * Stand-in for the part of the device's video decoder that serves scaled frames, used by runs and
 * tests only: a shadow of MediaMetadataRetriever that takes the frame the video holds at that time
 * and scales it to fit inside the asked size, keeping its aspect ratio.
 */
package com.dalrazo.science;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@Implements(MediaMetadataRetriever.class)
public class ScaledFrameRetriever extends ShadowMediaMetadataRetriever {
    @Implementation
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight,
            MediaMetadataRetriever.BitmapParams params) {
        Bitmap frame = getFrameAtTime(timeUs, option, params);
        if (frame == null) {
            return null;
        }
        float scale = Math.min((float) dstWidth / frame.getWidth(), (float) dstHeight / frame.getHeight());
        return Bitmap.createScaledBitmap(frame, Math.round(scale * frame.getWidth()),
                Math.round(scale * frame.getHeight()), true);
    }
}
