/*
 * Central store of fixed strings and values for a Jive REST connector: URL paths, query-parameter
 * templates, JSON and index field names, delete-query format strings, work-item and meter names,
 * and Gson target types. Templates embed double-underscore placeholder tokens, and most have a
 * LITERAL-compiled Pattern so callers can swap in a real value with matcher(...).replaceAll(...).
 * Several constants are built from others at class initialisation, so a change to a base piece
 * such as STRING_SUFFIX or RESOURCES_SELF_REF spreads to every derived name. The three delay
 * settings are read from system properties once, when the class is first loaded.
 */
package com.ixsadex.connectors.jive.util;

import com.google.gson.reflect.TypeToken;
import com.ixsadex.connectors.jive.wrapper.JiveApiVersionWrapper;
import com.ixsadex.connectors.jive.wrapper.JiveEntitlementWrapper;
import com.ixsadex.connectors.jive.wrapper.JiveOauthResponseWrapper;
import com.ixsadex.connectors.jive.wrapper.JivePageWrapper;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import com.google.common.collect.Sets;

/**
 * Constants used by the Jive connector
 */
public class JiveConstants {
  //Jive REST API paths
  public static final String REST_VERSION_PATH = "/api/version";
  /**
   * Base for the core v3 resources; the path constants below are relative and get appended after
   * it, e.g. REST_API_PATH + CONTENTS_PATH gives "/api/core/v3/contents".
   */
  public static final String REST_API_PATH = "/api/core/v3";
  public static final String SEARCH_PATH = "/search";
  public static final String CONTENTS_PATH = "/contents";
  public static final String PLACES_PATH = "/places";
  public static final String DELETED_OBJECTS_PATH = "/deletedObjects";
  public static final String ANNOUNCEMENTS_PATH = "/announcements";

  /**
   * "?" starts the query string and "&" joins each following parameter, so a URL is path +
   * QUERY_SEPARATOR + first parameter, then PARAMETER_SEPARATOR before each further one.
   */
  public static final String QUERY_SEPARATOR = "?";
  public static final String PARAMETER_SEPARATOR = "&";

  public static final String OAUTH_PATH = "/oauth2/token";
  public static final String PEOPLE_PATH = "/people";
  public static final String ROLES_PATH = "/roles";
  public static final String EMAIL_PATH = "/email";
  public static final String APPLIED_ENTITLEMENTS_PATH = "/appliedEntitlements";
  public static final String MEMBERS_PEOPLE_PATH = "/members/people";

  //The fields that we are requesting in People resource
  public static final String USERS_FIELDS = "addresses,directReportCount,displayName,emails,followerCount,followingCount,id,initialLogin,jive,location,mentionName,name,phoneNumbers,photos,published,resources,status,tags,thumbnailId,thumbnailUrl,type,updated,followed";

  //Types of content to fetch
  public static final String DOCUMENT = "document";
  public static final String DISCUSSION = "discussion";
  public static final String POST = "post";
  public static final String FILE = "file";
  public static final String POLL = "poll";
  public static final String FAVORITE = "favorite";
  public static final String UPDATE = "update";
  public static final String TASK = "task";
  public static final String VIDEO = "video";
  public static final String EVENT = "event";
  public static final String IDEA = "idea";
  public static final String PHOTO = "photo";

  public static final String PHOTO_ID = "106642994";
  public static final String SHARED_CONTENT = "2901";
  public static final String ATTACHMENT = "attachment";
  /**
   * Holds eleven content types; PHOTO is not among them. Sets.newHashSet returns a mutable HashSet
   * shared through this public field, so a change made by any caller is seen by every other user.
   */
  public static final Set<String> ALL_CONTENT_TYPES = Sets.newHashSet(DISCUSSION, DOCUMENT, FAVORITE, FILE, POLL, POST, TASK, UPDATE, VIDEO, EVENT, IDEA);
  /**
   * Place kinds as Jive spells them; a mutable shared set like ALL_CONTENT_TYPES.
   */
  public static final Set<String> ALL_PLACE_TYPES = Sets.newHashSet("space", "group");

  public static final String JIVE_AGENT = "Ixsadex-jive";
  public static final String JIVE_STORAGE_FOLDER = "storage";
  /**
   * SimpleDateFormat pattern with milliseconds and a numeric zone offset for Z, such as "-0500"; a
   * colon inside the offset would not match Z.
   */
  public static final String JIVE_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
  /**
   * Regex whose group 1 is the trailing numeric place id, e.g. ".../api/core/v3/places/1234"
   * yields "1234"; with matches(), a trailing slash or query string makes the match fail.
   */
  public static final String PLACE_URL_FORMAT = ".*/api/core/v3/places/(\\d+)";

  public static final String CONTENT_VALUE = "__content_name__";
  /**
   * Yields "filter=type(__content_name__)"; the placeholder is replaced by a content type such as
   * "document" to give "filter=type(document)".
   */
  public static final String FILTER_TYPE = "filter=type(" + CONTENT_VALUE + ")";
  /**
   * LITERAL makes the underscores match as plain text. The replacement string still treats "$" and
   * "\" as special in replaceAll, so values holding them need Matcher.quoteReplacement.
   */
  public static final Pattern FILTER_TYPE_PARAMETER_PATTERN = Pattern.compile(CONTENT_VALUE, Pattern.LITERAL);

  public static final String OBJECT_TYPE_ID_PATTERN = "__object_type_id__";
  public static final String OBJECT_ID_PATTERN = "__object_id__";
  /**
   * Holds two placeholders, for type id and object id; these token names are plain Strings, not
   * Patterns, so they are replaced with a string replace rather than a compiled matcher.
   */
  public static final String ENTITY_DESCRIPTOR_FILTER = "filter=entityDescriptor("+OBJECT_TYPE_ID_PATTERN+","+OBJECT_ID_PATTERN+")";

  public static final String START_INDEX_VALUE = "__start_index_value__";
  /**
   * Paging template "startIndex=__start_index_value__"; START_INDEX_PATTERN puts in the offset,
   * while START_INDEX_FIRST_PAGE is the same parameter already filled with 0.
   */
  public static final String START_INDEX = "startIndex=" + START_INDEX_VALUE;
  public static final Pattern START_INDEX_PATTERN = Pattern.compile(START_INDEX_VALUE, Pattern.LITERAL);
  public static final String START_INDEX_FIRST_PAGE = "startIndex=0";

  public static final String COUNT_VALUE = "__count__";
  public static final String COUNT = "count=" + COUNT_VALUE;
  public static final Pattern COUNT_PATTERN = Pattern.compile(COUNT_VALUE, Pattern.LITERAL);

  public static final String FIELDS_PARAMETER = "fields=";
  public static final String FILTER_AFTER_DATE_PATTERN= "__after_date__";
  /**
   * Only a token String here, no Pattern, so the after-date value is put in with a string replace.
   */
  public static final String FILTER_AFTER_DATE_PARAMETER = "filter=after("+FILTER_AFTER_DATE_PATTERN+")";

  public static final String FILTER_SINCE_VALUE = "__since__";
  public static final String FILTER_SINCE = "filter=since(" + FILTER_SINCE_VALUE + ")";
  public static final Pattern FILTER_SINCE_PATTERN = Pattern.compile(FILTER_SINCE_VALUE, Pattern.LITERAL);

  public static final String FILTER_CREATION_DATE_VALUE = "__creation_date__";
  /**
   * The first argument is the literal text "null" and the placeholder fills the second, so the
   * filter gives only the second bound of the creation-date range.
   */
  public static final String FILTER_CREATION_DATE = "filter=creationDate(null," + FILTER_CREATION_DATE_VALUE + ")";
  public static final Pattern FILTER_CREATION_DATE_PATTERN = Pattern.compile(FILTER_CREATION_DATE_VALUE, Pattern.LITERAL);

  public static final String FILTER_PLACE_ID_VALUE = "__place_id__";
  public static final String FILTER_PLACE_ID = "filter=place(" + FILTER_PLACE_ID_VALUE + ")";
  public static final Pattern FILTER_PLACE_ID_PATTERN = Pattern.compile(FILTER_PLACE_ID_VALUE, Pattern.LITERAL);

  /**
   * Fixed wildcard search, next to a templated variant whose SEARCH_TERM_PATTERN token is a plain
   * String.
   */
  public static final String FILTER_SEARCH_PARAMETER = "filter=search(*)";
  public static final String SEARCH_TERM_PATTERN = "__SEARCH_PARAM__";
  public static final String FILTER_CUSTOM_SEARCH_PARAMETER = "filter=search("+SEARCH_TERM_PATTERN+")";

  public static final String USER_REST_URL_VALUE = "__USER_REST_URL__";
  /**
   * The placeholder takes a user's REST URL, nested as "filter=relationship(following(<url>))".
   */
  public static final String FILTER_FOLLOWING = "filter=relationship(following("+USER_REST_URL_VALUE+"))";
  public static final Pattern FILTER_FOLLOWING_PATTERN = Pattern.compile(USER_REST_URL_VALUE, Pattern.LITERAL);

  public static final String FILTER_UPDATED_PARAMETER = "__updated__";
  public static final String FILTER_UPDATED = "filter=updated(" + FILTER_UPDATED_PARAMETER + ")";
  public static final Pattern FILTER_UPDATED_PATTERN = Pattern.compile(FILTER_UPDATED_PARAMETER, Pattern.LITERAL);

  /**
   * Used as a plain filter parameter; ACTIVE_ONLY_FALSE_PARAMETER below is a separate
   * "activeOnly=false" parameter.
   */
  public static final String DEACTIVATED_USERS_PARAMETER = "filter=include-disabled(true)";

  //Sort parameters
  public static final String SORT = "sort";

  public static final String DATE_CREATE_ASC_PARAMETER = "dateCreatedAsc";
  public static final String DATE_CREATE_DESC_PARAMETER = "dateCreatedDesc";
  /**
   * Each SORT_* value joins "sort=" with an order name, e.g. "sort=dateCreatedAsc"; the bare order
   * names are also kept on their own for comparisons.
   */
  public static final String SORT_DATE_CREATE_ASC_PARAMETER = SORT + "=" + DATE_CREATE_ASC_PARAMETER;

  public static final String DATE_JOINED_ASC_PARAMETER = "dateJoinedAsc";
  public static final String SORT_DATE_JOINED_ASC_PARAMETER = SORT + "=" + DATE_JOINED_ASC_PARAMETER;

  public static final String EVENT_DATE_ASC_PARAMETER = "eventDateAsc";
  public static final String SORT_EVENT_DATE_ASC_PARAMETER = SORT + "=" + EVENT_DATE_ASC_PARAMETER;

  public static final String SORT_UPDATED_DESC_PARAMETER = SORT + "=updatedDesc";
  public static final String UPDATED_ASC_PARAMETER = "updatedAsc";
  public static final String SORT_UPDATED_ASC_PARAMETER = SORT + "=" + UPDATED_ASC_PARAMETER;



  //Jive JSON fields
  public static final String NEXT_KEY = "next";

  //Authentication Fields
  public static final String AUTHORIZATION_HEADER = "Authorization";
  public static final String BEARER = "Bearer";
  public static final String USERNAME = "username";
  public static final String PASSWORD = "password";
  /**
   * Value is the OAuth form field "grant_type"; PASSWORD and GRAND_TYPE_PASSWORD share the text
   * "password" but one names the field and the other its value.
   */
  public static final String GRAND_TYPE = "grant_type";
  public static final String REFRESH_TOKEN = "refresh_token";
  public static final String GRAND_TYPE_PASSWORD = "password";
  public static final String GRAND_TYPE_REFRESH_TOKEN = "refresh_token";

  //Deactivated Users Fields
  public static final String ACTIVE_ONLY_PARAMETER = "activeOnly";
  public static final String ACTIVE_ONLY_FALSE_PARAMETER = ACTIVE_ONLY_PARAMETER + "=false";

  //Suffixes
  public static final String UNDERSCORE = "_";
  /**
   * Type suffixes for dynamically typed index fields; every one starts with the underscore, e.g.
   * "_s" for a string and "_ss" for a string array.
   */
  public static final String INTEGER_SUFFIX = UNDERSCORE + "i";
  public static final String LONG_SUFFIX = UNDERSCORE + "l";
  public static final String DOUBLE_SUFFIX = UNDERSCORE + "d";
  public static final String BOOLEAN_SUFFIX = UNDERSCORE + "b";
  public static final String STRING_SUFFIX = UNDERSCORE + "s";
  public static final String STRING_ARRAY_SUFFIX = UNDERSCORE + "ss";
  public static final String TEXT_SUFFIX = UNDERSCORE + "txt";
  public static final String DATE_SUFFIX = UNDERSCORE + "tdt";
  public static final String TEXT_MULTI_VALUE_SUFFIX = UNDERSCORE + "t";

  //Fields
  public static final String TYPE = "type";
  /**
   * Gives "type_s".
   */
  public static final String TYPE_STRING_FIELD = TYPE + STRING_SUFFIX;
  public static final String FILE_TYPE = "file";
  public static final String RESOURCES = "resources";
  public static final String AUTHOR = "author";
  public static final String HTML = "html";
  public static final String PLACES = "places";
  public static final String APPLIED_ENTITLEMENTS = "appliedEntitlements";
  public static final String CONTENTS = "contents";
  public static final String URL = "url";
  public static final String REF = "ref";
  public static final String SELF = "self";
  public static final String TEXT = "text";
  public static final String ID = "id";
  public static final String SLASH = "/";
  public static final String POINT = ".";
  /**
   * Dotted path "resources.html.ref"; with the suffix the field name becomes
   * "resources.html.ref_s".
   */
  public static final String RESOURCES_HTML_REF = RESOURCES+POINT+HTML+POINT+REF;
  public static final String CONTENT_HTML_URL_FIELD = RESOURCES_HTML_REF + STRING_SUFFIX;
  public static final String RESOURCES_SELF_REF = RESOURCES+POINT+SELF+POINT+REF;
  /**
   * Gives "resources.self.ref_s", the field that DELETE_BY_QUERY and DELETE_MOVED_PLACE_QUERY
   * below also match against.
   */
  public static final String CONTENT_REST_URL_FIELD = RESOURCES_SELF_REF + STRING_SUFFIX;
  public static final String CONTENT = "content";
  public static final String CONTENT_TYPE = "contentType";
  public static final String BINARY_URL = "binaryURL";
  public static final String VISIBILITY = "visibility";
  public static final String VISIBILITY_ALL = "all";
  public static final String VISIBILITY_PLACE = "place";
  public static final String VISIBILITY_PEOPLE = "people";
  /**
   * Gives "acl_ss", a multivalued string field.
   */
  public static final String ACL_MULTIVALUED_FIELD = "acl" + STRING_ARRAY_SUFFIX;
  public static final String USERS = "users";
  public static final String EMAILS = "emails";
  public static final String JIVE = "jive";
  public static final String VALUE = "value";
  public static final String URI = "uri";
  public static final String GROUP_TYPE = "groupType";
  public static final String DISPLAYNAME = "displayName";
  public static final String MEMBERS = "members";
  public static final String GROUP = "group";
  public static final String PROJECT = "project";
  public static final String BLOG = "blog";
  public static final String SPACE = "space";
  public static final String ROOT_SPACE = "root_space";
  public static final String USER = "user";
  public static final String ANNOUNCEMENT = "announcement";
  public static final String ERROR = "error";
  public static final String ERROR_ACCESS_DENIED = "access_denied";
  public static final String ERROR_DESCRIPTION = "error_description";
  public static final String ERROR_DESCRIPTION_MESSAGE = "No AuthenticationProvider found for org.springframework.security.authentication.UsernamePasswordAuthenticationToken";
  public static final String NAME = "name";
  public static final String NAME_STRING_FIELD = NAME+STRING_SUFFIX;
  public static final String SIZE = "size";
  public static final String ATTACHMENTS = "attachments";
  public static final String CONTENT_PARENT_ID = "parent.contentID";
  public static final String RESOURCES_PARENT_SELF_REF = "parent.resources.self.ref";
  public static final String ATTACHMENTS_TAG_FIELD = "_lw_attachments_tag";
  public static final String OUTCOME_TYPES = "outcomeTypes";
  public static final String PLACE_ID = "placeID";
  public static final String PLACE_ID_FIELD = PLACE_ID + STRING_SUFFIX;
  //Group Types
  public static final String OPEN = "OPEN";
  /**
   * The value is "MEMBER_ONLY", singular, unlike the constant's name; string comparisons use this
   * exact text.
   */
  public static final String MEMBERS_ONLY = "MEMBER_ONLY";
  public static final String PRIVATE = "PRIVATE";
  public static final String SECRET = "SECRET";

  /**
   * Solr local-params query for String.format with four %s arguments, normally the same ref four
   * times. It matches docs whose "resources.self.ref_s" or
   * "attachments.parent.resources.self.ref_s" equals the ref, or starts with the ref followed by
   * "#". A value holding a single quote would end the v='...' quoting early.
   */
  public static final String DELETE_BY_QUERY = "_query_:{!field f='"+RESOURCES_SELF_REF+STRING_SUFFIX+"' v='%s'} OR " +
      "_query_:{!prefix f='"+RESOURCES_SELF_REF+STRING_SUFFIX + "' v='%s#'} OR " +
      "_query_:{!field f='"+ATTACHMENTS+POINT+RESOURCES_PARENT_SELF_REF+STRING_SUFFIX+"' v='%s'} OR " +
      "_query_:{!prefix f='"+ATTACHMENTS+POINT+RESOURCES_PARENT_SELF_REF+STRING_SUFFIX+"' v='%s#'}";
  /**
   * Two %s arguments: equality on "attachments.url_s" or a prefix match on the url plus "#".
   */
  public static final String DELETE_ATTACHMENT_BY_QUERY = "_query_:{!field f='"+ATTACHMENTS+POINT+URL+STRING_SUFFIX+"' v='%s'} " +
      "OR _query_:{!prefix f='"+ATTACHMENTS+POINT+URL+STRING_SUFFIX + "' v='%s#'}";
  /**
   * Standard query with two %s: docs whose parent ref is the first value AND whose
   * "_lw_attachments_tag_s" is not the second value.
   */
  public static final String DELETE_CONTENT_ATTACHMENTS_BY_QUERY = RESOURCES_PARENT_SELF_REF+STRING_SUFFIX+":\"%s\" AND " +
      "!"+ATTACHMENTS_TAG_FIELD+STRING_SUFFIX+":\"%s\"";
  /**
   * Two %s arguments: children whose "parent_s" equals the first value, or the doc whose own ref
   * equals the second.
   */
  public static final String DELETE_PLACE_AND_PARENT_QUERY = "_query_:{!field f='parent"+STRING_SUFFIX+"' v='%s'} OR " +
      "_query_:{!field f='"+RESOURCES_SELF_REF+STRING_SUFFIX+"' v='%s'}";
  /**
   * One %s, matched against the data-source field.
   */
  public static final String DELETE_DATASOURCE_DOCS_QUERY = "_query_:{!field f='_lw_data_source_s' v='%s'}";
  /**
   * Matches docs with the given ref but a different id, so the copy whose id is the second
   * argument is left in place.
   */
  public static final String DELETE_MOVED_PLACE_QUERY = RESOURCES_SELF_REF+STRING_SUFFIX+":\"%s\" AND !id:\"%s\"";

  /**
   * The product 10*1024*1024 = 10,485,760 is computed in int and then widened to long; it fits
   * well within int.
   */
  public static final long DEFAULT_MAX_FILE_SIZE = 10*1024*1024; //10Mb in bytes
  public static final String DEFAULT_CONTENT_ENCODING = "UTF-8";
  public static final String JSON_THROW_STATEMENT = "throw";

  //Version fields
  public static final String VERSION = "version";
  public static final String REVISION = "revision";
  /**
   * Lower bound for the version read from REST_VERSION_PATH; revisions 11, 14 and 15 are the named
   * thresholds.
   */
  public static final int MINIMUM_JIVE_VERSION_SUPPORTED = 3;
  public static final int JIVE_REVISION_11 = 11;
  public static final int JIVE_REVISION_14 = 14;
  public static final int JIVE_REVISION_15 = 15;

  //Entitlements
  public static final String READ = "read";

  //User fields
  public static final String EXTERNAL_CONTRIBUTOR = "externalContributor";
  public static final String EXTERNAL_USER = "external";
  public static final String STANDARD_USER = "standard";
  public static final String MANAGE_USER_ROLE = "manageUsers";

  public static final String PUBLISHED = "published";
  public static final String UPDATED = "updated";
  public static final String LAST_ACTIVITY_DATE = "lastActivityDate";
  public static final String START_DATE = "startDate";
  public static final String PUBLISH_DATE = "publishDate";
  public static final String DUE_DATE = "dueDate";
  public static final String PARENT_PLACE = "parentPlace";
  public static final String PARENT = "parent";

  //Types to deserialize JSON to Java object
  public static final Type JIVE_PAGE_TOKEN_TYPE = new TypeToken<JivePageWrapper>(){}.getType();
  /**
   * Each anonymous TypeToken subclass keeps its generic type at run time, so Gson can deserialize
   * into the given wrapper class.
   */
  public static final Type JIVE_OAUTH_TOKEN_TYPE = new TypeToken<JiveOauthResponseWrapper>(){}.getType();
  /**
   * Target for one item as a generic map of String to Object, used where no wrapper class applies.
   */
  public static final Type JIVE_ITEM_TOKEN_TYPE = new TypeToken<Map<String, Object>>(){}.getType();
  public static final Type JIVE_VERSION_TOKEN_TYPE = new TypeToken<JiveApiVersionWrapper>(){}.getType();
  public static final Type JIVE_ENTITLEMENT_TOKEN_TYPE = new TypeToken<JiveEntitlementWrapper>(){}.getType();

  //Others
  public static final byte[] CONTENT_NOT_RETRIEVED = "Content not retrieved".getBytes();
  /**
   * getBytes() on the line above uses the platform default charset; that text is plain ASCII, so
   * its bytes are the same in common charsets. The array is shared and its contents can be changed
   * through the field.
   */
  public static final String LUCID_JIVE_TYPE = "jive-data-ingestion";
  public static final String ITEM_CRAWL = "item_crawl";
  public static final String ITEM_RECRAWL = "item_recrawl";
  public static final String ITEM_NEW = "item_new";
  public static final String ITEM_MODIFIED = "item_modify";
  public static final String SYSTEM_ANNOUNCEMENT = "system_announcement";
  public static final String PLACE_ANNOUNCEMENT = "place_announcement";
  /**
   * Number of docs per delete batch; a separate limit from MAXIMUM_SPECIFIC_GROUPS_NUMBER below.
   */
  public static final int SOLR_DELETE_BATCH_SIZE = 10;
  public static final int MAXIMUM_SPECIFIC_GROUPS_NUMBER = 10;

  public static final String PLACE = "place";
  //Crawler work items
  public static final String CRAWL_PLACE = "crawl_place";
  /**
   * These two work-item names are upper case while the rest are lower case; work items are told
   * apart by this exact text.
   */
  public static final String CRAWL_PLACE_CONTENTS = "CRAWL_PLACE_CONTENTS";
  public static final String CRAWL_PLACE_PLACES = "CRAWL_PLACE_PLACES";
  //Incremental crawl work items
  public static final String RECRAWL_PLACE = "re_crawl_place";
  /**
   * Incremental-crawl work-item names; each value has to stay unique among all work-item names.
   */
  public static final String RECRAWL_NEW_CONTENTS = "re_crawl_new_contents";
  public static final String RECRAWL_MODIFIED_CONTENTS = "re_crawl_modifed_contents";
  public static final String RECRAWL_DELETED_CONTENTS = "re_crawl_deleted_contents";
  public static final String RECRAWL_DELETED_PLACES = "re_crawl_deleted_places";
  public static final String RECRAWL_DELETED_PEOPLE = "re_crawl_deleted_people";
  //Group
  public static final String GROUP_BATCH = "groups_batch";
  //Exceptions
  public static final String RETRY_OBJECT = "retry_object";
  //Announcements
  public static final String SYSTEM_ANNOUNCEMENT_BATCH = "system_announcement_batch";
  public static final String ANNOUNCEMENT_BATCH = "announcement_batch";
  public static final String PLACE_ANNOUNCEMENT_BATCH = "place_announcement_batch";
  //Personal BLog
  public static final String CRAWL_PERSONAL_BLOG = "crawl_personal_blog";
  public static final String RECRAWL_PERSONAL_BLOG = "re_crawl_personal_blog";
  //Users
  public static final String PERSONS_BATCH = "users_batch";

  public static final String HIERARCHICAL_CRAWL_START_TIME = "hierarchical_crawl_start_time";

  //Default parameters to avoid fetch unwanted data
  public static final String PLACE_FILTER_PARAMETER = "&" + "filter=place";
  /**
   * The value "&filter=place" on the line above already begins with "&", so no PARAMETER_SEPARATOR
   * goes before it.
   */
  public static final String SECURITY_GROUP = "securityGroup";
  public static final String SECURITY_GROUP_PATH = "/securityGroups";

  public static final String OBJECT_TYPE = "objectType";
  public static final String PERSON = "person";

  /**
   * Exact group display names as Jive returns them; matching is by this text.
   */
  public static final String ALL_REGISTERED_USERS = "All Registered Users";
  public static final String ALL_GUEST_USERS = "All Guest Users";

  public static final String PERSONS_FOR_PERSONAL_BLOG_BATCH = "persons_personal_blog";
  public static final String PERSONAL_BLOG = "personal_blog";
  //Limited permissions to ensure only admins are able to see the contents indexed on ixsadex search
  public static final String FUSION_ADMIN_ONLY_PERMISSION = "fusion_admin_only";
  /**
   * Gives "fusion_admin_only_s", the field name built from the permission value plus the string
   * suffix.
   */
  public static final String FUSION_ADMIN_ONLY_FIELD = FUSION_ADMIN_ONLY_PERMISSION+STRING_SUFFIX;
  public static final String JIVE_PERMISSIONS_EMPTY = "Permissions retrieved from Jive are empty";

  //Metrics
  public static final String ERROR_COUNTER_NAME = "connector.jive-data-ingestion.status.errors";

  //Configurable delays
  public static final String WAIT_FOR_IDLE_WORKERS_PROP = "connectors.jive.JiveFetcher.waitForIdleWorkers";
  /**
   * Read once at class load, with a default of 5000 if the property is unset. A non-integer value
   * makes parseInt throw NumberFormatException, which fails class initialisation, and then every
   * use of this class fails.
   */
  public static final int WAIT_FOR_IDLE_WORKERS = Integer.parseInt(System.getProperty(WAIT_FOR_IDLE_WORKERS_PROP, "5000"));
  public static final String MAX_IDLE_CYCLES_PROP = "connectors.jive.JiveConsumerWorker.maxIdleCycles";
  /**
   * Same loading rule as above, with default 5.
   */
  public static final int MAX_IDLE_CYCLES = Integer.parseInt(System.getProperty(MAX_IDLE_CYCLES_PROP, "5"));
  public static final String WAIT_FOR_ITEM_PROP = "connectors.jive.JiveConsumerWorker.waitForItem";
  /**
   * Same loading rule, with default 1000.
   */
  public static final int WAIT_FOR_ITEM = Integer.parseInt(System.getProperty(WAIT_FOR_ITEM_PROP, "1000"));

  //Meters
  public static final String PRODUCER_METER = "producer_meter";
  public static final String CONSUMER_METER = "consumer_meter";
  public static final String PRODUCE_PREFIX = "produce_";
  /**
   * Meter names are "produce_" plus a suffix, e.g. "produce_place" and
   * "produce_announcement_batch", the latter built from ANNOUNCEMENT_BATCH.
   */
  public static final String PRODUCE_PLACE = PRODUCE_PREFIX + PLACE;
  public static final String PRODUCE_RECRAWL_PLACE = PRODUCE_PREFIX + "recrawl_place";
  public static final String PRODUCE_PLACE_CONTENTS = PRODUCE_PREFIX + "place_contents";
  public static final String PRODUCE_RECRAWL_PLACE_CONTENTS = PRODUCE_PREFIX + "recrawl_place_contents";
  public static final String PRODUCE_PLACE_PLACES = PRODUCE_PREFIX + "place_places";
  public static final String PRODUCE_GROUP_BATCH = PRODUCE_PREFIX + "group_batch";
  public static final String PRODUCE_ANNOUNCEMENT_BATCH = PRODUCE_PREFIX + ANNOUNCEMENT_BATCH;
  public static final String PRODUCE_PLACE_ANNOUNCEMENT_BATCH = PRODUCE_PREFIX + PLACE_ANNOUNCEMENT_BATCH;
  public static final String PRODUCE_PEOPLE_BATCH = PRODUCE_PREFIX + "people_batch";
  public static final String PRODUCE_PERSONAL_BLOG_BATCH = PRODUCE_PREFIX + "personal_blog_batch";
  public static final String PRODUCE_ATTACHMENT = PRODUCE_PREFIX + ATTACHMENT;
  public static final String PRODUCE_DELETE_PLACES = PRODUCE_PREFIX + "delete_places";
  public static final String PRODUCE_DELETE_CONTENTS = PRODUCE_PREFIX + "delete_contents";
  public static final String PRODUCE_DELETE_PEOPLE = PRODUCE_PREFIX + "delete_people";

  /**
   * Six request kinds, one of them the full CRAWL and the rest by content state or announcement
   * scope.
   */
  public enum REQUEST_TYPE {
    CRAWL, NEW_CONTENT, MODIFIED_CONTENT, DELETED_CONTENT, SYSTEM_ANNOUNCEMENT, PLACE_ANNOUNCEMENT
  }
}
