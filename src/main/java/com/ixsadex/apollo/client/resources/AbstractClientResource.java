package com.ixsadex.apollo.client.resources;

/**
 * A service's REST interface, as its clients and its server resource share it.
 */
public interface AbstractClientResource {
}
