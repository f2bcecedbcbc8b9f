/*
 * Holds the access and refresh token strings from an OAuth response.
 */
package com.ixsadex.connectors.jive.wrapper;

public class JiveOauthResponseWrapper
{
    public String access_token;
    public String refresh_token;
}
