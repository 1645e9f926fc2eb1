/*
 * Runnable example that acts as the host application: it builds Grace with the OkHttp network, the
 * file converter, the default retry strategy and a stat callback that prints each call's metrics.
 * It then downloads the URL from the -Durl property into the path from the -Dfile property.
 * Progress, the stat line and the final result are printed to standard output. The test thread
 * blocks on a latch until the enqueued call reports success or failure.
 */
package com.yy.grace;

import com.yy.grace.converter.file.FileCallback;
import com.yy.grace.converter.file.FileConverterFactory;
import com.yy.grace.network.okhttp.ClientProvider;
import com.yy.grace.network.okhttp.NetworkOkHttp;
import com.yy.grace.strategy.DefaultRetryStrategy;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example, which plays the host: downloads -Durl to -Dfile through Grace, printing the
 * progress, each call's statistics and the result.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {

    @Test
    public void download() throws InterruptedException {
        // Registers a plain OkHttpClient with ClientProvider before the Grace instance that uses
        // NetworkOkHttp is built.
        ClientProvider.clientProvider(new OkHttpClient());
        Grace grace = new Grace.Builder(RuntimeEnvironment.getApplication())
                .network(NetworkOkHttp.network())
                .addConverterFactory(new FileConverterFactory())
                .retryStrategy(new DefaultRetryStrategy())
                .netStat((metrics, type) -> System.out.println("stat: " + metrics.getMethod() + " " + metrics.getUrl()
                        + " code=" + metrics.getCode() + " finishedReason=" + metrics.getFinishedReason()
                        + " bytes=" + metrics.getReceivedByteCount() + " protocol=" + metrics.getProtocol()
                        + " remoteIp=" + metrics.getRemoteIp() + " totalTimeMs=" + metrics.getTotalTimeMs()
                        + " retry=" + metrics.isRetry()))
                .build();
        // System.getProperty returns null when -Durl or -Dfile is not given on the command line.
        Request<File> request = new Request.Builder<File>()
                .url(System.getProperty("url"))
                .filePath(System.getProperty("file"))
                .build();
        // enqueue returns at once, so this one-count latch keeps download() from returning until
        // onResponse or onFailure counts it down.
        CountDownLatch done = new CountDownLatch(1);
        grace.newCall(request, File.class).enqueue(new FileCallback<File>() {
            @Override
            public void onProgress(long current, long total) {
                System.out.println("progress: " + current + "/" + total);
            }

            @Override
            public boolean isCancel() {
                // Returning false means the callback never asks Grace to stop the transfer.
                return false;
            }

            @Override
            public void onResponse(File file) {
                System.out.println("downloaded: " + file.getPath() + " " + file.length() + " bytes");
                done.countDown();
            }

            @Override
            public void onFailure(Throwable t) {
                System.out.println("failed: " + t);
                done.countDown();
            }
        });
        // Waits with no timeout, so the method returns only after one of the two callbacks has
        // run.
        done.await();
    }
}
