/*
 * MongodbConnector.run catches this checked exception on its own, setting state STOPPED rather
 * than EXCEPTION; its finally still closes the Mongo connection and notifies listeners.
 */
package com.ixsadex.mongodb.exceptions;

public class InitialSyncInterruptedException extends Exception {

	private static final long serialVersionUID = 5038715562084060677L;

	public InitialSyncInterruptedException() {
		super();
	}

	public InitialSyncInterruptedException(String msg) {
		super(msg);
	}

	public InitialSyncInterruptedException(Throwable t) {
		super(t);
	}

	public InitialSyncInterruptedException(String msg, Throwable t) {
		super(msg, t);
	}
}
