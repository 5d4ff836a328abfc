/*
 * Robolectric tests for ImageUploadHelper against the shared BackendServer, whose endpoints can be
 * switched off one at a time with setDown. Each test writes a small file into the app's photo
 * directory, starts an upload through the helper's singleton and waits on the listener until it
 * reports a server file or an error. SERVER is static, so every endpoint a test turns off is
 * turned back on in a finally block; otherwise later tests would see it still down.
 */
package com.jalrevex.sun.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalrevex.sun.AppTestCase;
import com.jalrevex.sun.JalrevexApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ImageUploadHelperTest extends AppTestCase {

    private static final BackendServer SERVER = BackendServer.shared();

    /**
     * Records each callback in its own field; upload ends its wait on file or error only, while
     * timeout is read after idling the looper.
     */
    static class Answer implements ImageUploadHelper.ImageUploadListener {
        String file, error;
        boolean timeout;

        public void onSuccess(String serverFile) { file = serverFile; }
        public void onFailed(String e) { error = e; }
        public void onTimeout() { timeout = true; }
    }

    private static Answer start(File photo) {
        Answer answer = new Answer();
        // The listener is attached after startUpload and keyed by the same path, so both calls
        // must pass photo.getPath().
        ImageUploadHelper.getInstance().startUpload(photo.getPath(), 0);
        ImageUploadHelper.getInstance().setListener(answer, photo.getPath());
        return answer;
    }

    private static Answer upload(File photo) throws Exception {
        final Answer answer = start(photo);
        waitFor("the upload's answer", () -> answer.file != null || answer.error != null);
        return answer;
    }

    private static File photo() throws Exception {
        File photo = new File(FileUtils.getPhotoDirectory(JalrevexApplication.getInstance()), "a_0.jpg");
        // The bytes are plain text, not a real image; assertServes only checks that the server
        // returns exactly these bytes.
        Files.write(photo.toPath(), "a photo of a question".getBytes("UTF-8"));
        return photo;
    }

    private static void assertServes(File photo, String url) throws Exception {
        // Downloads the returned URL and compares it byte for byte with the local file.
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(Files.readAllBytes(photo.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void uploadsToQiniuWithItsTokenElseToUploadPhp() throws Exception {
        File photo = photo();
        Answer qiniu = upload(photo);
        // The first upload, with every endpoint up, must return a URL under
        // SharedConstants.QINIU_SERVER; the assertion message is the URL itself.
        assertTrue(qiniu.file, qiniu.file.startsWith(SharedConstants.QINIU_SERVER));
        assertServes(photo, qiniu.file);

        // The second upload is only started once the app holds a non-empty upload key.
        waitFor("the upload key the app fetches at start", () -> !JalrevexApplication.getInstance().getUploadKey().isEmpty());
        // With the token endpoint down, the upload must still yield a URL serving the same bytes.
        SERVER.setDown("security/7niutoken", true);
        try {
            assertServes(photo, upload(photo).file);
        } finally {
            SERVER.setDown("security/7niutoken", false);
        }
    }

    @Test
    public void aFailureOrATimeoutReachesTheListener() throws Exception {
        File photo = photo();
        SERVER.setDown("security/7niutoken", true);
        SERVER.setDown("upload/upload.php", true);
        try {
            // With both endpoints down, the listener's error must be exactly
            // SharedConstants.UPLOAD_FAILED.
            assertEquals(SharedConstants.UPLOAD_FAILED, upload(photo).error);
        } finally {
            SERVER.setDown("security/7niutoken", false);
            SERVER.setDown("upload/upload.php", false);
        }
        // a missing file is waited for in the background: the timeout comes first
        Answer late = start(new File(photo.getParent(), "missing_0.jpg"));
        // Advances the main looper's clock by exactly the helper's timeout; onTimeout must have
        // fired and onFailed must not.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TimeoutUtil.getTimeoutMillise()));
        assertTrue(late.timeout && late.error == null);
    }
}
