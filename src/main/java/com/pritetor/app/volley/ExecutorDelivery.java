/*
 * Carries a request's outcome from a dispatcher thread to the handler's thread. Each post wraps
 * the request, its parsed Response (or an error wrapped as one) and an optional follow-up Runnable
 * in a DeliveryRunnable. That runnable marks the request finished before it does anything else.
 */
package com.pritetor.app.volley;

import android.os.Handler;

/**
 * Posts results and errors to the thread of the given handler (the main looper in this app). A
 * request cancelled before its turn comes is dropped there.
 */
public class ExecutorDelivery implements ResponseDelivery {
	private final Handler mHandler;

	public ExecutorDelivery(Handler handler) {
		mHandler = handler;
	}

	@Override
	public void postResponse(Request<?> request, Response<?> response) {
		postResponse(request, response, null);
	}

	@Override
	public void postResponse(Request<?> request, Response<?> response, Runnable runnable) {
		mHandler.post(new DeliveryRunnable(request, response, runnable));
	}

	@Override
	public void postError(Request<?> request, VolleyError error) {
		mHandler.post(new DeliveryRunnable(request, Response.error(error), null));
	}

	@SuppressWarnings("rawtypes")
	private static class DeliveryRunnable implements Runnable {
		private final Request mRequest;
		private final Response mResponse;
		private final Runnable mRunnable;

		DeliveryRunnable(Request request, Response response, Runnable runnable) {
			mRequest = request;
			mResponse = response;
			mRunnable = runnable;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void run() {
			// Finished first, so the queue forgets the request even when it is cancelled and
			// nothing is delivered.
			mRequest.finish();
			// Checked on the handler's thread, so a cancel made after the network call but before
			// this turn still stops delivery; the follow-up runnable is skipped as well.
			if (mRequest.isCanceled()) {
				return;
			}
			if (mResponse.isSuccess()) {
				mRequest.deliverResponse(mResponse.result);
			} else {
				mRequest.deliverError(mResponse.error);
			}
			if (mRunnable != null) {
				mRunnable.run();
			}
		}
	}
}
