package com.ixsadex.connectors.anda.type;

/**
 * One digest-auth row: the same properties as a basic-auth row.
 */
public class DigestAuthConfig extends BasicAuthConfig {
}
