/*
 * Holds one configured client. The Builder gathers the network, the converter factories, the retry
 * strategy, the executor and the logging options. build writes the context, the log, the TLS flag
 * and the statistics receiver into static fields shared by the whole process, and only then makes
 * the instance. Each Grace lends its network, retry strategy and executor to the calls that
 * newCall makes, and those calls ask it for request and response converters by type. Because the
 * statics are process-wide, the last Grace built decides what getContext, getILog, enableTlsV1_3
 * and getNetStat return for every instance.
 */
package com.yy.grace;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import com.yy.grace.stat.INetStat;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The entry of the library: a Builder sets the network, the converters and the retry strategy,
 * and {@link #newCall} makes a call from a request.
 */
public class Grace {

    private static final ILog DEFAULT_LOG = new AndroidLog();

    /**
     * Static and volatile because every build writes them and any thread may read them, so the
     * last build wins.
     */
    private static volatile Context sContext;
    private static volatile ILog sILog = DEFAULT_LOG;
    private static volatile boolean sEnableTlsV1_3;
    @Nullable private static volatile INetStat sNetStat;

    /**
     * Both fields hold the same object, which Builder.network sets. network must be called before
     * calls run, or both fields stay null.
     */
    final NetworkConverter.Factory mNetworkFactory;
    final NetworkConverter.Network mNetwork;
    /**
     * A copy taken at build, so factories added to the Builder later do not reach this instance.
     * The factories are searched in the order they were added.
     */
    private final List<Converter.Factory> mConverterFactories;
    /**
     * Null means a failed attempt is never retried.
     */
    @Nullable final RetryStrategy mRetryStrategy;
    final Executor mExecutor;

    private Grace(Builder builder) {
        mNetworkFactory = builder.mNetworkFactory;
        mNetwork = builder.mNetwork;
        mConverterFactories = new ArrayList<>(builder.mConverterFactories);
        mRetryStrategy = builder.mRetryStrategy;
        // Falls back to a cached pool. It has no upper bound and starts a new thread for each
        // concurrent enqueue when no thread is idle.
        mExecutor = builder.mExecutor != null ? builder.mExecutor : Executors.newCachedThreadPool();
    }

    public static Context getContext() {
        return sContext;
    }

    public static ILog getILog() {
        return sILog;
    }

    public static boolean enableTlsV1_3() {
        return sEnableTlsV1_3;
    }

    /**
     * The receiver of every call's statistics, or null when none was given.
     */
    @Nullable
    public static INetStat getNetStat() {
        return sNetStat;
    }

    /**
     * The call does nothing until execute or enqueue. responseType picks the response converter,
     * or picks the raw body or response when it is ResponseBody or AbstractResponse.
     */
    public <T> Call<T> newCall(Request<T> request, Type responseType) {
        return new RealCall<>(this, request, responseType);
    }

    /**
     * The first factory, in the order added, that gives a non-null converter wins. The cast is
     * unchecked, so a factory that gives the wrong types fails only when the call runs.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    <T> Converter<Request<T>, Request<T>> requestConverter(Type type) {
        for (Converter.Factory factory : mConverterFactories) {
            Converter<?, Request<T>> converter = factory.requestConverter(type);
            if (converter != null) {
                return (Converter<Request<T>, Request<T>>) converter;
            }
        }
        return null;
    }

    /**
     * The same first-match search, over responseConverter. Null means no factory handles the type,
     * which RealCall turns into an IllegalArgumentException.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    <T> Converter<ResponseBody, T> responseConverter(Type type) {
        for (Converter.Factory factory : mConverterFactories) {
            Converter<ResponseBody, ?> converter = factory.responseConverter(type);
            if (converter != null) {
                return (Converter<ResponseBody, T>) converter;
            }
        }
        return null;
    }

    public static class Builder {

        private final Context mContext;
        private NetworkConverter.Factory mNetworkFactory;
        private NetworkConverter.Network mNetwork;
        private final List<Converter.Factory> mConverterFactories = new ArrayList<>();
        private RetryStrategy mRetryStrategy;
        private Executor mExecutor;
        private boolean mEnableTlsV1_3;
        private ILog mILog;
        private INetStat mNetStat;

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * @param network such as NetworkOkHttp.network()
         */
        public <N extends NetworkConverter.Factory & NetworkConverter.Network> Builder network(N network) {
            // The intersection type makes the caller pass one object that is both a factory and a
            // network.
            mNetworkFactory = network;
            mNetwork = network;
            return this;
        }

        public Builder addConverterFactory(Converter.Factory factory) {
            mConverterFactories.add(factory);
            return this;
        }

        public Builder retryStrategy(RetryStrategy retryStrategy) {
            mRetryStrategy = retryStrategy;
            return this;
        }

        /**
         * Where enqueued calls run; a plain thread pool when none is given.
         */
        public Builder executor(Executor executor) {
            mExecutor = executor;
            return this;
        }

        public Builder enableTlsV1_3(boolean enable) {
            mEnableTlsV1_3 = enable;
            return this;
        }

        public Builder log(ILog log) {
            mILog = log;
            return this;
        }

        public Builder netStat(INetStat netStat) {
            mNetStat = netStat;
            return this;
        }

        /**
         * The statics are written before the instance is made. A second build therefore overwrites
         * the first one's context, log, TLS flag and netStat, and an unset netStat clears an
         * earlier one.
         */
        public Grace build() {
            sContext = mContext;
            // An unset or null log falls back to the Android Log.
            sILog = mILog != null ? mILog : DEFAULT_LOG;
            sEnableTlsV1_3 = mEnableTlsV1_3;
            sNetStat = mNetStat;
            return new Grace(this);
        }
    }

    /**
     * The default ILog, which forwards each level to android.util.Log.
     */
    private static class AndroidLog implements ILog {

        @Override
        public void d(String tag, String msg, Object... args) {
            Log.d(tag, format(msg, args));
        }

        @Override
        public void i(String tag, String msg, Object... args) {
            Log.i(tag, format(msg, args));
        }

        @Override
        public void e(String tag, String msg, Object... args) {
            Log.e(tag, format(msg, args));
        }

        private static String format(String msg, Object... args) {
            // Without args the message is not formatted, so a '%' in it is printed as it stands.
            // With args, format("%d ms", 5) gives "5 ms".
            return args.length == 0 ? msg : String.format(msg, args);
        }
    }
}
