/*
 * Runs MomentUploadWorker.doWork directly, on the calling thread, with WorkerParameters built by
 * hand so that each call sets its own run attempt count. A fresh JDK HttpServer on a loopback port
 * answers every request with one fixed status and body, and its address is written into
 * WidgetState as the base URL the worker reads. The tests map each answer to the worker's result:
 * missing settings and 401 or 400 answers fail at once, with error codes in the output data.
 * Server and network errors are retried on the first attempt and fail on the second, and a success
 * leaves the source photo on disk.
 */
package ru.talrenia.app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.work.Data;
import androidx.work.ListenableWorker.Result;
import androidx.work.WorkerParameters;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MomentUploadWorker's outcomes for each kind of answer, on its first run and on its retry. */
@RunWith(RobolectricTestRunner.class)
public class MomentUploadWorkerTest {

    private Context context;
    private WidgetState state;

    @Before
    public void start() {
        context = RuntimeEnvironment.getApplication();
        state = new WidgetState(context);
    }

    private Result run(int runAttemptCount, String... photoPaths) {
        // Every run sends the text "text" plus the given photo paths; with no paths the array is
        // empty.
        Data input = new Data.Builder().putString(MomentUploadWorker.INPUT_TEXT, "text")
                .putStringArray(MomentUploadWorker.INPUT_PHOTO_PATHS, photoPaths).build();
        // The fifth argument is the run attempt count the worker sees, and Runnable::run as
        // executor keeps the work on the test thread.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), input, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), runAttemptCount, Runnable::run, null, null, null, null);
        return new MomentUploadWorker(context, params).doWork();
    }

    /** Runs the worker against a server that answers every request with this status and body. */
    private Result answeredWith(int status, String body, int runAttemptCount, String... photoPaths) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request body is read in full before answering, so the worker's upload finishes
            // writing.
            exchange.getRequestBody().readAllBytes();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that the response has no body, which the empty-body
            // cases rely on.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        try {
            // A token and this server's base URL are written before every run, since each call
            // gets a new port.
            state.writeAuth("tok", null, null, "http://127.0.0.1:" + server.getAddress().getPort());
            return run(runAttemptCount, photoPaths);
        } finally {
            // Stopped in finally so the port is freed even if the worker throws.
            server.stop(0);
        }
    }

    private static String error(Result result) {
        return result.getOutputData().getString(MomentUploadWorker.OUTPUT_ERROR);
    }

    @Test
    public void missingSettingsFailBeforeAnyPhotoWork() throws Exception {
        File notAnImage = new File(context.getCacheDir(), "broken.jpg");
        try (FileOutputStream out = new FileOutputStream(notAnImage)) {
            out.write(new byte[] {1, 2, 3});
        }
        // The file holds three bytes that are not an image, so the auth error here shows that
        // settings are checked before any photo is read.
        assertEquals("auth", error(run(0, notAnImage.getAbsolutePath())));
        state.writeAuth("tok", null, null, null);
        // With a token but no base URL the result is a Failure coded no_base_url.
        Result result = run(0, notAnImage.getAbsolutePath());
        assertEquals(Result.Failure.class, result.getClass());
        assertEquals("no_base_url", error(result));
    }

    @Test
    public void rejectionsFailAtOnce() throws Exception {
        assertEquals("auth", error(answeredWith(401, "", 0)));

        // A JSON body's detail field is copied into OUTPUT_ERROR_DETAIL, while a plain-text body
        // leaves it null.
        Result detailed = answeredWith(400, "{\"detail\": \"Слишком много фото\"}", 0);
        assertEquals("bad_request", error(detailed));
        assertEquals("Слишком много фото", detailed.getOutputData().getString(MomentUploadWorker.OUTPUT_ERROR_DETAIL));
        Result plain = answeredWith(400, "Bad Request", 0);
        assertEquals("bad_request", error(plain));
        assertNull(plain.getOutputData().getString(MomentUploadWorker.OUTPUT_ERROR_DETAIL));
    }

    @Test
    public void serverAndNetworkErrorsAreRetriedOnce() throws Exception {
        // A 500 on attempt 0 gives retry; a 502 on attempt 1 fails with the server code, so a
        // server error is retried at most once.
        assertEquals(Result.retry(), answeredWith(500, "", 0));
        assertEquals("server", error(answeredWith(502, "", 1)));

        int port;
        // The socket is opened and closed again, leaving a port on which nothing listens, so the
        // connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        state.writeAuth("tok", null, null, "http://127.0.0.1:" + port);
        assertEquals(Result.retry(), run(0));
        // The same network failure on attempt 1 ends the work with the network code instead of
        // another retry.
        assertEquals("network", error(run(1)));
    }

    @Test
    public void sourcePhotoOutlivesItsUpload() throws Exception {
        File photo = new File(context.getCacheDir(), "shot.jpeg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A 200 answer with a JSON body of {} counts as success, and the uploaded photo file still
        // exists afterwards.
        assertEquals(Result.success(), answeredWith(200, "{}", 0, photo.getAbsolutePath()));
        assertTrue(photo.exists());
    }
}
