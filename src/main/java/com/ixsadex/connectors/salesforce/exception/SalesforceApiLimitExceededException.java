/*
 * A checked exception that carries only a message, or a message with a cause; it adds no fields or
 * behavior of its own.
 */
package com.ixsadex.connectors.salesforce.exception;

public class SalesforceApiLimitExceededException extends Exception {

    private static final long serialVersionUID = 7267185833817238293L;

    public SalesforceApiLimitExceededException(String message) {
        super(message);
    }

    public SalesforceApiLimitExceededException(String message, Throwable cause) {
        super(message, cause);
    }
}
