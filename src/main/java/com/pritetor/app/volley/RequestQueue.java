/*
 * Owns the pending-request set and a blocking FIFO that a fixed number of dispatcher threads
 * share. add records a request in both. Each dispatcher takes the next request, runs it through
 * the Network, parses the answer and hands the result or error to the ResponseDelivery, whose run
 * later calls finish to drop it from the set. start must be called before anything is dispatched,
 * and cancellation only sets a flag that is checked again at delivery.
 */
package com.pritetor.app.volley;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs added requests on background (daemon) dispatcher threads, first come first served, and posts
 * their answers through the delivery. It keeps no response cache: every request goes to the network.
 */
public class RequestQueue {
	private static final int DEFAULT_NETWORK_THREAD_POOL_SIZE = 4;

	/** Requests added and not yet delivered or dropped; cancelAll looks here. */
	private final Set<Request<?>> mCurrentRequests = new HashSet<Request<?>>();
	/**
	 * Unbounded, so add never blocks; dispatchers wait in take while it is empty.
	 */
	private final BlockingQueue<Request<?>> mNetworkQueue = new LinkedBlockingQueue<Request<?>>();
	private final Network mNetwork;
	private final ResponseDelivery mDelivery;
	private final Thread[] mDispatchers;

	public RequestQueue(Network network, int threadPoolSize, ResponseDelivery delivery) {
		mNetwork = network;
		mDelivery = delivery;
		// Only the array is made here; the threads are created by start().
		mDispatchers = new Thread[threadPoolSize];
	}

	/** Delivers on the main looper. */
	public RequestQueue(Network network) {
		this(network, DEFAULT_NETWORK_THREAD_POOL_SIZE, new ExecutorDelivery(new Handler(Looper.getMainLooper())));
	}

	public void start() {
		for (int i = 0; i < mDispatchers.length; i++) {
			mDispatchers[i] = new Thread(new Runnable() {
				@Override
				public void run() {
					dispatch();
				}
			}, "Volley-NetworkDispatcher-" + i);
			// Daemon threads do not keep the process's JVM alive on their own.
			mDispatchers[i].setDaemon(true);
			mDispatchers[i].start();
		}
	}

	/** Stops the dispatchers and cancels every request still pending. */
	public void stop() {
		// Entries are null when start() was never called; the interrupt ends a dispatcher that is
		// waiting in take.
		for (Thread dispatcher : mDispatchers) {
			if (dispatcher != null) {
				dispatcher.interrupt();
			}
		}
		synchronized (mCurrentRequests) {
			for (Request<?> request : mCurrentRequests) {
				request.cancel();
			}
		}
	}

	public <T> Request<T> add(Request<T> request) {
		// The queue is attached first, so the request can report its finish.
		request.setRequestQueue(this);
		synchronized (mCurrentRequests) {
			// Recorded in the set before it reaches the network queue, so a dispatcher cannot
			// finish and remove it before it is added, which would leave it in the set.
			mCurrentRequests.add(request);
		}
		mNetworkQueue.add(request);
		return request;
	}

	/** Cancels every pending request whose tag equals the given one; none of them is delivered. */
	public void cancelAll(Object tag) {
		if (tag == null) {
			return;
		}
		synchronized (mCurrentRequests) {
			// Runs under the set's lock, so a finish on another thread waits until this loop ends.
			for (Request<?> request : mCurrentRequests) {
				if (tag.equals(request.getTag())) {
					request.cancel();
				}
			}
		}
	}

	void finish(Request<?> request) {
		synchronized (mCurrentRequests) {
			mCurrentRequests.remove(request);
		}
	}

	private void dispatch() {
		while (true) {
			Request<?> request;
			try {
				request = mNetworkQueue.take();
			} catch (InterruptedException e) {
				return;
			}
			// A request cancelled while waiting skips the network and is finished here, since no
			// delivery will finish it.
			if (request.isCanceled()) {
				request.finish();
				continue;
			}
			try {
				NetworkResponse networkResponse = mNetwork.performRequest(request);
				mDelivery.postResponse(request, request.parseNetworkResponse(networkResponse));
			} catch (VolleyError error) {
				mDelivery.postError(request, error);
			} catch (Exception e) {
				// Anything else, such as the RuntimeException that BasicNetwork throws for a bad
				// URL or one from a parser, is wrapped, so the dispatcher keeps running and the
				// request still gets an error.
				mDelivery.postError(request, new VolleyError(e));
			}
		}
	}
}
