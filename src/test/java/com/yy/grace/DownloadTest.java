/*
 * Tests file downloads through Grace against a MockWebServer, using OkHttp and a temporary folder.
 * The download helper enqueues the request, records the last progress values and can cancel the
 * call from inside the progress callback. It turns the asynchronous result into a blocking one
 * through a CompletableFuture. The tests cover a fresh download, a resume after a broken transfer,
 * a cancel and a gzip-encoded body.
 */
package com.yy.grace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.yy.grace.converter.file.FileCallback;
import com.yy.grace.network.okhttp.NetworkOkHttp;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import okio.Buffer;
import okio.GzipSink;
import okio.Okio;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Rule public final MockWebServer server = new MockWebServer();
    @Rule public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * 20000 bytes filled from a Random seeded with 1, so each run serves the same content.
     */
    private final byte[] data = new byte[20000];

    {
        new Random(1).nextBytes(data);
    }
    /**
     * Index 0 holds the last current value and index 1 the last total value seen by onProgress.
     */
    private final long[] progress = new long[2];
    /**
     * When set, the first progress callback cancels the call, which makes download() throw.
     */
    private boolean cancelOnProgress;

    /**
     * Downloads /a.bin into the given file and returns the File passed to onResponse. A failure is
     * rethrown as an ExecutionException, and a hang becomes a TimeoutException after 10 seconds.
     * The 500 read timeout is what lets a throttled body break the first transfer.
     */
    private File download(File file) throws Exception {
        CompletableFuture<File> result = new CompletableFuture<>();
        Request<File> request = new Request.Builder<File>()
                .url(server.url("/a.bin").toString())
                .filePath(file.getPath())
                .readTimeout(500)
                .build();
        Call<File> call = TestGrace.grace(NetworkOkHttp.network(), true).newCall(request, File.class);
        call.enqueue(new FileCallback<File>() {
            @Override
            public void onProgress(long current, long total) {
                progress[0] = current;
                progress[1] = total;
                // Cancels from inside the callback, while the body is still being written.
                if (cancelOnProgress) {
                    call.cancel();
                }
            }

            @Override
            public boolean isCancel() {
                return false;
            }

            @Override
            public void onResponse(File response) {
                result.complete(response);
            }

            @Override
            public void onFailure(Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void freshDownloadWritesTheServedBytes() throws Exception {
        File file = new File(folder.getRoot(), "fresh.bin");
        server.enqueue(new MockResponse().setBody(new Buffer().write(data)));
        assertEquals(file, download(file));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        // Progress ends with current and total both equal to the full 20000 bytes.
        assertArrayEquals(new long[] {data.length, data.length}, progress);
        RecordedRequest recorded = server.takeRequest();
        // A fresh download asks for the whole range from byte 0 and requests an uncompressed body.
        assertEquals("bytes=0-", recorded.getHeader("Range"));
        assertEquals("identity", recorded.getHeader("Accept-Encoding"));
    }

    @Test
    public void brokenTransferResumesFromTheTempFile() throws Exception {
        File file = new File(folder.getRoot(), "resume.bin");
        int kept = 8192;
        // Sends 8192 bytes and then pauses 2 seconds. The pause is longer than the 500 read
        // timeout, so the first transfer breaks with 8192 bytes kept.
        server.enqueue(new MockResponse().setBody(new Buffer().write(data)).throttleBody(kept, 2, TimeUnit.SECONDS));
        // The second response is a 206 for bytes 8192-19999/20000, which holds only the 11808
        // bytes that are still missing.
        server.enqueue(new MockResponse().setResponseCode(206)
                .setHeader("Content-Range", "bytes " + kept + "-" + (data.length - 1) + "/" + data.length)
                .setBody(new Buffer().write(data, kept, data.length - kept)));
        download(file);
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        server.takeRequest();
        // The first recorded request is skipped; the resumed one must ask for the range starting
        // at byte 8192.
        assertEquals("bytes=" + kept + "-", server.takeRequest().getHeader("Range"));
    }

    @Test
    public void cancelledDownloadLeavesTheTargetEmpty() throws Exception {
        File file = new File(folder.getRoot(), "cancel.bin");
        server.enqueue(new MockResponse().setBody(new Buffer().write(data)));
        cancelOnProgress = true;
        try {
            download(file);
            fail();
        } catch (ExecutionException expected) {
        }
        // File.length() is 0 both for an empty file and for a file that does not exist.
        assertEquals(0, file.length());
    }

    @Test
    public void gzipBodyIsStoredDecoded() throws Exception {
        File file = new File(folder.getRoot(), "gzip.bin");
        Buffer gzipped = new Buffer();
        // Closing the gzip sink writes the gzip trailer, so gzipped holds a complete stream before
        // it is served.
        try (okio.BufferedSink sink = Okio.buffer(new GzipSink(gzipped))) {
            sink.write(data);
        }
        server.enqueue(new MockResponse().setHeader("Content-Encoding", "gzip").setBody(gzipped));
        download(file);
        // The stored file must match the decoded bytes, not the compressed body.
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    }
}
