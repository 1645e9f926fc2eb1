/*
 * Collects per-call network statistics from OkHttp's event callbacks and reports them once the
 * call finishes. Each callback first checks that the event belongs to the call given to the
 * constructor, then records a millisecond offset from construction plus the remote address,
 * protocol, TLS version and status code in instance fields. callEnd or callFailed copies those
 * fields through proParams into a NetStatMetricsImpl and passes it to mNetStat. connectionAcquired
 * stores a weak connection reference, which callFailed later uses to stop reuse of a connection
 * that hit a socket timeout.
 */
package com.yy.grace.network.okhttp;

import androidx.annotation.Nullable;

import com.yy.grace.NetCode;
import com.yy.grace.metric.AbstractBizTag;
import com.yy.grace.metric.BizTag;
import com.yy.grace.metric.NetStatMetrics;
import com.yy.grace.metric.NetStatMetricsImpl;
import com.yy.grace.networkinterceptor.flowdispatcher.util.LogUtil;
import com.yy.grace.stat.INetStat;
import com.yy.grace.stat.NetworkStatImpl;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.ConnectionPool;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.TlsVersion;
import okhttp3.internal.connection.RealConnection;

public class OkHttpStat extends EventListener {

    private static final String TAG = "OkHttpStat";
    /**
     * Request headers read in connectionAcquired; their values become mSname and mYmicMethod in
     * the report.
     */
    public static final String X_YMICRO_API_SERVICE_NAME = "X-Ymicro-Api-Service-Name";
    public static final String X_YMICRO_API_METHOD_NAME = "X-Ymicro-Api-Method-Name";

    /**
     * Assigned a NetworkStatImpl in the constructor; every finished report goes to it through
     * handlerStat.
     */
    protected INetStat mNetStat;

    //调用开始
    private long mCallStartMillis = System.currentTimeMillis();
    //开始解析dns 记录时间
    private long mDnsStart = 0;
    //结束解析dns 记录时间
    private long mDnsEnd = 0;
    // 连接开始
    private long mConnectStart = 0;
    //连接SSL/TLS安全连接开始
    private long mSecureConnectStart = 0;
    //连接SSL/TLS安全连接结束
    private long mSecureConnectEnd = 0;
    //连接结束
    private long mConnectEnd = 0;
    //获取到连接
    private long mConnectionAcquired = 0;
    //发送请求头开始
    private long mRequestHeadersStart = 0;
    //发送请求头结束
    private long mRequestHeadersEnd = 0;
    //接受响应头开始
    private long mResponseHeadersStart = 0;
    //接受响应头结束
    private long mResponseHeadersEnd = 0;
    //接收响应体开始
    private long mResponseBodyStart = 0;
    //主体响应结束
    private long mRequestEnd = 0;
    /**
     * The timestamps above and this total are millisecond offsets from construction (see time()),
     * not wall-clock times, and 0 is also what an event that never fired leaves behind. mTotalTime
     * is only set in responseBodyEnd or callFailed, so a call ending without either reports 0.
     */
    private long mTotalTime = 0;

    //@{上报
    private String mRemoteIp;
    /**
     * Holds the protocol name and is reported under the "protocol" key; each later callback that
     * knows the protocol overwrites it.
     */
    private String mSource;

    //是否可以复用
    private boolean mReuse = true;
    //内容编码
    private String mContentEncoding;
    //内容长度
    private long mByteCount = -1;
    //状态码
    private int mCode = -999;
    //重定向次数
    private int mRedirectsTimes = 0;
    //@}

    private final Call mCall;
    /**
     * Taken from the call's request at construction and used as the URL of every report.
     */
    private final String mUrl;
    /**
     * When false, handleCallFailed returns at once and timed-out connections stay reusable.
     */
    private final boolean mCloseWhenTimeout;
    /**
     * Set only in connectionAcquired and only for a RealConnection; being weak, it may read null
     * by the time handleCallFailed runs, which then does nothing.
     */
    @Nullable private WeakReference<RealConnection> mRealConnectionRef;

    /**
     * Used only as a flag: responseHeadersEnd and responseBodyEnd set it, callEnd requires it to
     * be non-null before reporting, and both callEnd and callFailed clear it.
     */
    private OkHttpStatMetric mOkHttpStatMetric;
    private AbstractBizTag mAbstractBizTag;
    /**
     * Log tag for recordEventLog, taken from the BizTag's logTag(); stays null when the request
     * carries no BizTag.
     */
    private String mTag;
    /**
     * These start empty; connectionAcquired replaces mSname and mYmicMethod with header values,
     * which are null when the header is absent, and mTlsVersion changes only when the connection
     * has a TLS handshake.
     */
    private String mSname = "";
    private String mYmicMethod = "";
    private String mTlsVersion = "";

    /**
     * 初始化一些调用的信息
     *
     * @param call 调用类
     */
    public OkHttpStat(Call call, boolean closeWhenTimeout) {
        mNetStat = new NetworkStatImpl();
        mCall = call;
        mUrl = mCall.request().url().toString();
        mCloseWhenTimeout = closeWhenTimeout;
        // tag(BizTag.class) yields null when no BizTag was attached, so mAbstractBizTag and mTag
        // may both be null.
        mAbstractBizTag = call.request().tag(BizTag.class);
        LogUtil.d(TAG, "bizTag is " + mAbstractBizTag);
        if (mAbstractBizTag != null) {
            mTag = mAbstractBizTag.logTag();
        }
    }

    /**
     * 处理统计
     *
     * @param netStatMetrics 参数
     */
    private void handlerStat(NetStatMetrics netStatMetrics) {
        mNetStat.stat(netStatMetrics, 1);
    }

    /**
     * 处理参数
     *
     * @return 参数
     */
    private HashMap<String, Object> proParams() {
        // Built at report time, so it holds whatever the callbacks have set so far: unreached
        // phases appear as 0, remoteip and protocol may be null, and receivedbytecount may still
        // be -1.
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("dnsstart", mDnsStart);
        hashMap.put("dnsend", mDnsEnd);
        hashMap.put("connstart", mConnectStart);
        hashMap.put("secureconnstart", mSecureConnectStart);
        hashMap.put("secureconnend", mSecureConnectEnd);
        hashMap.put("connend", mConnectEnd);
        hashMap.put("connacquired", mConnectionAcquired);
        hashMap.put("reqheaderstart", mRequestHeadersStart);
        hashMap.put("reqheaderend", mRequestHeadersEnd);
        hashMap.put("respheaderstart", mResponseHeadersStart);
        hashMap.put("respheaderend", mResponseHeadersEnd);
        hashMap.put("respbodystart", mResponseBodyStart);
        hashMap.put("reqend", mRequestEnd);
        hashMap.put("remoteip", mRemoteIp);
        hashMap.put("protocol", mSource);
        hashMap.put("reuse", mReuse);
        hashMap.put("redirects", mRedirectsTimes);
        hashMap.put("receivedbytecount", mByteCount);
        hashMap.put("totaltime", mTotalTime);
        return hashMap;
    }

    /**
     * -999 is the constructor default, so this is true only after responseHeadersEnd has stored a
     * real status code.
     */
    private boolean codeInit() {
        return mCode != -999;
    }

    private void recordEventLog(String message, Call call) {
        if (LogUtil.isLogEnable()) {
            LogUtil.d(mTag, "okhttp " + message + "  " + call.request().url().url().toString());
        }
    }

    /**
     * Milliseconds since construction.
     */
    private long time() {
        // Example: an event arriving 120 ms after the listener was constructed is stored as 120.
        return System.currentTimeMillis() - mCallStartMillis;
    }

    @Override public void callStart(Call call) {
        // Every callback starts with this guard, so events for any other call never touch this
        // instance's fields.
        if (call != mCall) return;
        recordEventLog("callStart 0", call);
        super.callStart(call);
    }

    @Override public void dnsStart(Call call, String domainName) {
        if (call != mCall) return;
        mDnsStart = time();
        recordEventLog("mDnsStart " + mDnsStart, call);
        super.dnsStart(call, domainName);
    }

    @Override public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        if (call != mCall) return;
        mDnsEnd = time();
        recordEventLog("mDnsEnd " + mDnsEnd, call);
        super.dnsEnd(call, domainName, inetAddressList);
    }

    @Override public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        if (call != mCall) return;
        mConnectStart = time();
        // Any connect or TLS event means a fresh connection was built; mReuse stays true only when
        // a pooled connection is handed out without these events.
        mReuse = false;
        // An unresolved address (a host name that was never looked up) yields its host string;
        // otherwise the numeric IP is recorded.
        mRemoteIp = inetSocketAddress.isUnresolved() ? inetSocketAddress.getHostString() : inetSocketAddress.getAddress().getHostAddress();
        recordEventLog("mConnectStart " + mConnectStart, call);
        super.connectStart(call, inetSocketAddress, proxy);
    }

    @Override public void secureConnectStart(Call call) {
        if (call != mCall) return;
        mSecureConnectStart = time();
        mReuse = false;
        recordEventLog("mSecureConnectStart " + mSecureConnectStart, call);
        super.secureConnectStart(call);
    }

    @Override public void secureConnectEnd(Call call, @Nullable Handshake handshake) {
        if (call != mCall) return;
        mSecureConnectEnd = time();
        mReuse = false;
        recordEventLog("mSecureConnectEnd " + mSecureConnectEnd, call);
        super.secureConnectEnd(call, handshake);
    }

    @Override public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, @Nullable Protocol protocol) {
        if (call != mCall) return;
        mConnectEnd = time();
        // Protocol is kept only when OkHttp supplies it, so an earlier value survives a null.
        if (protocol != null) {
            mSource = protocol.toString();
        }
        mReuse = false;
        mRemoteIp = inetSocketAddress.isUnresolved() ? inetSocketAddress.getHostString() : inetSocketAddress.getAddress().getHostAddress();
        recordEventLog("mConnectEnd time = " + mConnectEnd, call);
        super.connectEnd(call, inetSocketAddress, proxy, protocol);
    }

    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, @Nullable Protocol protocol, IOException ioe) {
        if (call != mCall) return;
        if (protocol != null) {
            mSource = protocol.toString();
        }
        mRemoteIp = inetSocketAddress.isUnresolved() ? inetSocketAddress.getHostString() : inetSocketAddress.getAddress().getHostAddress();
        recordEventLog("connectFailed " + time(), call);
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
    }

    @Override
    public void connectionAcquired(Call call, Connection connection) {
        if (call != mCall) return;
        mConnectionAcquired = time();
        // Records the route and protocol of the connection actually used, which may differ from a
        // connect attempt that failed earlier.
        mSource = connection.protocol().toString();
        InetSocketAddress socketAddress = connection.route().socketAddress();
        mRemoteIp = socketAddress.isUnresolved() ? socketAddress.getHostString() : socketAddress.getAddress().getHostAddress();
        Handshake handshake = connection.handshake();
        // Plain-text connections have no handshake, so mTlsVersion stays empty for them.
        if (handshake != null) {
            TlsVersion tlsVersion = handshake.tlsVersion();
            recordEventLog("connectionAcquired tlsVersion " + tlsVersion, call);
            this.mTlsVersion = tlsVersion.javaName();
        }
        recordEventLog("mConnectionAcquired " + mConnectionAcquired + "  ip = " + mRemoteIp + " mReuse = " + mReuse + " ", call);
        mSname = call.request().header(X_YMICRO_API_SERVICE_NAME);
        mYmicMethod = call.request().header(X_YMICRO_API_METHOD_NAME);
        // Only a RealConnection can later be marked by handleCallFailed, so other Connection types
        // leave the reference unset.
        if (connection instanceof RealConnection) {
            mRealConnectionRef = new WeakReference<>((RealConnection) connection);
        }
        super.connectionAcquired(call, connection);
    }

    @Override
    public void connectionReleased(Call call, Connection connection) {
        if (call != mCall) return;
        // Refreshes protocol and address from the released connection so the report reflects the
        // last connection used.
        mSource = connection.protocol().toString();
        InetSocketAddress socketAddress = connection.route().socketAddress();
        mRemoteIp = socketAddress.isUnresolved() ? socketAddress.getHostString() : socketAddress.getAddress().getHostAddress();
        recordEventLog("connectionReleased " + time(), call);
        super.connectionReleased(call, connection);
    }

    @Override public void requestHeadersStart(Call call) {
        if (call != mCall) return;
        mRequestHeadersStart = time();
        recordEventLog("mRequestHeadersStart " + mRequestHeadersStart, call);
        super.requestHeadersStart(call);
    }

    @Override public void requestHeadersEnd(Call call, Request request) {
        if (call != mCall) return;
        mRequestHeadersEnd = time();
        recordEventLog("mRequestHeadersEnd " + mRequestHeadersEnd, call);
        super.requestHeadersEnd(call, request);
    }

    @Override public void requestBodyStart(Call call) {
        if (call != mCall) return;
        recordEventLog("requestBodyStart " + time(), call);
        super.requestBodyStart(call);
    }

    @Override public void requestBodyEnd(Call call, long byteCount) {
        if (call != mCall) return;
        recordEventLog("requestBodyEnd " + time(), call);
        super.requestBodyEnd(call, byteCount);
    }

    @Override public void responseHeadersStart(Call call) {
        if (call != mCall) return;
        mResponseHeadersStart = time();
        recordEventLog("mResponseHeadersStart " + time(), call);
        super.responseHeadersStart(call);
    }

    public boolean isSuccessful() {
        // Only 2xx codes count; before any response arrives mCode is -999, so this returns false.
        return mCode >= 200 && mCode < 300;
    }

    @Override public void responseHeadersEnd(Call call, Response response) {
        if (call != mCall) return;
        mResponseHeadersEnd = time();
        // contentLength() is -1 when the length is unknown; responseBodyEnd later replaces this
        // with the bytes actually read.
        if (response != null && response.body() != null) {
            mByteCount = response.body().contentLength();
        }
        if (response != null) {
            mSource = response.protocol().toString();
            this.mCode = response.code();
            this.mContentEncoding = response.header("Content-Encoding");
            // Counted once per qualifying response: a GET answered with 302 and then 200 ends with
            // mRedirectsTimes of 1.
            boolean isRedirects = isRedirects(call.request().method(), this.mCode);
            if (isRedirects) {
                mRedirectsTimes++;
            }
        }
        // Marks that a response arrived, which callEnd requires before it reports.
        mOkHttpStatMetric = new OkHttpStatMetric();
        recordEventLog("mResponseHeadersEnd " + time() + " code = " + mCode + " mByteCount = " + mByteCount + " mContentEncoding = " + mContentEncoding, call);
        super.responseHeadersEnd(call, response);
    }

    @Override public void responseBodyStart(Call call) {
        if (call != mCall) return;
        mResponseBodyStart = time();
        recordEventLog("mResponseBodyStart time = " + mResponseBodyStart, call);
        super.responseBodyStart(call);
    }

    @Override public void responseBodyEnd(Call call, long byteCount) {
        if (call != mCall) return;
        mRequestEnd = time();
        // Offsets start at construction, so the end offset equals the total duration.
        mTotalTime = mRequestEnd;
        mByteCount = byteCount;
        mOkHttpStatMetric = new OkHttpStatMetric();
        recordEventLog("responseBodyEnd " + time() + " mByteCount = " + mByteCount + "  call = " + call + " mCall = " + mCall, call);
        super.responseBodyEnd(call, byteCount);
    }

    @Override public void callEnd(Call call) {
        if (call != mCall) return;
        super.callEnd(call);
        recordEventLog("callEnd " + mRequestEnd, call);
        // Uses the last stored code: the report is skipped when that code is a redirect, when no
        // response event set the flag, or when no code was received. Example: a POST whose last
        // response is 307 is not a redirect and is reported.
        boolean isRedirects = isRedirects(call.request().method(), mCode);
        if (!isRedirects && mOkHttpStatMetric != null && codeInit()) {
            // 结束原因：0 成功，2 取消
            NetStatMetricsImpl netStatMetrics = new NetStatMetricsImpl(proParams(), mAbstractBizTag, mCode,
                    call.isCanceled() ? 2 : 0, null, call.request().method(), mUrl, mContentEncoding, mSname, mYmicMethod, mTlsVersion);
            handlerStat(netStatMetrics);

        }
        mOkHttpStatMetric = null;
    }

    @Override public void callFailed(Call call, IOException ioe) {
        if (call != mCall) return;
        // Unlike callEnd, a failure is always reported, with a code that NetCode.getErrorCodeByExc
        // derives from the exception and with the exception itself attached.
        mTotalTime = time();
        int code = NetCode.getErrorCodeByExc(ioe);

        // 结束原因：1 失败，2 取消
        NetStatMetricsImpl netStatMetrics = new NetStatMetricsImpl(proParams(), mAbstractBizTag, code,
                call.isCanceled() ? 2 : 1, ioe,
                call.request().method(), mUrl, mContentEncoding, mSname, mYmicMethod, mTlsVersion);
        handlerStat(netStatMetrics);
        logStat(netStatMetrics, "okhttp");

        recordEventLog("callFailed " + mTotalTime + "   e = " + ioe + " isCancel = " + call.isCanceled() + " call = " + call + " mCall = " + mCall, call);
        mOkHttpStatMetric = null;
        // Runs after the report is sent, so marking the connection does not affect the reported
        // data.
        handleCallFailed(call, ioe);
        super.callFailed(call, ioe);
    }

    /**
     * 300, 301, 302 and 303 always count as redirects; 307 and 308 count only for GET or HEAD; 304,
     * 305, 306 and every other code do not. For example, a POST that gets 307 is not treated as a
     * redirect.
     */
    private boolean isRedirects(String method, int httpCode) {
        boolean isRedirects = false;
        switch (httpCode) {
            case 300:
            case 301:
            case 302:
            case 303:
                isRedirects = true;
                break;
            case 305:
                break;
            case 307:
            case 308:
                isRedirects = "GET".equals(method) || "HEAD".equals(method);
                break;
            case 304:
            case 306:
            default:
                isRedirects = false;
        }
        return isRedirects;
    }

    private void logStat(NetStatMetrics netStatMetrics, String netType) {
        // Only a BizTag supplies business type, file and failover; otherwise they log as -1, false
        // and false.
        AbstractBizTag abstractBizTag = netStatMetrics.getBizTag();
        BizTag bizTag = null;
        if (abstractBizTag instanceof BizTag) {
            bizTag = (BizTag) abstractBizTag;
        }
        int businessType = bizTag != null ? bizTag.getBusinessType() : -1;
        boolean isFile = bizTag != null ? bizTag.isFile() : false;
        boolean failover = bizTag != null ? bizTag.getFailOver() : false;

        LogUtil.i("Grace", "\n" + "netType = " + netType + "\n" + "businessType = " + businessType + "\n" + "url = " + netStatMetrics.getUrl() + "\n"
                + "code = " + netStatMetrics.getCode() + "\n" + "requestMethod = " + netStatMetrics.getMethod() + "\n" + "bodyLength = " + netStatMetrics.getReceivedByteCount() + "\n"
                + "source = " + netStatMetrics.getProtocol() + "\n" + "expendTime = " + netStatMetrics.getTotalTimeMs() + "\n" + "isRetry = " + netStatMetrics.isRetry() + "\n"
                + "isFile = " + isFile + "\n" + "remoteIp = " + netStatMetrics.getRemoteIp() + "\n"
                + "reuse = " + netStatMetrics.getSocketReused() + "\n" + "failover = " + failover + "\n" + "cdnname = " + "" + "\n"
                + "tlsVersion = " + mTlsVersion + "\n" + "contentEncoding = " + netStatMetrics.getContentEncoding() + "\n"
                + "finishedReason = " + (netStatMetrics.getFinishedReason() == 0 ? "sucess"
                : (netStatMetrics.getFinishedReason() == 2 ? "cancel" : "fail")) + "\n"
                + (netStatMetrics.getException() != null ? "errMsg = " + netStatMetrics.getException().toString() : ""));
    }

    private void handleCallFailed(Call call, IOException ex) {
        // Canceled calls and listeners built with closeWhenTimeout false never mark the
        // connection.
        if (ex == null || !mCloseWhenTimeout || call.isCanceled()) {
            return;
        }
        LogUtil.d(TAG, "handleCallFailed: " + ex.getMessage());
        final RealConnection realConnection = mRealConnectionRef == null ? null : mRealConnectionRef.get();
        if (realConnection == null) {
            return;
        }
        // Only socket timeouts mark the connection; noNewStreams makes OkHttp stop giving it new
        // exchanges, so later requests open another connection.
        if (ex instanceof SocketTimeoutException) {
            // 超时的连接不再复用，修改时持有连接池的锁
            final ConnectionPool pool = getConnectionPool(realConnection);
            // When the pool cannot be read, the flag is still set, just without the lock.
            if (pool == null) {
                realConnection.noNewStreams = true;
                LogUtil.e(TAG, "pool is null sockettimeout connection onNewStreams set true");
            } else {
                synchronized (pool) {
                    realConnection.noNewStreams = true;
                    LogUtil.e(TAG, "sockettimeout connection onNewStreams set true");
                }
            }
        }
    }

    @Nullable private ConnectionPool getConnectionPool(RealConnection realConnection) {
        try {
            // Reads RealConnection's private connectionPool field by reflection; any failure, such
            // as the field being absent, is printed and yields null.
            Field field = realConnection.getClass().getDeclaredField("connectionPool");
            field.setAccessible(true);
            return (ConnectionPool) field.get(realConnection);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
