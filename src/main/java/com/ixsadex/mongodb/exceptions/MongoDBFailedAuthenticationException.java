/*
 * Checked exception; if one reaches MongodbConnector.run it falls to the Throwable catch, which
 * reports it to every status listener and sets state EXCEPTION.
 */
package com.ixsadex.mongodb.exceptions;

/**
 * Thrown when the authentication with MongoDB fails
 */

public class MongoDBFailedAuthenticationException extends Exception {

	private static final long serialVersionUID = 5218711623624371607L;

	public MongoDBFailedAuthenticationException() {
		super();
	}

	public MongoDBFailedAuthenticationException(String msg) {
		super(msg);
	}

	public MongoDBFailedAuthenticationException(Throwable t) {
		super(t);
	}

	public MongoDBFailedAuthenticationException(String msg, Throwable t) {
		super(msg, t);
	}

}
