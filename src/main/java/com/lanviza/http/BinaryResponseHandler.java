/*
 * Handles responses as raw bytes. handleResponse needs exactly one Content-Type header whose value
 * matches an allowed type. It then buffers the entity and posts success for a status below 300, or
 * failure otherwise. Messages pass through the base class's handler and return through
 * dispatchMessage. That method sends success to onSuccess(byte[]) and turns failure bodies into
 * text for onFailure.
 */
package com.lanviza.http;

import android.os.Message;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.util.EntityUtils;

public class BinaryResponseHandler extends ResponseHandler {

	/**
	 * This field is static, so the array constructor replaces the allowed types for every
	 * instance, not only the new one.
	 */
	private static String[] ALLOWED_CONTENT_TYPES = new String[] { "image/jpeg",
		"image/png" };

	public BinaryResponseHandler() {
		super();
	}

	public BinaryResponseHandler(String[] allowedContentTypes) {
		this();
		ALLOWED_CONTENT_TYPES = allowedContentTypes;
	}

	/**
	 * Override point; by default the data is ignored.
	 */
	public void onSuccess(byte[] binaryData) {
	}

	protected void sendSuccessMessage(byte[] responseBody) {
		sendMessage(obtainMessage(MESSAGE_SUCCESS, responseBody));
	}

	@Override
	protected void sendFailureMessage(Throwable e, byte[] responseBody) {
		sendMessage(obtainMessage(MESSAGE_FAILURE, new Object[] { e,
				responseBody }));
	}

	protected void handleSuccess(byte[] responseBody) {
		onSuccess(responseBody);
	}

	protected void handleFailure(Throwable e, byte[] responseBody) {
		// The bytes become a String in the platform default charset before they reach onFailure.
		onFailure(e, responseBody != null ? new String(responseBody) : null);
	}

	@Override
	protected void dispatchMessage(Message msg) {
		Object[] response;
		switch (msg.what) {
		case MESSAGE_SUCCESS:
			handleSuccess((byte[]) msg.obj);
			break;
		case MESSAGE_FAILURE:
			response = (Object[]) msg.obj;
			// AsyncRequest sends an unresolved host's failure with a text body.
			handleFailure((Throwable) response[0], response[1] instanceof String ? ((String) response[1]).getBytes() : (byte[]) response[1]);
			break;
		default:
			// Start and finish messages fall through to the base class.
			super.dispatchMessage(msg);

		}
	}

	@Override
	void handleResponse(HttpResponse response) {
		byte[] responseBody = null;
		StatusLine status = response.getStatusLine();
		Header[] contentTypeHeaders = response.getHeaders("Content-Type");
		// A missing header, or more than one, fails before the body is read, and the failure
		// carries a null body.
		if (contentTypeHeaders.length != 1) {
			sendFailureMessage(new HttpResponseException(status
					.getStatusCode(),
					"None, or more than one, Content-Type Header found!"),
					(byte[]) null);
			return;
		}
		Header contentTypeHeader = contentTypeHeaders[0];
		boolean foundAllowedContentType = false;
		for (String anotherAllowedContentType : BinaryResponseHandler.ALLOWED_CONTENT_TYPES) {
			// The comparison is exact and case-sensitive, so "image/png; charset=x" or "IMAGE/PNG"
			// is rejected.
			if (anotherAllowedContentType.equals(contentTypeHeader.getValue())) {
				foundAllowedContentType = true;
			}
		}
		if (!foundAllowedContentType) {
			sendFailureMessage(new HttpResponseException(status
					.getStatusCode(), "Content-Type not allowed!"), (byte[]) null);
			return;
		}
		try {
			HttpEntity entity = null;
			HttpEntity temp = response.getEntity();
			if (temp != null) {
				entity = new BufferedHttpEntity(temp);
				responseBody = EntityUtils.toByteArray(entity);
			}
		} catch (IOException e) {
			sendFailureMessage(e, (byte[]) null);
			return;
		}

		// Statuses of 300 and above count as failures but still carry the buffered bytes. For
		// example, a 404 with an allowed type posts its body along with the reason phrase.
		if (status.getStatusCode() >= 300) {
			sendFailureMessage(new HttpResponseException(status
					.getStatusCode(), status.getReasonPhrase()),
					responseBody);
		} else {
			sendSuccessMessage(responseBody);
		}
	}

}
