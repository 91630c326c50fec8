/*
 * Base for the request senders of one client. Subclasses give the base address, endpoint prefixes
 * and authentication, and this class builds each request, adds the header and runs it. The HTTP
 * client is created on the first request, using system properties and the optional proxy. shutdown
 * closes it, and a later request builds a fresh one. Each response is also kept as the last server
 * response, readable until the next request replaces it.
 */
package com.soldara.xray.service.impl.delegates;

import com.soldara.xray.service.impl.delegates.authentication.AuthenticationMethod;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Sends the requests of one client with its Authorization header and keeps the last response.
 */
public abstract class HttpRequestProvider {

    private final ProxyBean proxy;
    /**
     * Null before the first request and again after shutdown; read and written only inside the
     * synchronized methods.
     */
    private CloseableHttpClient httpClient;
    /**
     * Replaced by every request and never closed here; whoever receives a response from
     * doGetRequest or doPostRequest must close it.
     */
    private CloseableHttpResponse serverResponse;

    protected HttpRequestProvider(ProxyBean proxy) {
        this.proxy = proxy;
    }

    /**
     * The authentication to send, or null for anonymous requests.
     */
    protected abstract AuthenticationMethod getAuthenticationMethod();

    public abstract String getBaseUrl();

    public abstract String getEndpointImportPrefix();

    public abstract String getEndpointImportFeaturesPrefix();

    public abstract String getEndpointExportPrefix();

    public CloseableHttpResponse doGetRequest(String url) throws IOException {
        return execute(new HttpGet(url));
    }

    public CloseableHttpResponse doPostRequest(String url, HttpEntity entity) throws IOException {
        HttpPost post = new HttpPost(url);
        post.setEntity(entity);
        return execute(post);
    }

    /**
     * Synchronized so that two threads never build two clients or interleave storing the last
     * response; as a result, requests through one provider run one at a time.
     */
    private synchronized CloseableHttpResponse execute(HttpRequestBase request) throws IOException {
        // Asked for on each request, so a credential changed through a subclass setter takes
        // effect on the next call.
        AuthenticationMethod authentication = getAuthenticationMethod();
        if (authentication != null) {
            authentication.setAuthenticationHeader(request);
        }
        // A client closed by shutdown is replaced by a new one on the next request.
        if (httpClient == null) {
            // useSystemProperties lets the client pick up standard JVM network settings; an
            // explicit ProxyBean is then set on top of them.
            HttpClientBuilder builder = HttpClientBuilder.create().useSystemProperties();
            if (proxy != null) {
                builder.setProxy(proxy.getProxy());
            }
            httpClient = builder.build();
        }
        setServerResponse(httpClient.execute(request));
        return serverResponse;
    }

    /**
     * After the first call the client is null, so a second call does nothing.
     */
    public synchronized void shutdown() throws IOException {
        if (httpClient != null) {
            httpClient.close();
            httpClient = null;
        }
    }

    public CloseableHttpResponse getServerResponse() {
        return serverResponse;
    }

    public void setServerResponse(CloseableHttpResponse serverResponse) {
        this.serverResponse = serverResponse;
    }

    /**
     * The proxy that requests go through.
     */
    public static class ProxyBean {

        private final HttpHost proxy;

        /**
         * Only host and port are given, so HttpHost uses its default http scheme for the proxy.
         */
        public ProxyBean(String host, int port) {
            this.proxy = new HttpHost(host, port);
        }

        public HttpHost getProxy() {
            return proxy;
        }
    }
}
