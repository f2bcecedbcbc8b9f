package com.ixsadex.connectors.salesforce.dto;

/**
 * Wrapper for the object listing, keyed in the nested map.
 */
public class SalesforceSObjectList extends SalesforceBaseDTO {

	private SalesforceSObjectMap sobjects;

	/**
	 * @return the sobjects
	 */
	public SalesforceSObjectMap getSobjects() {
		return sobjects;
	}

	/**
	 * @param sobjects
	 *            the sobjects to set
	 */
	public void setSobjects(SalesforceSObjectMap sobjects) {
		this.sobjects = sobjects;
	}

}
