package com.ixsadex.connectors.servicenow.wrapper;

import java.util.List;

import org.apache.http.Header;

/**
 * Wrapper for representing a ServiceNow HTTP Response including the body
 */
public class ServiceNowResponseWrapper {
	/**
	 * Public mutable fields with no validation; body and headers may be null until set.
	 */
	public int httpStatus;
	public byte[] body;
	public List<Header> headers;
}
