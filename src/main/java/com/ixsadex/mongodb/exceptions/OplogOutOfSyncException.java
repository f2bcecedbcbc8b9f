package com.ixsadex.mongodb.exceptions;

/**
 * This exception is thrown when the oplog stops working correctly
 */

public class OplogOutOfSyncException extends Exception {

	private static final long serialVersionUID = -1029662098312066837L;

	/**
	 * Not a subclass of OplogException, so catching OplogException does not catch this.
	 */
	public OplogOutOfSyncException() {
		super();
	}

	public OplogOutOfSyncException(String msg) {
		super(msg);
	}

	public OplogOutOfSyncException(Throwable t) {
		super(t);
	}

	public OplogOutOfSyncException(String msg, Throwable t) {
		super(msg, t);
	}
}
