/*
 * Converts one record, given as a map of field names to values, into a PipelineDocument whose
 * field names get a suffix chosen from the declared field type, or from the value's runtime class
 * when no type is known. processInstanceData builds the document id from the base URL and the
 * record's "Id", turns id-field values into base-URL paths, maps each non-null field, and adds
 * ACLs last. Child relationship records are not indexed; they are returned beside the document so
 * the caller can process them. getTypeAttribute separately reads the record type from the
 * "attributes" map.
 */
package com.ixsadex.connectors.salesforce.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.connectors.salesforce.wrapper.SalesforceDocumentChildWrapper;
import com.ixsadex.connectors.salesforce.wrapper.SalesforceFieldsWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SalesforceMetadataUtil {
  private static final Logger logger = LoggerFactory.getLogger(SalesforceMetadataUtil.class);
  /**
   * Used only to write unmapped map and list values as JSON text; pretty printing puts newlines
   * and indentation into that text.
   */
  private static Gson objectMapper = new GsonBuilder().setPrettyPrinting().create();

  /**
   * instanceData, fieldsHolder.idFields, fieldsHolder.fieldTypeByFieldName and acls must be
   * non-null. childRelationships may be null, and then no field is treated as a relationship.
   */
  public static SalesforceDocumentChildWrapper processInstanceData(Map<String, Object> instanceData,
                                                                   String baseURL,
                                                                   SalesforceFieldsWrapper fieldsHolder,
                                                                   Set<String> acls,
                                                                   boolean diagnosticMode) {
    SalesforceDocumentChildWrapper documentChildWrapper = new SalesforceDocumentChildWrapper();
    // With base "B" and Id "001" the id is "B/001"; a missing Id gives "B/null" through string
    // concatenation.
    PipelineDocument document = new PipelineDocument(baseURL + "/" + instanceData.get("Id"));
    documentChildWrapper.document = document;
    // Default so callers always get a list; it is replaced only when a relationship field is
    // found.
    documentChildWrapper.childRecordsData = Collections.emptyList();
    for (String fieldName : instanceData.keySet()) {
      Object value = instanceData.get(fieldName);

      // Null values add no field at all, not even an empty one.
      if (value == null) {
        continue;
      }

      if (fieldsHolder.idFields.contains(fieldName)) {
        // Id values become strings such as "B/005", stored under whatever suffix their declared
        // type selects.
        value = baseURL + "/" + value;
      }

      String fieldType = fieldsHolder.fieldTypeByFieldName.get(fieldName);

      if (fieldName.equals("object")) {
        // The "object" field is always mapped as a string, whatever type is declared for it.
        fieldType = "string";
      }

      if (fieldType == null) {
        // Needed because a switch on a null String throws NullPointerException; "unknown" matches
        // no case, so the runtime class decides the suffix.
        fieldType = "unknown";
      }

      /**
       * Fields mapping
       */
      switch (fieldType) {
        case "base64":
        case "byte":
        case "date":
        case "datetime":
        case "string":
        case "time":
        case "anytype":
        case "calculated":
        case "combobox":
        case "email":
        case "encryptedstring":
        case "id":
        case "masterrecord":
        case "phone":
        case "picklist":
        case "reference":
        case "textarea":
        case "url":
          // The value is stored as given, not converted to a String; only the suffix marks it as a
          // string field.
          document.setField(fieldName + "_s",value);
          continue;

        case "boolean":
          document.setField(fieldName + "_b",value);
          continue;

        case "double":
        case "currency":
        case "percent":
          document.setField(fieldName + "_d",value);
          continue;

        case "int":
          document.setField(fieldName + "_i",value);
          continue;

        case "multipicklist":
          // "A;B" becomes ["A","B"] under name_ss.
          document.setField(fieldName + "_ss",getList(value.toString()));
          continue;

        case "location":
          try {
            // A value that is not a map of this shape fails inside the try, is logged, and adds no
            // field. A missing key prints as "null", so latitude 1.5 alone gives "1.5,null".
            Map<String, Double> locationMap = (Map<String, Double>) value;
            String composedValue = locationMap.get("latitude") + "," + locationMap.get("longitude");
            document.setField(fieldName + "_s",composedValue);
          } catch (Throwable t) {
            logger.info("Error procesing location field {}", fieldName, t);
          }
          continue;

        case "address":
          Map<String, Object> addressMap = (Map<String, Object>) value;
          StringBuffer addressFieldValue = new StringBuffer();
          // Parts are joined with single spaces in the map's iteration order, so {street "1 Main",
          // city "Town"} gives "1 Main Town".
          for (String key : addressMap.keySet()) {
            // Parts that are not strings, such as geocoded coordinates, are left out.
            Object mapValue = addressMap.get(key);
            if (mapValue instanceof String && !((String) mapValue).isEmpty()) {
              addressFieldValue.append(addressMap.get(key)).append(" ");
            }
          }
          // Drop the trailing separator, if any part was appended
          String response = addressFieldValue.length() > 0
              ? addressFieldValue.toString().substring(0, (addressFieldValue.length()-1))
              : "";
          // An address with no usable parts is still stored, as an empty string.
          document.setField(fieldName + "_s",response);
          continue;
        default:
          // Each branch tests the runtime class; Long gets its own _l suffix, and a value of any
          // class not listed here adds no field.
          if (diagnosticMode) {
            logger.info("Unknown field type {} of class {}", fieldType, value.getClass().getName());
          }
          if (value instanceof String) {
            document.setField(fieldName + "_s",value);
          } else if (value instanceof Integer) {
            document.setField(fieldName + "_i",value);
          } else if (value instanceof Double) {
            document.setField(fieldName + "_d",value);
          } else if (value instanceof Long) {
            document.setField(fieldName + "_l",value);
          } else if (value instanceof Boolean) {
            document.setField(fieldName + "_b",value);
          } else if (value instanceof Map || value instanceof List) {
            // A relationship value is not put in the document; its "records" list becomes the
            // wrapper's child data, so with several relationship fields the last one processed
            // wins.
            if (fieldsHolder.childRelationships != null && fieldsHolder.childRelationships.contains(fieldName)) {
              /**
               * Processing relationship objects
               */
              logger.info("Found child relationship: {}", fieldName);
              List<Map<String, Object>> childRecordsList = getRecordsAttribute(value);
              if (childRecordsList != null) {
                logger.info("Found {} children for relationship {}", childRecordsList.size(), fieldName);
                documentChildWrapper.childRecordsData = childRecordsList;
              } else {
                logger.info("No child records were found");
              }
            } else {
              if (diagnosticMode) {
                logger.info("Found unknown type, adding it as text field: {}", fieldName);
              }
              // Any other map or list is kept as JSON text in a _txt field.
              String stringValue = objectMapper.toJson(value);
              document.setField(fieldName + "_txt",stringValue);
            }
          }
          continue;
      }
    }
    /**
     * We add the ACLs at the end
     */
    if (!acls.isEmpty()) {
      // The set itself is stored as a multi-valued field; an empty set adds no acl_ss field.
      document.setField("acl_ss", acls);
    }
    return documentChildWrapper;
  }

  private static List<String> getList(String value) {
    List<String> response = new ArrayList<>();
    // String.split drops trailing empty strings, so "A;B;" gives ["A","B"], while "" gives a
    // single empty string.
    String[] splitted = value.split(";");
    for (String currentValue : splitted) {
      response.add(currentValue);
    }
    return response;
  }

  public static String getTypeAttribute(Map<String, Object> instanceData) {
    // Returns the "type" entry of the "attributes" map, or null when either is missing; both cases
    // only log.
    Map<String, String> attributes = (Map<String, String>) instanceData.get("attributes");

    if (attributes == null) {
      logger.info("Attribute {} can not be processed beacuse type is missing");
      return null;
    }
    String contentType = attributes.get("type");
    if (contentType == null) {
      logger.info("Attribute {} can not be processed beacuse type is missing");
      return null;
    }
    return contentType;
  }


  /**
   * Relationship data is expected to be a map holding the child records
   * as a list under the "records" key; anything else yields an empty list.
   */
  private static List<Map<String, Object>> getRecordsAttribute(Object childRelationshipData) {
    if (!(childRelationshipData instanceof Map)) {
      // A list value, unlike a map, yields no records.
      return Collections.emptyList();
    }
    Map<String, Object> childRelationshipMapData = (Map<String, Object>) childRelationshipData;
    // Only the outer list is checked for null; its elements are not checked to be maps.
    List<Map<String, Object>> recordsList = (List<Map<String, Object>>) childRelationshipMapData.get("records");
    if (recordsList == null) {
      logger.info("No records were retrieved");
      return Collections.emptyList();
    }
    return recordsList;
  }
}
