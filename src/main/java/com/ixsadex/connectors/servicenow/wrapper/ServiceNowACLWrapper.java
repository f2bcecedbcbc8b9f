package com.ixsadex.connectors.servicenow.wrapper;

/**
 * Wrapper for representing a set of ACLs for a ServiceNow Record
 */
public class ServiceNowACLWrapper extends ServiceNowBaseListWrapper {
	/**
	 * Each subclass declares its own serialVersionUID, since serialization checks it per class.
	 */
	private static final long serialVersionUID = 1L;
}
