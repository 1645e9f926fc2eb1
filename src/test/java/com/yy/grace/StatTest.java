/*
 * Checks the NetStatMetrics that Grace hands to the netStat callback for a success, a refused
 * connection, a cancel, an unresolved proxy route and redirects. Each test instance builds its own
 * Grace, which clears TestGrace.REPORTS, and tags every call with the same BizTag so the report
 * can be matched by identity. The fails() helper expects execute() to throw an IOException.
 */
package com.yy.grace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.yy.grace.metric.BizTag;
import com.yy.grace.metric.NetStatMetrics;
import com.yy.grace.network.okhttp.NetworkOkHttp;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StatTest {

    @Rule public final MockWebServer server = new MockWebServer();

    /**
     * Built for each test instance; TestGrace.grace clears REPORTS, so indexes start at 0 in every
     * test.
     */
    private final Grace grace = TestGrace.grace(NetworkOkHttp.network(), true);
    private final BizTag bizTag = new BizTag(7, false, false);

    /**
     * GET goes without a body; every other method sends a one-character text/plain body. Every
     * call carries the same BizTag instance.
     */
    private Call<ResponseBody> call(String method, String url) {
        return grace.newCall(new Request.Builder<ResponseBody>()
                .url(url)
                .method(method, "GET".equals(method) ? null : TestGrace.text("text/plain", "x"))
                .tag(BizTag.class, bizTag)
                .build(), ResponseBody.class);
    }

    private void fails(Call<ResponseBody> call) {
        try {
            call.execute();
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void successIsReportedOnce() throws Exception {
        // The 100 ms header delay sets a lower bound on totalTimeMs; the five-byte body sets
        // receivedByteCount to 5.
        server.enqueue(new MockResponse().setBody("12345").setHeadersDelay(100, TimeUnit.MILLISECONDS));
        String url = server.url("/s").toString();
        call("GET", url).execute().close();

        assertEquals(1, TestGrace.REPORTS.size());
        NetStatMetrics report = TestGrace.REPORTS.get(0);
        assertSame(bizTag, report.getBizTag());
        assertEquals(200, report.getCode());
        assertEquals(0, report.getFinishedReason());
        assertEquals("GET", report.getMethod());
        assertEquals(url, report.getUrl());
        assertEquals(5, report.getReceivedByteCount());
        assertEquals("http/1.1", report.getProtocol());
        assertEquals("127.0.0.1", report.getRemoteIp());
        assertTrue(report.getTotalTimeMs() >= 100);
    }

    @Test
    public void failureAndCancelGiveTheirReasons() throws Exception {
        // Binds to any free port and closes it at once, so connecting to that port is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        fails(call("GET", "http://127.0.0.1:" + closedPort + "/"));
        NetStatMetrics refused = TestGrace.REPORTS.get(0);
        assertEquals(NetCode.CONNECT_REFUSED, refused.getCode());
        assertEquals(1, refused.getFinishedReason());
        assertNotNull(refused.getException());
        // The report is also logged under the "Grace" tag with a message naming the fail reason.
        assertTrue(ShadowLog.getLogsForTag("Grace").get(0).msg.contains("finishedReason = fail"));

        server.enqueue(new MockResponse().setHeadersDelay(2, TimeUnit.SECONDS));
        Call<ResponseBody> waiting = call("GET", server.url("/").toString());
        // takeRequest blocks until the request has reached the server, so cancel happens while the
        // call waits out the 2-second header delay.
        new Thread(() -> {
            try {
                server.takeRequest();
            } catch (InterruptedException ignored) {
            }
            waiting.cancel();
        }).start();
        fails(waiting);
        assertEquals(2, TestGrace.REPORTS.get(1).getFinishedReason());

        // Through a SOCKS proxy the route address stays unresolved.
        System.setProperty("socksProxyHost", "127.0.0.1");
        // The SOCKS proxy points at the closed port, so the call fails before the host name is
        // ever resolved.
        System.setProperty("socksProxyPort", String.valueOf(closedPort));
        try {
            fails(call("GET", "http://grace.invalid/"));
        } finally {
            System.clearProperty("socksProxyHost");
            System.clearProperty("socksProxyPort");
        }
        assertEquals("grace.invalid", TestGrace.REPORTS.get(2).getRemoteIp());
    }

    @Test
    public void onlyTheLastOfARedirectIsReported() throws Exception {
        // The 301 is followed to /to, and only the final 200 produces a report.
        server.enqueue(new MockResponse().setResponseCode(301).setHeader("Location", "/to"));
        server.enqueue(new MockResponse());
        call("GET", server.url("/from").toString()).execute().close();
        assertEquals(1, TestGrace.REPORTS.size());
        assertEquals(200, TestGrace.REPORTS.get(0).getCode());

        // For a POST the 307 ends the call with an IOException, and its single report carries the
        // 307 code.
        server.enqueue(new MockResponse().setResponseCode(307).setHeader("Location", "/to"));
        fails(call("POST", server.url("/from").toString()));
        assertEquals(2, TestGrace.REPORTS.size());
        assertEquals(307, TestGrace.REPORTS.get(1).getCode());
    }
}
