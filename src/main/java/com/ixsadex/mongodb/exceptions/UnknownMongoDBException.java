package com.ixsadex.mongodb.exceptions;

import java.net.UnknownHostException;

/**
 * Thrown when the MongoDB server is either unknown or could not be found
 *
 */
public class UnknownMongoDBException extends UnknownHostException {

	/**
	 * Extends UnknownHostException, so handlers for UnknownHostException or IOException also catch
	 * it.
	 */
	private static final long serialVersionUID = -2117902895445848911L;

	public UnknownMongoDBException() {
		super();
	}

	public UnknownMongoDBException(String msg) {
		super(msg);
	}

	/**
	 * The cause is attached through initCause, which may be called only once per instance.
	 */
	public UnknownMongoDBException(Throwable t) {
		super();
		// UnknownHostException has no constructor taking a cause
		initCause(t);
	}

	public UnknownMongoDBException(String msg, Throwable t) {
		super(msg);
		initCause(t);
	}

}
