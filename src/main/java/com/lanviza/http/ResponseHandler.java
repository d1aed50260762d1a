/*
 * Turns an HTTP response into callbacks. handleResponse reads the body as UTF-8 text, unzipping it
 * when the entity declares gzip, and sends a success or failure message. Messages go through a
 * Handler bound to the constructing thread's Looper, so callbacks run on that thread. With no
 * Looper, they are dispatched at once on the calling thread. dispatchMessage maps the four message
 * kinds to onStart, onFinish, onSuccess and onFailure, which subclasses override. Every one of
 * these does nothing by default.
 */
package com.lanviza.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.ByteArrayBuffer;

public class ResponseHandler {

	protected static final int MESSAGE_SUCCESS = 0;
	protected static final int MESSAGE_FAILURE = 1;

	protected static final int MESSAGE_START = 2;
	protected static final int MESSAGE_FINISH = 3;


    private static final String GZIP_ENCODING = "gzip";

    /**
     * This is null when the handler is built on a thread without a Looper. sendMessage and
     * obtainMessage then skip it.
     */
    private Handler handler;

	public void onStart() {
	}

	public void onFinish() {
	}

	public void onSuccess(String content) {
	}

	public void onFailure(Throwable error, String content) {
    }


	public ResponseHandler() {
		if (Looper.myLooper() != null) {
			// The no-argument Handler binds to the current thread's Looper, which the check above
			// ensures exists.
			this.handler = new Handler() {
				@Override
				public void handleMessage(Message message) {
					ResponseHandler.this.dispatchMessage(message);
				}
			};
		}



	}

	protected void sendSuccessMessage(String responseBody) {
		sendMessage(obtainMessage(MESSAGE_SUCCESS, responseBody));
	}

	protected void sendFailureMessage(Throwable e, String responseBody) {
		sendMessage(obtainMessage(MESSAGE_FAILURE, new Object[] { e,
				responseBody }));
	}

	/**
	 * A byte[] body is decoded to text in dispatchMessage, so onFailure only ever receives a
	 * String or null.
	 */
	protected void sendFailureMessage(Throwable e, byte[] responseBody) {
		sendMessage(obtainMessage(MESSAGE_FAILURE, new Object[] { e,
				responseBody }));
	}

	protected void sendStartMessage() {
		sendMessage(obtainMessage(MESSAGE_START, null));
	}

	protected void sendFinishMessage() {
		sendMessage(obtainMessage(MESSAGE_FINISH, null));
	}

	protected void handleSuccess(String responseBody) {
		onSuccess(responseBody);
	}

	protected void handleFailure(Throwable e, String responseBody) {
		onFailure(e, responseBody);
	}

	protected void dispatchMessage(Message msg) {

		switch (msg.what) {
		case MESSAGE_SUCCESS:
			handleSuccess((String) msg.obj);
			break;

		case MESSAGE_FAILURE:
			// Failure payload is {Throwable, body}; the body may be null, text, or bytes (the byte[]
			// overload), which are decoded with the platform default charset.
			Object[] response = (Object[]) msg.obj;
			handleFailure((Throwable) response[0], response[1] instanceof byte[] ? new String((byte[]) response[1]) : (String) response[1]);
			break;
		case MESSAGE_START:
			onStart();
			break;
		case MESSAGE_FINISH:
			onFinish();
			break;

		}
	}

	protected void sendMessage(Message msg) {
		if (handler != null) {
			handler.sendMessage(msg);
		} else {
			dispatchMessage(msg);
		}
	}

	protected Message obtainMessage(int responseMessage, Object response) {
		Message msg;
		if (handler != null) {
			msg = this.handler.obtainMessage(responseMessage, response);
		} else {
			// A plain Message is enough here, because sendMessage dispatches it directly instead
			// of queuing it.
			msg = new Message();
			msg.what = responseMessage;
			msg.obj = response;
		}

		return msg;
	}

	void handleResponse(HttpResponse response) {

		StatusLine status = response.getStatusLine();
		String responseBody = null;

		try {
			HttpEntity entity = null;

			if (response.getEntity() != null) {
				entity = response.getEntity();
				// The body is always decoded as UTF-8, whatever charset the response declares.
				responseBody = readEntity(entity, HTTP.UTF_8);
			}
		} catch (IOException e) {
			sendFailureMessage(e, (String) null);
			return;
		}

		// Any status of 300 or more is a failure, and the body, possibly null, is still passed
		// along.
		if (status.getStatusCode() >= 300) {
			sendFailureMessage(new HttpResponseException(status
					.getStatusCode(), status.getReasonPhrase()),
					responseBody);

		} else {
			sendSuccessMessage(responseBody);
		}

	}

	private String readEntity(HttpEntity entity, String encoding) throws IOException {

		InputStream responseStream = entity.getContent();
		if (responseStream == null)
			return null;
		long contentLength = entity.getContentLength();
		// Lengths above Integer.MAX_VALUE cannot size the int buffer below, so they are rejected
		// before any reading.
		if (contentLength > Integer.MAX_VALUE) {
			responseStream.close();
			throw new IllegalArgumentException(
					"HTTP entity too large to be buffered in memory");
		}


		Header encodingHeader = entity.getContentEncoding();
		if (encodingHeader != null ) {
			HeaderElement[] encodings = encodingHeader.getElements();

			for (HeaderElement element : encodings) {
				// The name match ignores case, so "GZIP" also turns on decompression.
				if (element.getName().equalsIgnoreCase(GZIP_ENCODING)) {

					responseStream = new GZIPInputStream(responseStream);
				}
			}
		}


		// An unknown length (-1) falls back to 4096, and the buffer grows as needed either way.
		// With gzip, the declared length is the compressed size, so it only seeds the capacity.
		int capacity = (int) contentLength;
		if (contentLength < 0) {
			capacity = 4096;
		}

		String result = null;
		try {
			ByteArrayBuffer buffer = new ByteArrayBuffer(capacity);

			byte[] chunk = new byte[BUFFER_SIZE];
			int count;

			while ((count = responseStream.read(chunk)) != -1) {
				// An interrupt stops reading early, and whatever was read so far is still decoded
				// and returned.
				if (Thread.currentThread().isInterrupted()) {
					break;
				}

				buffer.append(chunk, 0, count);
			}
			responseStream.close();
			byte[] rawData = buffer.toByteArray();

			result = new String(rawData, encoding);

		} catch (IOException e) {
			responseStream.close();
			throw e;
		} catch (OutOfMemoryError e) {
			// Running out of memory is rethrown as an IOException, so handleResponse turns it into
			// a failure message.
			System.gc();
			responseStream.close();
			throw new IOException("File too large to fit into available memory");
		}
		return result;
	}

	/**
	 * This is the size of each read chunk, separate from the starting buffer capacity.
	 */
	private static final int BUFFER_SIZE = 4096;
}
