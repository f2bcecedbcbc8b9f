/*
 * Holds the available objects keyed by name; validation checks names with containsKey.
 */
package com.ixsadex.connectors.salesforce.dto;

import java.util.HashMap;

public class SalesforceSObjectMap extends HashMap<String, Object> {

}
