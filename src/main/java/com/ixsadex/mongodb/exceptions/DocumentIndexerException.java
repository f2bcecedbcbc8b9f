/*
 * Checked exception; its four constructors pass an optional message and cause to Exception.
 */
package com.ixsadex.mongodb.exceptions;

public class DocumentIndexerException extends Exception {

	private static final long serialVersionUID = 8651816599817066764L;

	public DocumentIndexerException() {
		super();
	}

	public DocumentIndexerException(String msg) {
		super(msg);
	}

	/**
	 * The detail message becomes the cause's toString, or null when the cause is null.
	 */
	public DocumentIndexerException(Throwable t) {
		super(t);
	}

	public DocumentIndexerException(String msg, Throwable t) {
		super(msg, t);
	}

}
