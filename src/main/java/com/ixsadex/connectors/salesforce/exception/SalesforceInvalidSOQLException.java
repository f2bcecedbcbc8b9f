/*
 * A checked exception for a rejected SOQL query; validation catches it and turns its message into
 * a ValidationError.
 */
package com.ixsadex.connectors.salesforce.exception;

public class SalesforceInvalidSOQLException extends Exception {

    private static final long serialVersionUID = 7267185833817238293L;


    public SalesforceInvalidSOQLException(String message) {
        super(message);
    }

    public SalesforceInvalidSOQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
