/*
 * Shared constants for the connector: HTTP header and OAuth form names, URL fragments that combine
 * into REST endpoint paths, query-building tokens, field type names and suffixes, crawl storage
 * names, and Gson type tokens for deserializing responses. As interface members, every field is
 * implicitly public, static and final.
 */
package com.ixsadex.connectors.salesforce.util;

import com.google.gson.reflect.TypeToken;
import com.ixsadex.connectors.salesforce.dto.SalesforceAccessTokenDTO;
import com.ixsadex.connectors.salesforce.dto.SalesforceQueryPageDTO;
import com.ixsadex.connectors.salesforce.dto.SalesforceSObjectDescribeDTO;
import com.ixsadex.connectors.salesforce.dto.SalesforceSObjectList;

import java.lang.reflect.Type;

public interface SalesforceConstants {

  /**
   * Uses calendar year "yyyy", not week-based year "YYYY", which can differ in the days around New
   * Year.
   */
  String SALESFORCE_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

  /**
   * SalesforceCrawlDB also uses this as a directory name, between the crawl root and the
   * datasource id.
   */
  String SALESFORCE_CONNECTOR_TYPE = "lucid.salesforce";

  /**
   * Innermost folder of each datasource's crawl storage; the MapDB database file is created inside
   * it.
   */
  String SALESFORCE_STORAGE_FOLDER = "storage";

  String AUTHORIZATION_HEADER = "Authorization";

  String API_USAGE_HEADER = "Sforce-Limit-Info";

  /**
   * Value sent under the grant_type form field; PASSWORD below has the same text but names the
   * form field that holds the user password.
   */
  String GRAND_TYPE_VALUE = "password";

  /**
   * A header name, not a size value.
   */
  String BATCH_SIZE = "Sforce-Query-Options";

  String USERNAME = "username";

  String PASSWORD = "password";

  String CLIENT_ID = "client_id";

  String CLIENT_SECRET = "client_secret";

  String GRAND_TYPE = "grant_type";

  String BEARER = "Bearer";

  /**
   * SalesforceAbstractIterator puts the caller's query text right after this prefix, with nothing
   * added in between.
   */
  String QUERY_PARAMETER = "q=";

  String PLUS = "+";

  String POINT = ".";

  String MINOR_THAN = "<";

  String GREATER_THAN = ">";

  /**
   * Percent-encoded forms of "<" and ">" for use inside a URL.
   */
  String MINOR_THAN_ENCODED = "%3c";

  String GREATER_THAN_ENCODED = "%3E";

  String WHERE = "WHERE";

  String SELECT = "SELECT";

  String FROM = "FROM";

  /**
   * The space is already written as "+", the form-encoded way, as in SYSTEM_ADMINISTRATOR_NAME
   * below.
   */
  String ORDER_PLUS_BY = "ORDER+BY";

  String JSON_SUFFIX = ".json";

  String MORE_THAN = ">";

  String EQUAL = "=";

  String SLASH = "/";

  String COMMA = ",";

  String BLANK_SPACE = " ";

  String SEMICOLON = ";";

  String SIMPLE_QUOTE = "'";

  String TRUE = "true";

  String FALSE = "false";

  String API_VERSION = "/v32.0";

  /**
   * Resolves to "/services/data/v32.0"; changing API_VERSION moves every endpoint path built from
   * it.
   */
  String API_PATH = "/services" + "/data" + API_VERSION;

  String SOBJECTS_PATH = "/sobjects";

  String DESCRIBE_PATH = "/describe";

  String QUERY_PATH = "/query";

  String QUERY_ALL_PATH = "/queryAll";

  /**
   * Resolves to "/services/data/v32.0/sobjects.json"; OBJECT_API_PATH below is built from the same
   * parts and has the same value.
   */
  String SOBJECTS_API_PATH = API_PATH + SOBJECTS_PATH + JSON_SUFFIX;

  String OBJECT_API_PATH =  API_PATH +  SOBJECTS_PATH + JSON_SUFFIX;

  /**
   * Resolves to "/services/data/v32.0/query.json", which SalesforceAbstractIterator appends to the
   * base URL for its first request.
   */
  String QUERY_API_PATH = API_PATH +  QUERY_PATH + JSON_SUFFIX;

  String QUERY_ALL_API_PATH = API_PATH +  QUERY_ALL_PATH + JSON_SUFFIX;

  /**
   * Complete URLs, unlike the paths above, so they are not joined to an instance base URL.
   */
  String ACCESS_TOKEN_PRODUCTION_API_PATH = "https://login.salesforce.com/services/oauth2/token";

  String ACCESS_TOKEN_SANDBOX_API_PATH = "https://test.salesforce.com/services/oauth2/token";

  String ID_SOAP_FIELD_TYPE = "tns:ID";

  String ATTRIBUTES_TYPE = "attributes";

  String FIELD_TYPE = "type";

  String URL_TYPE = "url";

  String ID_TYPE = "Id";

  String OBJECT_TYPE = "object";

  String LAST_MODIFIED_DATE_TYPE = "LastModifiedDate";

  String CREATED_DATE_TYPE = "CreatedDate";

  String IS_DELETED = "IsDeleted";

  String IS_ACTIVE = "IsActive";

  String UNKNOWN_TYPE = "unknown";

  String NAME_TYPE = "name";

  String SOBJECTS_TYPE = "sobjects";

  String RECORDS_TYPE = "records";

  /**
   * Template with two %s slots for String.format, both taking the same id: the first part matches
   * a document whose id equals it, the second matches ids that start with it followed by "#".
   */
  String DELETE_BY_QUERY = "_query_:{!field f='id' v='%s'} OR _query_:{!prefix f='id' v='%s#'}";

  String DELETE_DATASOURCE_DOCS_QUERY = "_query_:{!field f='_lw_data_source_s' v='%s'}";

  String USER_OBJECT = "User";

  String PROFILE_OBJECT = "Profile";

  String PROFILE_ID = "ProfileId";

  String PERMISSION_SET_ASSIGNMENT_OBJECT = "PermissionSetAssignment";

  String PERMISSION_SET_OBJECT = "PermissionSet";

  String ASSIGNEE_ID = "AssigneeId";

  String PERMISSION_SET_ID = "PermissionSetId";

  String OBJECT_PERMISSIONS_OBJECT = "ObjectPermissions";

  String PARENT_ID = "ParentId";

  String SOBJECT_TYPE = "SobjectType";

  String PERMISSIONS_READ = "PermissionsRead";

  String ACL_FIELD = "acl";

  String ALIAS = "alias";

  String SYSTEM_ADMINISTRATOR_NAME = "System+Administrator";

  String BASE64_FIELD_TYPE = "base64";

  String BOOLEAN_FIELD_TYPE = "boolean";

  String BYTE_FIELD_TYPE = "byte";

  String DATE_FIELD_TYPE = "date";

  String DATETIME_FIELD_TYPE = "datetime";

  String DOUBLE_FIELD_TYPE = "double";

  String INT_FIELD_TYPE = "int";

  String STRING_FIELD_TYPE = "string";

  String TIME_FIELD_TYPE = "time";

  String ADDRESS_FIELD_TYPE = "address";

  String ANYTYPE_FIELD_TYPE = "anytype";

  String CALCULATED_FIELD_TYPE = "calculated";

  String COMBOBOX_FIELD_TYPE = "combobox";

  String CURRENCY_FIELD_TYPE = "currency";

  String EMAIL_FIELD_TYPE = "email";

  String LOCATION_FIELD_TYPE = "location";

  String ENCRYPTEDSTRING_FIELD_TYPE = "encryptedstring";

  String ID_FIELD_TYPE = "id";

  String MASTERRECORD_FIELD_TYPE = "masterrecord";

  String MULTIPICKLIST_FIELD_TYPE = "multipicklist";

  String PERCENT_FIELD_TYPE = "percent";

  String PHONE_FIELD_TYPE = "phone";

  String PICKLIST_FIELD_TYPE = "picklist";

  String REFERENCE_FIELD_TYPE = "reference";

  String TEXTAREA_FIELD_TYPE = "textarea";

  String URL_FIELD_TYPE = "url";

  String STRING_SUFFIX = "_s";

  String STRING_ARRAY_SUFFIX = "_ss";

  String BOOLEAN_SUFFIX = "_b";

  String INT_SUFFIX = "_i";

  String LONG_SUFFIX = "_l";

  String DOUBLE_SUFFIX = "_d";

  String TEXT_SUFFIX = "_txt";

  String LATITUDE = "latitude";

  String LONGITUDE = "longitude";

  int MAX_QUERY_CHARACTERS = 15000;

  int MAX_FIELD_NAME_LENGTH = 40;

  /**
   * The anonymous TypeToken subclass keeps the generic type at runtime so Gson can build the DTO;
   * each of the four iterator subclasses passes this one to the base iterator.
   */
  Type SALESFORCE_QUERY_PAGE_TYPE = new TypeToken<SalesforceQueryPageDTO>() {
  }.getType();

  Type SALESFORCE_ACCESS_TOKEN_TYPE = new TypeToken<SalesforceAccessTokenDTO>() {
  }.getType();

  Type SALESFORCE_SOBJECT_LIST_TYPE = new TypeToken<SalesforceSObjectList>() {
  }.getType();

  Type SALESFORCE_SOBJECT_DESCRIBE_TYPE = new TypeToken<SalesforceSObjectDescribeDTO>() {
  }.getType();

}
