/*
 * Declares an empty public class that holds no state or behavior.
 */
package com.ixsadex.connectors.jive;

public class JivePageProducer {}
