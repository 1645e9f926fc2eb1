/*
 * Checks that Grace's enableTlsV1_3 setting adds or removes the Conscrypt security provider. It
 * removes Conscrypt first, runs one request with the switch on and expects Conscrypt as the first
 * provider. It then runs one with the switch off and expects no provider by that name. Grace is
 * built with a null context and a logger that discards everything.
 */
package com.yy.grace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.yy.grace.network.okhttp.ClientProvider;
import com.yy.grace.network.okhttp.NetworkOkHttp;

import java.lang.reflect.Proxy;
import java.security.Security;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Rule;
import org.junit.Test;

/**
 * Runs outside Robolectric, whose sandbox installs Conscrypt itself, so that OkhttpStack is
 * loaded here for the first time.
 */
public class TlsSwitchTest {

    /**
     * A dynamic proxy that returns null for every ILog method, so each log call does nothing.
     */
    private static final ILog SILENT = (ILog) Proxy.newProxyInstance(ILog.class.getClassLoader(),
            new Class<?>[] {ILog.class}, (proxy, method, args) -> null);

    @Rule public final MockWebServer server = new MockWebServer();

    @Test
    public void conscryptFollowsTheSwitch() throws Exception {
        // Starts without Conscrypt, so the next assertion reflects only what the first request
        // installed.
        Security.removeProvider("Conscrypt");
        ClientProvider.clientProvider(new OkHttpClient());
        // Built with a null context; the test relies only on the network, the TLS switch and the
        // silent logger.
        Grace grace = new Grace.Builder(null).network(NetworkOkHttp.network()).enableTlsV1_3(true).log(SILENT).build();
        server.enqueue(new MockResponse());
        Request<ResponseBody> request = new Request.Builder<ResponseBody>().url(server.url("/").toString()).build();
        grace.newCall(request, ResponseBody.class).execute().close();
        // After a call with the switch on, Conscrypt sits at position 0 in the provider list.
        assertEquals("Conscrypt", Security.getProviders()[0].getName());

        grace = new Grace.Builder(null).network(NetworkOkHttp.network()).enableTlsV1_3(false).log(SILENT).build();
        server.enqueue(new MockResponse());
        grace.newCall(request, ResponseBody.class).execute().close();
        // After a call with the switch off, Conscrypt is gone from the provider list.
        assertNull(Security.getProvider("Conscrypt"));
    }
}
