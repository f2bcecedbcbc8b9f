/*
 * Holds what processInstanceData reads: id field names, declared type per field, relationship
 * names.
 */
package com.ixsadex.connectors.salesforce.wrapper;

import java.util.List;
import java.util.Map;

public class SalesforceFieldsWrapper {
  public List<String> idFields;
  public Map<String, String> fieldTypeByFieldName;
  public List<String> childRelationships;
}
