package com.ixsadex.connectors.servicenow.wrapper;

/**
 * Wrapper for representing a set of Roles associated with a ServiceNow Record
 */
public class ServiceNowRoleWrapper extends ServiceNowBaseListWrapper {
	/**
	 * Shares the base class's read-only behaviour; only the type tells these sets apart.
	 */
	private static final long serialVersionUID = 1L;
}
