package com.ixsadex.connectors.servicenow.wrapper;

import java.util.HashMap;

/**
 * Wrapper for representing all ServiceNow configured Tables
 */
public class ServiceNowTablesWrapper extends HashMap<String, Void> {
	/**
	 * Only keys carry meaning, because a Void value can only be null.
	 */
	private static final long serialVersionUID = -2992225892255124583L;
}
