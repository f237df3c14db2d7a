/*
 * Wraps an asynchronous REST call so that, once the response arrives, a body labelled
 * application/javascript is relabelled application/json, letting JSON converters read it. The
 * request and body are sent unchanged; the adapter edits the response headers in place and returns
 * the same response object, so any other content type passes through untouched.
 */
package com.belnovik.fluo.utils;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.MediaType;
import org.springframework.http.client.AsyncClientHttpRequestExecution;
import org.springframework.http.client.AsyncClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.util.concurrent.ListenableFutureAdapter;

@Deprecated
public class JsJsonRequestInterceptor implements AsyncClientHttpRequestInterceptor {

    private static final MediaType JS_TYPE = new MediaType("application", "javascript");

    @Override
    public ListenableFuture<ClientHttpResponse> intercept(HttpRequest request, byte[] body, AsyncClientHttpRequestExecution execution) throws IOException {
        // No header change happens here; relabelling runs only when this future completes and the
        // adapter converts its result.
        ListenableFuture<ClientHttpResponse> future = execution.executeAsync(request, body);
        return new Adapter(future);
    }

    // Relabels application/javascript responses as JSON so JSON converters accept them.
    private static class Adapter extends ListenableFutureAdapter<ClientHttpResponse, ClientHttpResponse> {

        Adapter(ListenableFuture<ClientHttpResponse> future) {
            super(future);
        }

        @Override
        protected ClientHttpResponse adapt(ClientHttpResponse response) throws ExecutionException {
            HttpHeaders headers = response.getHeaders();
            MediaType type = headers.getContentType();
            // Equality covers parameters as well, so "application/javascript;charset=UTF-8" does
            // not match, and a missing Content-Type (null) is left alone.
            if (JS_TYPE.equals(type)) {
                headers.setContentType(MediaType.APPLICATION_JSON);
            }
            return response;
        }
    }

}
