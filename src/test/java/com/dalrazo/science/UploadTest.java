/*
 * Sends files through Helper.uploadFile to a QiniuServer on this machine, started before and
 * stopped after each test. A good token must store every file under the key that the callback
 * answers. A token with an empty signature must store nothing and answer "0".
 */
package com.dalrazo.science;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.cocos2dx.lib.NativeLibrary;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** uploadFile through the Qiniu SDK to the upload stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    /**
     * The upload policy is URL-safe Base64 of JSON that names a scope and a deadline.
     */
    private static final String POLICY = Base64.getUrlEncoder().encodeToString(
            "{\"scope\":\"science\",\"deadline\":4102444800}".getBytes(StandardCharsets.UTF_8));
    /**
     * The token is built as access key, signature and policy, joined by ':'.
     */
    private static final String TOKEN = "access:signature:" + POLICY;
    private final QiniuServer server = new QiniuServer();
    private File storage;

    @Before
    public void start() throws Exception {
        NativeLibrary.received.clear();
        server.start();
        Robolectric.buildActivity(Science.class).setup();
        storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
    }

    @After
    public void stop() {
        server.stop();
    }

    private File file(String name, String content) throws Exception {
        File file = new File(storage, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void uploadsEachFileAndCallsBackItsKey() throws Exception {
        File first = file("first.txt", "first upload");
        File second = file("second.txt", "second upload");
        Helper.uploadFile(first.getPath(), "first.txt", TOKEN);
        // The key comes from the callback, so the stored bytes are looked up by what Helper
        // reports and not by the name that was passed in.
        String firstKey = (String) NativeLibrary.await("uploadQiNiuFile").get(0);
        // Cleared between uploads, so the second await cannot return the first key.
        NativeLibrary.received.clear();
        Helper.uploadFile(second.getPath(), "second.txt", TOKEN);
        String secondKey = (String) NativeLibrary.await("uploadQiNiuFile").get(0);
        assertEquals(2, server.files.size());
        assertArrayEquals(Files.readAllBytes(first.toPath()), server.files.get(firstKey));
        assertArrayEquals(Files.readAllBytes(second.toPath()), server.files.get(secondKey));
    }

    @Test
    public void refusedTokenCallsBackZero() throws Exception {
        // The middle part is empty, so the token has no signature.
        Helper.uploadFile(file("third.txt", "third upload").getPath(), "third.txt", "access::" + POLICY);
        assertEquals("0", NativeLibrary.await("uploadQiNiuFile").get(0));
        assertEquals(0, server.files.size());
    }
}
