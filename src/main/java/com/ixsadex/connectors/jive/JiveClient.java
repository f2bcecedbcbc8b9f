/*
 * Declares an HTTP client contract: it is started with a context, sends GET and form-encoded POST
 * requests that return wrapped responses, fetches raw bytes, accepts an access token and is then
 * shut down.
 */
package com.ixsadex.connectors.jive;

import com.google.inject.ImplementedBy;
import com.ixsadex.connectors.jive.impl.JiveRESTClient;
import com.ixsadex.connectors.jive.wrapper.JiveContext;
import com.ixsadex.connectors.jive.wrapper.JiveResponseWrapper;

import org.apache.http.client.entity.UrlEncodedFormEntity;

/**
 * Guice injects JiveRESTClient wherever this interface is requested and no explicit binding
 * exists.
 */
@ImplementedBy(JiveRESTClient.class)
public interface JiveClient {
    void start(JiveContext context);

    void shutdown();

    JiveResponseWrapper get(final String url) throws Exception;

    JiveResponseWrapper post(final String url, final String contentType, final String accept, final UrlEncodedFormEntity entity) throws Exception;

    byte[] getContentData(final String url) throws Exception;

    void setAccessToken(String accessToken);
}
