package com.ixsadex.mongodb.exceptions;

/**
 * Thrown when the user supplied a fully qualified class name that should be a DocumentConverter but could
 * not be found
 */

public class InvalidDocumentConverterClassException extends Exception {

	/**
	 * Checked, so callers must handle a bad converter class name where it is declared.
	 */
	private static final long serialVersionUID = 2047936808705300225L;

	public InvalidDocumentConverterClassException() {
		super();
	}

	public InvalidDocumentConverterClassException(String msg) {
		super(msg);
	}

	public InvalidDocumentConverterClassException(Throwable t) {
		super(t);
	}

	public InvalidDocumentConverterClassException(String msg, Throwable t) {
		super(msg, t);
	}
}
