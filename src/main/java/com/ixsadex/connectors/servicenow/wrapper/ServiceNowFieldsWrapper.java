package com.ixsadex.connectors.servicenow.wrapper;

import java.util.HashMap;

/**
 * Wrapper for representing all ServiceNow configured Fields
 */
public class ServiceNowFieldsWrapper extends HashMap<String, String> {
	/**
	 * Keys and values are both strings; this holds the same serialVersionUID as the tables
	 * wrapper.
	 */
	private static final long serialVersionUID = -2992225892255124583L;
}
