package com.norsatra.utils.https;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONStringer;

/**
 * Wrapper over Apache HttpClient that returns response bodies as strings.
 */
public class RestClient {

	private static final String HTTPS_STRING = "https";
	private static RestClient instance = null;

	public static RestClient getInstance() {
		if (instance == null) {
			instance = new RestClient();
		}
		return instance;
	}

	/**
	 * Sends the JSON as a UTF-8 body. Any failure inside the try is printed and yields "", so
	 * callers cannot tell an empty reply from an error. URI.create sits outside the try, so a
	 * malformed URL throws to the caller.
	 */
	public String postRequestToServer(String urlHttps,
			JSONStringer jsonStringer) {
		String responseString = "";
		// load client instance
		HttpClient httpClient = HTTPUtils.getNewHttpClient(urlHttps
				.startsWith(HTTPS_STRING));
		// create post method
		URI newURI = URI.create(urlHttps);
		HttpPost postMethod = new HttpPost(newURI);
		try {
			// set data using json as string
			postMethod
					.setEntity(new StringEntity(jsonStringer.toString(), "UTF-8"));
			// set content type to be json
			postMethod.setHeader("Content-Type", "application/json");

			HttpResponse response = httpClient.execute(postMethod);
			InputStream inputStream = response.getEntity().getContent();
			responseString = convertStreamToString(inputStream);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return responseString;
	}

	/**
	 * Behaves like postRequestToServer, but also logs the status code and body whenever a response
	 * arrived.
	 */
	public String sendPostReq(String urlHttps, JSONStringer jsonStringer) {
		String responseString = "";
		// load client instance
		HttpClient httpClient = HTTPUtils.getNewHttpClient(urlHttps
				.startsWith(HTTPS_STRING));
		// create post method
		HttpResponse response = null;

		URI newURI = URI.create(urlHttps);
		HttpPost postMethod = new HttpPost(newURI);
		try {
			// set data using json as string
			postMethod
					.setEntity(new StringEntity(jsonStringer.toString(), "UTF-8"));
			// set content type to be json
			postMethod.setHeader("Content-Type", "application/json");

			response = httpClient.execute(postMethod);
			InputStream inputStream = response.getEntity().getContent();
			responseString = convertStreamToString(inputStream);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// response stays null if execute threw, so nothing is logged in that case.
		if (response != null) {
			Log.e("Code:-" + response.getStatusLine().getStatusCode(), "Response:-"
					+ responseString);
		}
		return responseString;
	}

	/**
	 * input stream to string
	 * 
	 * @param is
	 * @return string
	 * @throws Exception
	 */
	public static String convertStreamToString(InputStream is) throws Exception {
		// Read the stream line by line and join the lines without separators.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		// For example, a body of "{\n}" comes back as "{}".
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} finally {
			// Closed also when reading throws.
			is.close();
		}
		return sb.toString();

	}

	/**
	 * get data from server
	 * 
	 * @return response in String format
	 */
	public String getRequestFromServer(String urlHttps) {
		// Errors are printed and produce "".
		String responseString = "";
		// load HttpClient
		HttpClient httpClient = HTTPUtils.getNewHttpClient(urlHttps
				.startsWith(HTTPS_STRING));
		URI newURI = URI.create(urlHttps);

		HttpGet getMethod = new HttpGet(newURI);
		try {
			// get response from server
			HttpResponse response = httpClient.execute(getMethod);
			// extract response and extract inputstream
			InputStream inputStream = response.getEntity().getContent();
			// convert inputstream into string
			responseString = convertStreamToString(inputStream);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return responseString;
	}

}
