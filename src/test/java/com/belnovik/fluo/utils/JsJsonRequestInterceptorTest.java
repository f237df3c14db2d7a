package com.belnovik.fluo.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpRequest;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.concurrent.SettableListenableFuture;

@SuppressWarnings("deprecation")
class JsJsonRequestInterceptorTest {

    private static MediaType replyLabelled(String contentType) throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.CONTENT_TYPE, contentType);
        ClientHttpResponse response = new ClientHttpResponse() {
            @Override
            public HttpStatus getStatusCode() {
                return HttpStatus.OK;
            }

            @Override
            public int getRawStatusCode() {
                return 200;
            }

            @Override
            public String getStatusText() {
                return "OK";
            }

            @Override
            public void close() {
            }

            @Override
            public InputStream getBody() {
                return new ByteArrayInputStream("{}".getBytes());
            }

            @Override
            public HttpHeaders getHeaders() {
                return headers;
            }
        };
        HttpRequest request = new HttpRequest() {
            @Override
            public String getMethodValue() {
                return "GET";
            }

            @Override
            public HttpMethod getMethod() {
                return HttpMethod.GET;
            }

            @Override
            public URI getURI() {
                return URI.create("http://localhost/settings");
            }

            @Override
            public HttpHeaders getHeaders() {
                return new HttpHeaders();
            }
        };
        return new JsJsonRequestInterceptor().intercept(request, new byte[0], (req, body) -> {
            SettableListenableFuture<ClientHttpResponse> future = new SettableListenableFuture<>();
            future.set(response);
            return future;
        }).get().getHeaders().getContentType();
    }

    @Test
    void onlyAnExactJavaScriptLabelIsReadAsJson() throws Exception {
        assertEquals(MediaType.APPLICATION_JSON, replyLabelled("application/javascript"));
        assertEquals(MediaType.parseMediaType("application/javascript;charset=UTF-8"),
                replyLabelled("application/javascript;charset=UTF-8"));
        assertEquals(MediaType.TEXT_PLAIN, replyLabelled("text/plain"));
    }
}
