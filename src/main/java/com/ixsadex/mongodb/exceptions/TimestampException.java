/*
 * Checked exception whose four constructors forward an optional message and cause unchanged to
 * Exception.
 */
package com.ixsadex.mongodb.exceptions;

public class TimestampException extends Exception {

	private static final long serialVersionUID = 2972278471078950701L;

	public TimestampException() {
		super();
	}

	public TimestampException(String msg) {
		super(msg);
	}

	public TimestampException(Throwable t) {
		super(t);
	}

	public TimestampException(String msg, Throwable t) {
		super(msg, t);
	}
}
