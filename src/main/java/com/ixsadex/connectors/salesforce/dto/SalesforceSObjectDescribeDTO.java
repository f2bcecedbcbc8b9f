package com.ixsadex.connectors.salesforce.dto;

import java.util.List;

/**
 * Describe result for one object: its fields and its child relationships.
 */
public class SalesforceSObjectDescribeDTO extends SalesforceBaseDTO {

	private List<SalesforceDescribeFieldDTO> fields;
	private List<SalesforceChildRelationshipFieldDTO> childRelationships;

	/**
	 * @return the fields
	 */
	public List<SalesforceDescribeFieldDTO> getFields() {
		return fields;
	}

	/**
	 * @param fields
	 *            the fields to set
	 */
	public void setFields(List<SalesforceDescribeFieldDTO> fields) {
		this.fields = fields;
	}

	/**
	 * @return the childRelationships
	 */
	public List<SalesforceChildRelationshipFieldDTO> getChildRelationships() {
		return childRelationships;
	}

	/**
	 * @param childRelationships
	 *            the childRelationships to set
	 */
	public void setChildRelationships(List<SalesforceChildRelationshipFieldDTO> childRelationships) {
		this.childRelationships = childRelationships;
	}

}
