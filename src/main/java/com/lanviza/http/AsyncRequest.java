/*
 * Runs one HTTP request as a Runnable and reports to an optional ResponseHandler: a start message,
 * then the response or a failure, then finish. executeWithRetry calls sendRequest in a loop. After
 * each IOException or NullPointerException it asks the client's retry handler whether to try
 * again. An unknown host fails at once with no retry. When the retries run out, the last cause is
 * wrapped in a ConnectException. run catches it and reports a failure with a null body, typed as
 * byte[] for binary handlers.
 */
package com.lanviza.http;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;

class AsyncRequest implements Runnable {
	private final AbstractHttpClient client;
	private final ResponseHandler responseHandler;
	private final HttpContext context;
	private final HttpUriRequest request;

	private int retryCount;

	private boolean binaryResponse;

	public AsyncRequest(AbstractHttpClient client, HttpContext context,
                        HttpUriRequest request, ResponseHandler responseHandler) {
		this.client = client;
		this.context = context;
		this.request = request;
		this.responseHandler = responseHandler;

		// Decides which failure overload run uses, so a binary handler receives a byte[]-typed
		// null body.
		if (this.responseHandler instanceof BinaryResponseHandler) {
			binaryResponse = true;
		}

	}

	@Override
	public void run() {
		try {
			if (responseHandler != null) {
				responseHandler.sendStartMessage();
			}

			executeWithRetry();

			if (responseHandler != null) {
				responseHandler.sendFinishMessage();
			}

		} catch (IOException e) {
			if (responseHandler != null) {
				// On this path finish is sent before the failure, the reverse order of the success
				// path.
				responseHandler.sendFinishMessage();
				if (this.binaryResponse) {
					responseHandler
							.sendFailureMessage(e, (byte[]) null);
				} else {
					responseHandler.sendFailureMessage(e, (String) null);
				}
			}
		}
	}

	private void sendRequest() throws IOException {

		// Interruption is checked before and after executing, so a cancelled thread passes no
		// response to the handler.
		if (!Thread.currentThread().isInterrupted()) {
			HttpResponse response = client.execute(request, context);
			if (!Thread.currentThread().isInterrupted()) {
				if (responseHandler != null) {
					responseHandler.handleResponse(response);
				}
			}
		}
	}

	private void executeWithRetry() throws IOException {

		IOException cause = null;
		HttpRequestRetryHandler retryHandler = client
				.getHttpRequestRetryHandler();

		boolean retry = true;
		while (retry) {
			try {
				this.sendRequest();
				return;
			} catch (UnknownHostException e) {
				if (responseHandler != null) {

					responseHandler.sendFailureMessage(e,
							"can't resolve host");
				}
				return;
			} catch (IOException e) {
				cause = e;
				// The pre-incremented count tells the retry handler which attempt just failed.
				// Once it answers false, the loop exits to the throw below.
				retry = retryHandler.retryRequest(cause, ++retryCount,
						context);
			} catch (NullPointerException e) {
				// A NullPointerException from the client becomes an IOException, so it goes
				// through the same retry decision.
				cause = new IOException("NPE in HttpClient" + e.getMessage());
				retry = retryHandler.retryRequest(cause, ++retryCount,
						context);
			}
		}

		ConnectException ex = new ConnectException();
		ex.initCause(cause);
		throw ex;
	}

}
