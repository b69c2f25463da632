/*
 * Logs OkHttp call lifecycle events to standard output, each line giving the seconds since the
 * most recent callStart and then the event name. Every overridden callback funnels into
 * printEvent, which owns the single stored start timestamp. callStart resets that timestamp, so an
 * instance shared by overlapping calls measures every event against whichever call started last.
 */
package com.galsaro.blueiris.library;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpEventListener extends EventListener {

    private static final String TAG = "OkHttpEventListener";
    /**
     * Nanosecond timestamp of the last callStart. It stays 0 until one arrives, so any earlier
     * event prints the raw System.nanoTime value converted to seconds.
     */
    private long callStartNanos;

    /**
     * Takes the current time, first resetting the baseline when the event is callStart so that
     * callStart itself prints 0.000. Example: callStart at 5,000,000,000 ns and dnsEnd at
     * 6,250,000,000 ns give 1,250,000,000 ns, which prints as "1.250 dnsEnd".
     */
    private void printEvent(String name) {
        long nowNanos = System.nanoTime();
        if (name.equals("callStart")) {
            callStartNanos = nowNanos;
        }
        long elapsedNanos = nowNanos - callStartNanos;

        // Dividing by 1e9 turns nanoseconds into seconds, and three decimals give millisecond
        // resolution; the line goes to System.out, not to the Android log.
        System.out.printf("%.3f %s%n", elapsedNanos / 1000000000d, name);
    }

    @Override
    public void callStart(Call call) {
        printEvent("callStart");
    }

    @Override
    public void callEnd(Call call) {
        printEvent("callEnd");
    }

    @Override
    public void dnsStart(Call call, String domainName) {
        printEvent("dnsStart");
    }

    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        printEvent("dnsEnd");
    }

	/**
	 * From here on, each override calls the base EventListener method first, which is empty in
	 * OkHttp, and then logs. The parameters are never read, so only the event name and its timing
	 * are recorded.
	 */
	@Override
	public void cacheConditionalHit(Call call, Response cachedResponse) {
		super.cacheConditionalHit(call, cachedResponse);
		printEvent("cacheConditionalHit");
	}

	@Override
	public void cacheHit(Call call, Response response) {
		super.cacheHit(call, response);
		printEvent("cacheHit");
	}

	@Override
	public void cacheMiss(Call call) {
		super.cacheMiss(call);
		printEvent("cacheMiss");
	}

	/**
	 * In OkHttp, callFailed takes the place of callEnd, so a failed call prints this as its last
	 * line.
	 */
	@Override
	public void callFailed(Call call, IOException ioe) {
		super.callFailed(call, ioe);
		printEvent("callFailed");
	}

	@Override
	public void canceled(Call call) {
		super.canceled(call);
		printEvent("canceled");
	}

	@Override
	public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
		super.connectEnd(call, inetSocketAddress, proxy, protocol);
		printEvent("connectEnd");
	}

	@Override
	public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
		super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
		printEvent("connectFailed");
	}

	@Override
	public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
		super.connectStart(call, inetSocketAddress, proxy);
		printEvent("connectStart");
	}

	@Override
	public void connectionAcquired(Call call, Connection connection) {
		super.connectionAcquired(call, connection);
		printEvent("connectionAcquired");
	}

	@Override
	public void connectionReleased(Call call, Connection connection) {
		super.connectionReleased(call, connection);
		printEvent("connectionReleased");
	}

	@Override
	public void proxySelectEnd(Call call, HttpUrl url, List<Proxy> proxies) {
		super.proxySelectEnd(call, url, proxies);
		printEvent("proxySelectEnd");
	}

	@Override
	public void proxySelectStart(Call call, HttpUrl url) {
		super.proxySelectStart(call, url);
		printEvent("proxySelectStart");
	}

	@Override
	public void requestBodyEnd(Call call, long byteCount) {
		super.requestBodyEnd(call, byteCount);
		printEvent("requestBodyEnd");
	}

	@Override
	public void requestBodyStart(Call call) {
		super.requestBodyStart(call);
		printEvent("requestBodyStart");
	}

	@Override
	public void requestFailed(Call call, IOException ioe) {
		super.requestFailed(call, ioe);
		printEvent("requestFailed");
	}

	@Override
	public void requestHeadersEnd(Call call, Request request) {
		super.requestHeadersEnd(call, request);
		printEvent("requestHeadersEnd");
	}

	@Override
	public void requestHeadersStart(Call call) {
		super.requestHeadersStart(call);
		printEvent("requestHeadersStart");
	}

	@Override
	public void responseBodyEnd(Call call, long byteCount) {
		super.responseBodyEnd(call, byteCount);
		printEvent("responseBodyEnd");
	}

	@Override
	public void responseBodyStart(Call call) {
		super.responseBodyStart(call);
		printEvent("responseBodyStart");
	}

	@Override
	public void responseFailed(Call call, IOException ioe) {
		super.responseFailed(call, ioe);
		printEvent("responseFailed");
	}

	@Override
	public void responseHeadersEnd(Call call, Response response) {
		super.responseHeadersEnd(call, response);
		printEvent("responseHeadersEnd");
	}

	@Override
	public void responseHeadersStart(Call call) {
		super.responseHeadersStart(call);
		printEvent("responseHeadersStart");
	}

	@Override
	public void satisfactionFailure(Call call, Response response) {
		super.satisfactionFailure(call, response);
		printEvent("satisfactionFailure");
	}

	@Override
	public void secureConnectEnd(Call call, Handshake handshake) {
		super.secureConnectEnd(call, handshake);
		printEvent("secureConnectEnd");
	}

	@Override
	public void secureConnectStart(Call call) {
		super.secureConnectStart(call);
		printEvent("secureConnectStart");
	}


}
