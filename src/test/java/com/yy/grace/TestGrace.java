/*
 * Shared setup for the Robolectric tests. A static block builds a self-signed localhost
 * certificate and installs an OkHttpClient that trusts it. grace() builds a Grace configured like
 * DownloadExample, but its stat callback appends each metrics object to REPORTS. REPORTS is
 * cleared on every grace() call, so a test must build its Grace before it reads the reports. Two
 * helpers read a response body as UTF-8 and build a text request body.
 */
package com.yy.grace;

import com.yy.grace.converter.file.FileConverterFactory;
import com.yy.grace.metric.NetStatMetrics;
import com.yy.grace.network.okhttp.ClientProvider;
import com.yy.grace.strategy.DefaultRetryStrategy;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import okio.Okio;

import org.robolectric.RuntimeEnvironment;

/**
 * Builds Grace as the example does, and installs once the client that every test uses: it
 * trusts the certificate that HTTPS test servers present.
 */
final class TestGrace {

    /**
     * Server and client side of the test TLS setup; PreConnectTest hands its SSL socket factory to
     * MockWebServer.
     */
    static final HandshakeCertificates CERTIFICATES;
    /**
     * Collects the metrics passed to the stat callback, in the order they arrive.
     */
    static final List<NetStatMetrics> REPORTS = new CopyOnWriteArrayList<>();

    static {
        // Issued for localhost and trusted by the same handshake certificates, so HTTPS
        // connections to a local MockWebServer pass verification.
        HeldCertificate localhost = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        CERTIFICATES = new HandshakeCertificates.Builder()
                .heldCertificate(localhost)
                .addTrustedCertificate(localhost.certificate())
                .build();
        ClientProvider.clientProvider(new OkHttpClient.Builder()
                .sslSocketFactory(CERTIFICATES.sslSocketFactory(), CERTIFICATES.trustManager())
                .build());
    }

    /**
     * The network must be both a converter factory and a network, as NetworkOkHttp and
     * NetworkCronet are used here. enableTlsV1_3 is handed to the builder unchanged.
     */
    static <N extends NetworkConverter.Factory & NetworkConverter.Network> Grace grace(N network, boolean enableTlsV1_3) {
        REPORTS.clear();
        return new Grace.Builder(RuntimeEnvironment.getApplication())
                .network(network)
                .addConverterFactory(new FileConverterFactory())
                .retryStrategy(new DefaultRetryStrategy())
                .enableTlsV1_3(enableTlsV1_3)
                .netStat((metrics, type) -> REPORTS.add(metrics))
                .build();
    }

    /**
     * Reads the whole body as UTF-8 and closes it in finally, even when reading throws.
     */
    static String read(ResponseBody body) throws IOException {
        try {
            return Okio.buffer(Okio.source(body.byteStream())).readUtf8();
        } finally {
            body.close();
        }
    }

    /**
     * Returns a request body with the given content type whose writeTo writes the text as UTF-8.
     */
    static RequestBody text(String contentType, String text) {
        return new RequestBody() {
            @Override
            public String contentType() {
                return contentType;
            }

            @Override
            public void writeTo(okio.BufferedSink sink) throws IOException {
                sink.writeUtf8(text);
            }
        };
    }
}
