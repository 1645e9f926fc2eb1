/*
 * Tests Grace's retry behaviour with DefaultRetryStrategy against MockWebServer, using a 500 read
 * timeout and responses whose headers are delayed 2 seconds. A timeout on a reused connection is
 * retried on a fresh one, and each attempt is reported to the stat callback. A second test shows
 * calls that fail outright: one after two timed-out attempts, and one on a 404 that sends a single
 * request.
 */
package com.yy.grace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.yy.grace.metric.BizTag;
import com.yy.grace.metric.NetStatMetrics;
import com.yy.grace.network.okhttp.NetworkOkHttp;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RetryTest {

    @Rule public final MockWebServer server = new MockWebServer();

    /**
     * Each request has a 500 read timeout and a BizTag, which is attached to the metrics that
     * StatTest reads back with getBizTag.
     */
    private Request<ResponseBody> request() {
        return new Request.Builder<ResponseBody>()
                .url(server.url("/").toString())
                .readTimeout(500)
                .tag(BizTag.class, new BizTag(1, false, false))
                .build();
    }

    /**
     * Delays the headers 2 seconds, four times the read timeout, so reading the response times
     * out.
     */
    private MockResponse late() {
        return new MockResponse().setHeadersDelay(2, TimeUnit.SECONDS);
    }

    @Test
    public void timeoutIsRetriedOnANewConnection() throws Exception {
        Grace grace = TestGrace.grace(NetworkOkHttp.network(), true);
        server.enqueue(new MockResponse().setBody("first"));
        server.enqueue(late());
        server.enqueue(new MockResponse().setBody("ok"));
        assertEquals("first", TestGrace.read(grace.newCall(request(), ResponseBody.class).execute()));
        assertEquals("ok", TestGrace.read(grace.newCall(request(), ResponseBody.class).execute()));

        assertEquals(0, server.takeRequest().getSequenceNumber());
        assertEquals(1, server.takeRequest().getSequenceNumber());
        assertEquals(0, server.takeRequest().getSequenceNumber());
        // Three reports: the first success, the timed-out attempt, and the retried success, which
        // is the only one flagged as a retry.
        assertEquals(3, TestGrace.REPORTS.size());
        NetStatMetrics timedOut = TestGrace.REPORTS.get(1);
        assertEquals(NetCode.TIMEOUT, timedOut.getCode());
        // finishedReason 1 is the value reported for a failed attempt; StatTest gives 0 for
        // success and 2 for cancel.
        assertEquals(1, timedOut.getFinishedReason());
        assertTrue(timedOut.getException() instanceof SocketTimeoutException);
        assertTrue(timedOut.getTotalTimeMs() >= 500);
        assertFalse(TestGrace.REPORTS.get(0).isRetry() || timedOut.isRetry());
        assertTrue(TestGrace.REPORTS.get(2).isRetry());
    }

    @Test
    public void failuresEndTheCallWhenRetryCannotHelp() throws Exception {
        Grace grace = TestGrace.grace(NetworkOkHttp.network(), true);
        server.enqueue(late());
        server.enqueue(late());
        server.enqueue(new MockResponse().setResponseCode(404));
        try {
            grace.newCall(request(), ResponseBody.class).execute();
            fail();
        } catch (SocketTimeoutException expected) {
            assertEquals(2, server.getRequestCount());
        }
        try {
            grace.newCall(request(), ResponseBody.class).execute();
            fail();
        } catch (IOException expected) {
            assertEquals(3, server.getRequestCount());
        }
    }
}
