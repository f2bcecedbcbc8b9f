package com.ixsadex.connectors.servicenow.wrapper;

/**
 * Wrapper for representing a set of Group ACLs associated with a ServiceNow Record
 */
public class ServiceNowGroupsWrapper extends ServiceNowBaseListWrapper {
	/**
	 * Shares the base class's read-only behaviour; only the type tells these sets apart.
	 */
	private static final long serialVersionUID = 1L;
}
