/*
 * Stand-in for the SiliCompressor video library, which no registry serves. It has no codec here:
 * "compressing" writes the video unchanged as a new file in the destination folder and returns
 * that file's path. A source that is no file path throws URISyntaxException, as the library does.
 */
package com.iceteck.silicompressorr;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;

public class SiliCompressor {
    private final Context mContext;

    private SiliCompressor(Context context) {
        mContext = context;
    }

    public static SiliCompressor with(Context context) {
        return new SiliCompressor(context);
    }

    public String compressVideo(String videoFilePath, String destinationDir) throws URISyntaxException {
        File source = new File(new URI("file", null, videoFilePath, null));
        File target = new File(destinationDir, "VIDEO_" + System.currentTimeMillis() + ".mp4");
        try {
            target.getParentFile().mkdirs();
            Files.copy(source.toPath(), target.toPath());
        } catch (IOException e) {
            throw new URISyntaxException(videoFilePath, e.toString());
        }
        return target.getPath();
    }
}
