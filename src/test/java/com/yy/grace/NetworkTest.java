/*
 * Tests how Grace's OkHttp network encodes request bodies and methods, using MockWebServer to
 * record what arrives. Each send() call builds a fresh Grace, executes one request against an
 * empty response and returns the recorded request. A final test runs a GET through the Cronet
 * network and reads the code, a header and the body.
 */
package com.yy.grace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.yy.grace.network.cronet.NetworkCronet;
import com.yy.grace.network.okhttp.NetworkOkHttp;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    @Rule public final MockWebServer server = new MockWebServer();

    /**
     * Queues one empty response, executes the call, closes the response body and returns the
     * request as the server saw it.
     */
    private RecordedRequest send(String method, RequestBody body) throws Exception {
        server.enqueue(new MockResponse());
        Request<ResponseBody> request = new Request.Builder<ResponseBody>()
                .url(server.url("/post").toString())
                .method(method, body)
                .build();
        TestGrace.grace(NetworkOkHttp.network(), true).newCall(request, ResponseBody.class).execute().close();
        return server.takeRequest();
    }

    @Test
    public void formPostSendsEncodedFields() throws Exception {
        RecordedRequest recorded = send("POST", new FormBody.Builder().add("a", "1").add("b", "x y").build());
        // Form encoding turns the space in "x y" into a plus sign and joins the fields with an
        // ampersand.
        assertEquals("a=1&b=x+y", recorded.getBody().readUtf8());
        assertEquals("application/x-www-form-urlencoded", recorded.getHeader("Content-Type"));
    }

    @Test
    public void multipartAndRawBodiesArrive() throws Exception {
        // The first part has a null filename, so its disposition must carry only the name; the
        // second part carries both name and filename.
        RecordedRequest recorded = send("POST", new MultipartBody.Builder()
                .addPart("field", null, TestGrace.text("text/plain", "value"))
                .addPart("file", "a.txt", TestGrace.text("application/octet-stream", "content"))
                .build());
        String body = recorded.getBody().readUtf8();
        assertTrue(recorded.getHeader("Content-Type").startsWith("multipart/form-data; boundary="));
        assertTrue(body.contains("name=\"field\"\r\nContent-Type: text/plain\r\n\r\nvalue\r\n"));
        assertTrue(body.contains("name=\"file\"; filename=\"a.txt\"\r\nContent-Type: application/octet-stream\r\n\r\ncontent\r\n"));

        // A raw body keeps its own content type as the request's Content-Type header.
        recorded = send("POST", TestGrace.text("application/json", "{\"k\":1}"));
        assertEquals("{\"k\":1}", recorded.getBody().readUtf8());
        assertEquals("application/json", recorded.getHeader("Content-Type"));
    }

    @Test
    public void bodilessMethodsAreSent() throws Exception {
        // HEAD and DELETE are sent with a null body.
        assertEquals("HEAD", send("HEAD", null).getMethod());
        assertEquals("DELETE", send("DELETE", null).getMethod());
    }

    /**
     * The same mock server is reached through the Cronet network; AbstractResponse exposes the
     * status code, headers and body.
     */
    @Test
    public void cronetPerformsTheGet() throws Exception {
        server.enqueue(new MockResponse().setHeader("X-Answer", "42").setBody("hi"));
        Request<AbstractResponse> request = new Request.Builder<AbstractResponse>().url(server.url("/").toString()).build();
        AbstractResponse response = TestGrace.grace(NetworkCronet.network(), true).newCall(request, AbstractResponse.class).execute();
        assertEquals(200, response.code());
        assertEquals("42", response.header("X-Answer"));
        assertEquals("hi", TestGrace.read(response.body()));
    }
}
