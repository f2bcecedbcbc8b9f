/*
 * Collects the fixed strings, numbers, patterns and Gson target types that the ServiceNow
 * connector shares: OAuth form field names, REST paths and table names, sysparm query fragments
 * that are joined into request URLs, Solr dynamic-field suffixes and limits, date formats, and
 * Solr delete-query templates. ServiceNowMetadataUtil reads the suffixes, SOLR_MAX_FIELD_LENGTH,
 * the date formats, PATTERN_TABLE, TABLE_PATH, SLASH and SYS_ID_PARAMETER to turn a record into an
 * indexed document, and ServiceNowUtil uses SLASH to normalise the instance URL. Every member is
 * static and final, so each is set once when the class loads.
 */
package com.ixsadex.connectors.servicenow.util;

import com.google.gson.reflect.TypeToken;
import com.ixsadex.connectors.ConnectorsConstants;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowACLWrapper;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowFieldsWrapper;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowGroupRolesWrapper;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowGroupsWrapper;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowRecordsWrapper;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowRoleWrapper;
import com.ixsadex.connectors.servicenow.wrapper.ServiceNowTablesWrapper;

import java.io.File;
import java.lang.reflect.Type;
import java.util.regex.Pattern;

public class ServiceNowConstants {


    public static final String SLASH = "/";

    // OAuth
    public static final String OAUTH_GRANT_TYPE = "grant_type";
    /**
     * Value sent under OAUTH_GRANT_TYPE; OAUTH_PASSWORD has the same text but is the form field
     * name for the user's password.
     */
    public static final String OAUTH_GRANT_TYPE_PASSWORD = "password";
    public static final String OAUTH_GRANT_TYPE_REFRESH_TOKEN = "refresh_token";
    public static final String OAUTH_CLIENT_ID = "client_id";
    public static final String OAUTH_CLIENT_SECRET = "client_secret";
    public static final String OAUTH_USERNAME = "username";
    public static final String OAUTH_PASSWORD = "password";
    public static final String OAUTH_REFRESH_TOKEN = "refresh_token";
    public static final String OAUTH_API_PATH = "/oauth_token.do";

    // API
    public static final String API_PATH = "/api/now/v1";
    /**
     * Marks where the table name starts in a record link; ServiceNowMetadataUtil finds it with
     * indexOf to cut the table name out of a reference link.
     */
    public static final String TABLE_PATH = "/table/";

    public static final String TABLE_SYS_DICTIONARY = "sys_dictionary";
    public static final String TABLE_SYS_AUDIT_DELETE = "sys_audit_delete";
    public static final String TABLE_SYS_DB_OBJECT = "sys_db_object";
    public static final String TABLE_SYS_SECURITY_ACL_ROLE = "sys_security_acl_role";
    public static final String TABLE_SYS_USER_HAS_ROLE = "sys_user_has_role";
    public static final String TABLE_SYS_USER_GRMEMBER = "sys_user_grmember";
    public static final String TABLE_SYS_GROUP_HAS_ROLE = "sys_group_has_role";


    public static final String AUTHORIZATION_HEDAER = "Authorization";
    /**
     * Ends in a space so the access token can be appended directly to build the Authorization
     * header value.
     */
    public static final String BEARER_TOKEN_TYPE = "Bearer ";
    public static final String LINK_HEADER = "Link";

    public static final String CRAWLDB_STORAGE_FOLDER = "storage";
    /**
     * Resolves to the shared connectors crawl directory plus a lucid.servicenow subfolder, with a
     * trailing separator so file names can be appended directly.
     */
    public static final String CRAWLDB_FOLDER = ConnectorsConstants.CONNECTORS_CRAWLDB_DIR + File.separator +
            "lucid.servicenow" + File.separator;

    // JSON Fields
    public static final String JSON_RESULT = "result";
    public static final String JSON_ELEMENT = "element";
    public static final String JSON_COLUMN_LABEL = "column_label";
    public static final String JSON_INTERNAL_TYPE = "internal_type";
    public static final String JSON_SYS_ID = "sys_id";
    public static final String JSON_BOOLEAN = "boolean";
    public static final String JSON_FLOAT = "float";
    public static final String JSON_VALUE = "value";
    public static final String JSON_LINK = "link";
    public static final String JSON_DOCUMENT_KEY = "documentkey";
    public static final String JSON_TABLENAME = "tablename";
    public static final String JSON_NAME = "name";
    public static final String JSON_SYS_USER_ROLE_ID = "sys_user_role.sys_id";
    public static final String JSON_GROUP_SYS_ID = "group.sys_id";

    public static final String START_PARAMETERS = "?";
    public static final String PARAMETERS_SEPARATOR = "&";
    /**
     * URL-encoded caret, which joins conditions inside a sysparm_query value.
     */
    public static final String AND_OPERATOR = "%5E";
    public static final String SYSPARM_LIMIT = "sysparm_limit=";
    public static final String SYSPARM_OFFSET = "sysparm_offset=";
    public static final String SYSPARM_FIELDS = "sysparm_fields=";
    public static final String SYSPARM_QUERY = "sysparm_query=";
    public static final String SYSPARM_NAME = "name=";
    public static final String SYSPARM_UPDATED_ON_AFTER = "sys_updated_on%3E";
    public static final String SYSPARM_TABLENAME = "tablename=";
    /**
     * Joins the table name and sys_id in a document id, giving the form
     * {instanceURL}/{table}.do?sys_id={sysId} that ServiceNowMetadataUtil builds.
     */
    public static final String SYS_ID_PARAMETER = ".do?sys_id=";
    public static final String SYS_SECURITY_ACL_NAME_PARAMETER = "sys_security_acl.name=";
    public static final String SYS_SECURITY_ACL_READ_OPERATION_PARAMETER = "sys_security_acl.operation.name=read";
    public static final String SYS_SECURITY_ACL_ACTIVE_PARAMETER = "sys_security_acl.active=true";
    public static final String SYS_SECURITY_ACL_TYPE_RECORD_PARAMETER = "sys_security_acl.type=record";
    public static final String USER_EMAIL_PARAMETER = "user.email=";
    public static final String ADMIN_ROLE_NAME_PARAMETER = "role.name=admin";
    public static final String GROUP_PARAMETER = "group=";
    public static final String ROLE_SYS_ID = "role.sys_id";

    public static final String SOLR_STRING_SUFFIX = "_s";
    public static final String SOLR_STRING_ARRAY_SUFFIX = "_ss";
    public static final String SOLR_TEXT_SUFFIX = "_txt";
    public static final String SOLR_INTEGER_SUFFIX = "_i";
    public static final String SOLR_LONG_SUFFIX = "_l";
    public static final String SOLR_DOUBLE_SUFFIX = "_d";
    public static final String SOLR_BOOLEAN_SUFFIX = "_b";
    public static final String SOLR_DATE_SUFFIX = "_dt";

    /**
     * String values longer than this many characters are indexed with the _txt suffix instead of
     * _s.
     */
    public static final int SOLR_MAX_FIELD_LENGTH = 32768;

    public static final int MAX_PAGE_SIZE = 10000;

    public static final String ACL_SOLR_FIELD = "acl_ss";
    public static final String ACL_ALL_ALLOWED = "all";

    /**
     * Joda patterns that ServiceNowMetadataUtil uses to parse date-time and date values; a value
     * not in this exact shape is logged and left out of the document.
     */
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Matches a whole reference link ending in /table/{name}/{id}, where the name may hold only
     * letters and underscores, so a link whose table name contains digits does not match and that
     * reference is not indexed.
     */
    public static final Pattern PATTERN_TABLE = Pattern.compile(".*/table/([a-zA-Z]+_*)+/[a-zA-Z0-9]+");
    /**
     * String.format template with one placeholder, the data source value, that selects every
     * document whose _lw_data_source_s equals it.
     */
    public static final String DELETE_DATASOURCE_DOCS_QUERY = "_query_:{!field f='_lw_data_source_s' v='%s'}";
    /**
     * Both placeholders take the same sys_id: the first selects the document whose sys_id_s equals
     * it, the second any document whose sys_id_s starts with that id followed by '#'.
     */
    public static final String DELETE_BY_QUERY = "_query_:{!field f='sys_id_s' v='%s'} OR _query_:{!prefix f='sys_id_s' v='%s#'}";
    /**
     * Group 1 captures the https URL of the Link header entry marked rel="next", the address of
     * the next page of results.
     */
    public static final String NEXT_URL_REGEX = "<(https://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|])>;rel=\"next\"";
    /**
     * Field that ServiceNowMetadataUtil fills with the source table name on every document it
     * builds.
     */
    public static final String TYPE_STRING_FIELD = "type_s";

    /**
     * Each anonymous TypeToken subclass keeps its generic type at runtime so Gson can deserialize
     * a response into the wrapper class; the Type objects are built once and reused.
     */
    public static final Type WRAPPER_TABLES_TYPE = new TypeToken<ServiceNowTablesWrapper>() {
    }.getType();

    public static final Type WRAPPER_FIELDS_TYPE = new TypeToken<ServiceNowFieldsWrapper>() {
    }.getType();

    public static final Type WRAPPER_ACL_TYPE = new TypeToken<ServiceNowACLWrapper>() {
    }.getType();

    public static final Type WRAPPER_ROLE_TYPE = new TypeToken<ServiceNowRoleWrapper>() {
    }.getType();

    public static final Type WRAPPER_GROUPS_TYPE = new TypeToken<ServiceNowGroupsWrapper>() {
    }.getType();

    public static final Type WRAPPER_GROUP_ROLE_TYPE = new TypeToken<ServiceNowGroupRolesWrapper>() {
    }.getType();

    public static final Type WRAPPER_RECORDS_TYPE = new TypeToken<ServiceNowRecordsWrapper>() {
    }.getType();
}
