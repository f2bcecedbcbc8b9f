/*
 * A HashMap of string keys to values, with no behavior of its own.
 */
package com.ixsadex.connectors.salesforce.dto;

import java.util.HashMap;

public class SalesforceRecordsDTO extends HashMap<String, Object> {
    private static final long serialVersionUID = -183131500912978878L;
}
