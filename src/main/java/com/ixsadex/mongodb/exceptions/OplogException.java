package com.ixsadex.mongodb.exceptions;

/**
 * This exception is thrown when the oplog stops working correctly
 */

public class OplogException extends Exception {

	private static final long serialVersionUID = 7815248487750074397L;

	/**
	 * A checked exception for general oplog failures, separate from OplogOutOfSyncException.
	 */
	public OplogException() {
		super();
	}

	public OplogException(String msg) {
		super(msg);
	}

	public OplogException(Throwable t) {
		super(t);
	}

	public OplogException(String msg, Throwable t) {
		super(msg, t);
	}
}
