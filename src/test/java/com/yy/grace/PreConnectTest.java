/*
 * Checks that a pre-connection made through NetworkOkHttp before a request leaves a connection
 * that the later request reuses. The server is switched to HTTPS with the shared test
 * certificates. The HEAD sent by the pre-connection and the real GET both arrive on one
 * connection.
 */
package com.yy.grace;

import static org.junit.Assert.assertEquals;

import com.yy.grace.network.okhttp.NetworkOkHttp;

import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreConnectTest {

    @Rule public final MockWebServer server = new MockWebServer();

    @Test
    public void requestReusesThePreConnection() throws Exception {
        Grace grace = TestGrace.grace(NetworkOkHttp.network(), true);
        // Serves HTTPS with the test certificate; false means no client certificate is requested.
        server.useHttps(TestGrace.CERTIFICATES.sslSocketFactory(), false);
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse().setBody("warm"));

        // Asks for one stream for each host in the list, an empty entry and the server's host and
        // port, and runs the work on the calling thread through Runnable::run.
        NetworkOkHttp.network().preConnectionStreams(1, Arrays.asList("", "localhost:" + server.getPort()), Runnable::run);
        Request<ResponseBody> request = new Request.Builder<ResponseBody>().url(server.url("/").toString()).build();
        assertEquals("warm", TestGrace.read(grace.newCall(request, ResponseBody.class).execute()));

        RecordedRequest preConnect = server.takeRequest();
        assertEquals("HEAD", preConnect.getMethod());
        // MockWebServer numbers the requests on each connection from 0. A HEAD at 0 followed by
        // the GET at 1 shows that both used the same connection.
        assertEquals(0, preConnect.getSequenceNumber());
        assertEquals(1, server.takeRequest().getSequenceNumber());
    }
}
