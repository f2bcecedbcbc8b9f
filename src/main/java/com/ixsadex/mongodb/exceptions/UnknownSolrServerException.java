package com.ixsadex.mongodb.exceptions;

/**
 * Thrown when the Solr server is either unknown or could not be found
 */

public class UnknownSolrServerException extends Exception {

	private static final long serialVersionUID = 2047936808705300225L;

	/**
	 * A checked exception raised when the Solr server is unknown or cannot be found.
	 */
	public UnknownSolrServerException() {
		super();
	}

	public UnknownSolrServerException(String msg) {
		super(msg);
	}

	public UnknownSolrServerException(Throwable t) {
		super(t);
	}

	public UnknownSolrServerException(String msg, Throwable t) {
		super(msg, t);
	}
}
