/*
 * Holds a raw response body as bytes together with its HTTP status code.
 */
package com.ixsadex.connectors.jive.wrapper;

public class JiveResponseWrapper
{
    public byte[] body;
    public int httpStatus;
}
