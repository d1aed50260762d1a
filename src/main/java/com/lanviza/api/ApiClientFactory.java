/*
 * Returns a new ApiClient for the given base URL on every call.
 */
package com.lanviza.api;

public class ApiClientFactory {
    public ApiClient create(String baseUrl) {
        return new ApiClient(baseUrl);
    }
}
