/*
 * Checks that a synchronous GET through Grace and OkHttp returns the served body and sends the
 * custom header added on the request.
 */
package com.yy.grace;

import static org.junit.Assert.assertEquals;

import com.yy.grace.network.okhttp.NetworkOkHttp;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GraceTest {

    @Rule public final MockWebServer server = new MockWebServer();

    @Test
    public void getReturnsServedBody() throws Exception {
        server.enqueue(new MockResponse().setBody("hello"));
        Request<ResponseBody> request = new Request.Builder<ResponseBody>()
                .url(server.url("/a").toString())
                .addHeader("X-Test", "1")
                .build();
        // execute() runs the call on the test thread and returns the body directly; TestGrace.read
        // closes it after reading.
        ResponseBody body = TestGrace.grace(NetworkOkHttp.network(), true).newCall(request, ResponseBody.class).execute();
        assertEquals("hello", TestGrace.read(body));
        assertEquals("1", server.takeRequest().getHeader("X-Test"));
    }
}
