/*
 * Declares the settings schema for a connector whose own description says it reads a remote
 * instance through its REST API. String constants give each setting its stored key, title,
 * description and default text. Annotations on JiveConfig and its nested JiveProperties bind those
 * constants to fields. JiveConfig holds one JiveProperties instance, which getProperties returns,
 * plus a parserId whose metadata comes by reference. JiveProperties adds connection, credential,
 * content-selection and crawl-tuning fields to BaseProps and sorts some of them into three
 * labelled groups. No method here checks or converts a value; the code only declares fields,
 * constants and metadata.
 */
package com.ixsadex.connectors.jive;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.connectors.config.BaseCommonProps;
import com.ixsadex.connectors.config.BaseConfig;
import com.ixsadex.connectors.config.BaseProps;
import com.ixsadex.connectors.config.CommonSchemaPropertyMetadata;
import com.ixsadex.connectors.jive.config.JiveCommonProps;
import com.ixsadex.connectors.jive.config.PlaceFilterProps;

import java.util.List;

/**
 * Schema-level metadata reuses TYPE, TITLE and DESCRIPTION. The overrides give defaults to
 * "category" and "type_description", which are named by literal strings and are not declared in
 * this class, so the compiler does not notice if those names change elsewhere.
 */
@Annotations.Schema( type = JiveConfig.TYPE,
        title = JiveConfig.TITLE,
        description = JiveConfig.DESCRIPTION )
@Annotations.SchemaPropertyOverrides(values = {
        @Annotations.SchemaPropertyOverride(field = "category", defaultValue = JiveConfig.CATEGORY ),
        @Annotations.SchemaPropertyOverride(field = "type_description", defaultValue = JiveConfig.DESCRIPTION )
})
public class JiveConfig extends BaseConfig {

    // Annotation attributes accept only compile-time constants, so every key, title, description
    // and default is a static final String even when the bound field is Integer or Boolean.
    // Defaults such as "95" or "false" are therefore held as text, and the compiler does not check
    // them against the field type.
    public static final String TYPE = "jive-connector";
    public static final String CATEGORY = "Social";
    public static final String TITLE = "Jive";
    public static final String DESCRIPTION = "Connector for a Jive instance, using Jive's REST API.";

    // Each block of constants follows one pattern. The bare name is the stored key used as the
    // name attribute of a SchemaProperty. The _TITLE, _DESC or _DESCRIPTION and _DEFAULT or
    // _DEFAULT_VALUE constants supply the other attributes.
    public static final String JIVE_INSTANCE_URL = "jive_instance_url";
    public static final String JIVE_INSTANCE_URL_TITLE = "Jive instance URL";
    public static final String JIVE_INSTANCE_URL_DESC = "Address of your Jive instance.";

    public static final String JIVE_PROXY_ADDRESS = "proxy_address";
    public static final String JIVE_PROXY_ADDRESS_TITLE = "HTTP proxy address";
    public static final String JIVE_PROXY_ADDRESS_DESC = "Address of the HTTP proxy, if required. This should be entered in the format <scheme>://<host>:<port>";

    public static final String JIVE_USERNAME = "jive_username";
    public static final String JIVE_USERNAME_TITLE = "Jive username";
    public static final String JIVE_USERNAME_DESC = "Username to access the Jive instance. If this is provided and the Client ID " +
            "is also provided, the Client ID will be preferred for OAuth-based auhtentication to Jive. The username and " +
            "password are defined as a backup in case OAuth is not available.";

    public static final String JIVE_PASSWORD = "jive_password";
    public static final String JIVE_PASSWORD_TITLE = "Jive password";
    public static final String JIVE_PASSWORD_DESC = "Password for the provided user.";

    public static final String JIVE_CLIENT_ID = "jive_client_id";
    public static final String JIVE_CLIENT_ID_TITLE = "Jive Add-on Client Id";
    public static final String JIVE_CLIENT_ID_DESC = "Jive Client ID provided by the Jive Add-on. If the Add-on has been installed " +
            "in your Jive instance, OAuth will be used to authenticate to the Jive instance. If this is not provided, " +
            "the username and password will be used instead.";

    public static final String JIVE_CLIENT_SECRET = "jive_client_secret";
    public static final String JIVE_CLIENT_SECRET_TITLE = "Jive Add-on Client Secret";
    public static final String JIVE_CLIENT_SECRET_DESC = "Jive Secret Key for the provided Client ID.";

    public static final String CONTENTS_TO_CRAWL = "contents_to_crawl";
    public static final String CONTENTS_TO_CRAWL_TITLE = "Contents to crawl";
    public static final String CONTENTS_TO_CRAWL_DESC = "List of content types to crawl, separated by commas and no spaces (lowercase). " +
            "The connector can only retrieve objects from Jive's Content entity, as described in https://developers.jivesoftware.com/api/v3/cloud/rest/ContentEntity.html.";

    public static final String PLACES_TO_CRAWL = "places_to_crawl";
    public static final String PLACES_TO_CRAWL_TITLE = "Places to crawl";
    public static final String PLACES_TO_CRAWL_DESC = "List of places to crawl, separated by commas and no spaces (lowercase). " +
            "The connector can only retrieve Places from Jive's Place entity, as described in https://developers.jivesoftware.com/api/v3/cloud/rest/PlaceEntity.html.";
    // Default for placesToCrawl, written as a comma list with no spaces, the format that
    // PLACES_TO_CRAWL_DESC asks for.
    public static final String PLACES_TO_CRAWL_DEFAULT_VALUE = "space,group";

    public static final String DIAGNOSTIC_MODE = "diagnostic_mode";
    public static final String DIAGNOSTIC_MODE_TITLE = "Diagnostic Mode";
    public static final String DIAGNOSTIC_MODE_DESC = "Enable to print more detailed information to the logs about each request.";
    public static final String DIAGNOSTIC_MODE_DEFAULT = "false";

    public static final String ENABLE_SECURITY_TRIMMING = "enable_security_trimming";
    public static final String ENABLE_SECURITY_TRIMMING_TITLE = "Enable Security Trimming";
    public static final String ENABLE_SECURITY_TRIMMING_DESC = "Security trimming restricts query results to records the user is allowed " +
            "to access by indexing user access information with other document metadata. Enable this option to index user" +
            " access metadata.";
    public static final String ENABLE_SECURITY_TRIMMING_DEFAULT = "false";

    public static final String BATCH_SIZE = "batch_size";
    public static final String BATCH_SIZE_TITLE = "Batch Size";
    public static final String BATCH_SIZE_DESC = "Number of items to fetch in each batch request. The Jive API limit is 100. If you " +
            "are having problems with Jive timing out on requests, decreasing the batch size might help the crawl continue, " +
            "but will extend the overall time the crawl takes.";
    // The default of 95 items per request sits below the limit of 100 stated in BATCH_SIZE_DESC.
    public static final String BATCH_SIZE_DEFAULT = "95";

    // The stored key is "requests_timeout", in the plural, although the constant is named
    // REQUEST_TIMEOUT. Saved settings are keyed by this string, so editing it changes the
    // property's name rather than just the constant.
    public static final String REQUEST_TIMEOUT = "requests_timeout";
    public static final String REQUEST_TIMEOUT_TITLE = "Connection timeout (ms)";
    public static final String REQUEST_TIMEOUT_DESC = "Time in milliseconds to wait for server response.";
    // 60000 ms is 60 seconds.
    public static final String REQUEST_TIMEOUT_DEFAULT = "60000";

    public static final String EXCLUDED_CONTENT_TYPES = "excluded_content_types";
    public static final String EXCLUDED_CONTENT_TYPES_TITLE = "Excluded content types";
    public static final String EXCLUDED_CONTENT_TYPES_DESC = "Content MIME types to exclude from fetching. Files with a content type " +
            "contained in this list will not be downloaded but available metadata will be added to the index. By default, " +
            "this list includes many content types Apache Tika is not able to process.";
    // The default is the text of a JSON array of quoted MIME type strings, handed to the
    // ArrayProperty of excludedContentTypes rather than built as a Java list. Every entry must
    // stay quoted and comma-separated for the text to remain a valid array.
    public static final String EXCLUDED_CONTENT_TYPES_DEFAULT = "[\"video/x-ms-wm\",\"text/csv\",\"application/postscript\"," +
            "\"video/x-ms-wmv\",\"image/vnd.dwg\",\"image/tiff\",\"audio/x-aiff\",\"audio/x-ms-wma\",\"application/mac-binhex40\"," +
            "\"application/winhlp\",\"application/x-font-ttf\",\"video/x-ms-asf\",\"application/illustrator\",\"chemical/x-pdb\"," +
            "\"application/x-iso9660-image\",\"application/x-msdownload\",\"audio/x-pn-realaudio\",\"application/x-ms-installer\"," +
            "\"image/gif\",\"video/x-msvideo\",\"application/vnd.visio\",\"audio/mpeg\",\"application/x-emf\",\"image/vnd.dxf\"," +
            "\"application/x-dosexec\",\"application/x-shockwave-flash\",\"audio/midi\",\"image/vnd.adobe.photoshop\"," +
            "\"application/octet-stream\",\"application/x-java-jnilib\",\"image/x-ms-bmp\",\"image/jpeg\",\"application/x-msaccess\"," +
            "\"video/mp4\",\"text/plain\",\"video/quicktime\",\"application/x-dtbresource+xml\",\"text/x-expect\"," +
            "\"application/vnd.ms-htmlhelp\",\"audio/basic\",\"video/mpeg\",\"application/x-quattro-pro\",\"application/vnd.rn-realmedia\"," +
            "\"audio/x-wav\",\"application/vnd.ms-cab-compressed\",\"audio/ogg\",\"video/ogg\",\"application/ogg\",\"audio/vorbis\"," +
            "\"audio/x-oggflac\",\"audio/x-oggpcm\",\"audio/opus\",\"audio/speex\",\"video/daala\",\"video/theora\",\"video/x-dirac\"," +
            "\"video/x-ogm\",\"video/x-ogguvs\",\"video/x-oggyuv\",\"video/x-oggrgb\",\"audio/x-flac\",\"application/x-msmetafile\"," +
            "\"application/x-roxio-toast\",\"application/mp4\",\"audio/mp4\",\"audio/mp4a-latm\",\"video/mp4v-es\",\"video/x-m4v\"," +
            "\"audio/mpeg4-generic\",\"audio/vnd.sealedmedia.softseal.mpeg\",\"audio/x-mpegurl\",\"video/bmpeg\"," +
            "\"video/mpeg4-generic\",\"application/x-msdownload;format=pe\",\"application/x-dosexec\",\"application/x-msdownload;format=pe32\"," +
            "\"application/x-msdownload;format=pe64\",\"application/x-msdownload;format=pe-itanium\",\"application/x-msdownload;format=pe-armLE\"," +
            "\"application/x-msdownload;format=pe-arm7\",\"application/x-tika-msoffice\"]";

    public static final String MAX_FILE_SIZE = "max_file_size";
    public static final String MAX_FILE_SIZE_TITLE = "Maximum file size (bytes)";
    public static final String MAX_FILE_SIZE_DESC = "Maximum size (in bytes) of documents to fetch or -1 for unlimited file size. Files with size greater than this value will not be downloaded but metadata will be added.";
    // 10485760 bytes is 10 × 1024 × 1024, or 10 MiB. Because maxFileSize is an Integer, no limit
    // above 2147483647 bytes can be stored, and the description reserves -1 for no limit.
    public static final String MAX_FILE_SIZE_DEFAULT = "10485760";

    public static final String DEFAULT_CONTENT_ENCODING = "default_content_encoding";
    public static final String DEFAULT_CONTENT_ENCODING_TITLE = "Default content encoding";
    public static final String DEFAULT_CONTENT_ENCODING_DESC = "The default encoding to use when parsing Jive content. Can be left blank " +
            "to have fusion make an educated guess before parsing instead.";
    public static final String DEFAULT_CONTENT_ENCODING_DEFAULT = "UTF-8";

    public static final String FETCH_ANNOUNCEMENTS = "fetch_announcements";
    public static final String FETCH_ANNOUNCEMENTS_TITLE = "Fetch Announcements";
    public static final String FETCH_ANNOUNCEMENTS_DESC = "When enabled system and place announcements are fetched";
    public static final String FETCH_ANNOUNCEMENTS_DEFAULT = "true";

    // Only a key is declared for the place filter. The placeFilters field gets its metadata
    // through a SchemaPropertyRef to JiveCommonProps, and the Limit Documents group lists it under
    // this name.
    public static final String PLACES_FILTER = "places_filter";

    public static final String REQUEST_DELAY ="request_delay";
    public static final String REQUEST_DELAY_TITLE ="Request delay (ms)";
    public static final String REQUEST_DELAY_DESCRIPTION ="The amount of time, in milliseconds, to wait before perform each request.";
    public static final String REQUEST_DELAY_DEFAULT_VALUE ="0";

    public static final String RETRY_DELAY = "retry_delay";
    public static final String RETRY_DELAY_TITLE = "Retry delay (ms)";
    public static final String RETRY_DELAY_DESCRIPTION = "The number of milliseconds to wait before retrying a failed request.";
    // 15000 ms is 15 seconds. If each retry waits retry_delay, as the descriptions state, then at
    // the default of 5 retries one failing request adds 5 × 15000 = 75000 ms of waiting.
    public static final String RETRY_DELAY_DEFAULT_VALUE = "15000";

    // The key is "max_retries", but the bound field is maxRetryExecutions, so the field name and
    // the stored key differ.
    public static final String MAX_RETRIES = "max_retries";
    public static final String MAX_RETRIES_TITLE = "Maximum number of retries.";
    public static final String MAX_RETRIES_DESCRIPTION = "The maximum number of retries for a failed request.";
    public static final String MAX_RETRIES_DEFAULT_VALUE = "5";

    public static final String FETCH_USERS = "fetch_users";
    public static final String FETCH_USERS_TITLE = "Fetch Jive users";
    public static final String FETCH_USERS_DESCRIPTION = "If enabled, users from Jive will be fetched";
    public static final String FETCH_USERS_DEFAULT_VALUE = "false";

    public static final String FETCH_DEACTIVATED_USERS = "fetch_deactivated_users";
    public static final String FETCH_DEACTIVATED_USERS_TITLE = "Fetch deactivated Jive users";
    public static final String FETCH_DEACTIVATED_USERS_DESCRIPTION = "If enabled, deactivated users from Jive will be fetched";
    public static final String FETCH_DEACTIVATED_USERS_DEFAULT_VALUE = "false";

    public static final String FETCH_PERSONAL_BLOGS = "fetch_personal_blogs";
    public static final String FETCH_PERSONAL_BLOGS_TITLE = "Fetch personal blogs";
    public static final String FETCH_PERSONAL_BLOGS_DESCRIPTION = "If enabled, all user's blogs from Jive will be fetched";
    public static final String FETCH_PERSONAL_BLOGS_DEFAULT_VALUE = "false";

    // The defaults are 10 fetch threads, a queue capacity of 10 and 2 producer threads. Each of
    // the three fields carries minimum = 1 in its IntegerProperty.
    public static final String JIVE_FETCH_THREADS = "fetch_threads";
    public static final String JIVE_FETCH_THREADS_TITLE = "Fetch threads";
    public static final String JIVE_FETCH_THREADS_DESC = "The number of threads to use during fetching";
    public static final String JIVE_FETCH_THREADS_DEFAULT = "10";

    public static final String QUEUE_CAPACITY = "queue_capacity";
    public static final String QUEUE_CAPACITY_TITLE = "Fetch queue capacity";
    public static final String QUEUE_CAPACITY_DESC = "The capacity for the fetch queue";
    public static final String QUEUE_CAPACITY_DEFAULT = "10";

    public static final String JIVE_PRODUCER_THREADS = "producer_threads";
    public static final String JIVE_PRODUCER_THREADS_TITLE = "Producer threads";
    public static final String JIVE_PRODUCER_THREADS_DESC = "The number of threads to use during production";
    public static final String JIVE_PRODUCER_THREADS_DEFAULT = "2";

    // Used as the default of contentsToCrawl in place of a comma list of types. It is capitalised,
    // unlike the lowercase lists that CONTENTS_TO_CRAWL_DESC describes.
    public static final String ALL_CONTENTS = "All";


    // Takes its schema metadata from CommonSchemaPropertyMetadata through SchemaPropertyRef
    // instead of an inline SchemaProperty.
    @Annotations.SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
    private String parserId;

    // Overrides the BaseConfig accessor with the narrower JiveProperties return type, which Java
    // allows as a covariant return. JiveProperties is private, so code outside JiveConfig can hold
    // the result only as one of its supertypes. The field is returned directly, so the result is
    // null until something assigns properties.
    @Override
    public JiveProperties getProperties() {
        return properties;
    }

    // The single JiveProperties instance for this config. Its metadata also comes by reference to
    // CommonSchemaPropertyMetadata.
    @Annotations.SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
    private JiveProperties properties;

    // The groups name properties by their stored keys. These fields appear in none of the three
    // groups: instance URL, proxy, username, password, client ID and secret, security trimming,
    // places to crawl, announcements, content encoding, diagnostic mode and request delay.
    @Annotations.SchemaPropertyGroups({
            @Annotations.SchemaPropertyGroup(
                    label = "Limit Documents",
                    properties = {
                            CONTENTS_TO_CRAWL,
                            FETCH_USERS,
                            FETCH_DEACTIVATED_USERS,
                            FETCH_PERSONAL_BLOGS,
                            MAX_FILE_SIZE,
                            EXCLUDED_CONTENT_TYPES,
                            PLACES_FILTER
                    }
            ),
            @Annotations.SchemaPropertyGroup(
                    label = "Crawl Performance",
                    properties = {
                            BATCH_SIZE,
                            REQUEST_TIMEOUT,
                            RETRY_DELAY,
                            MAX_RETRIES,
                            JIVE_FETCH_THREADS,
                            JIVE_PRODUCER_THREADS,
                            QUEUE_CAPACITY
                    }
            ),
            @Annotations.SchemaPropertyGroup(
                    label = "Field Mapping",
                    properties = {
                            "initial_mapping"
                    }
            )
    })
    private static class JiveProperties extends BaseProps {

        // A list, so it can hold several place filters. Its metadata comes from JiveCommonProps
        // rather than from a SchemaProperty here.
        @Annotations.SchemaPropertyRef(clazz = JiveCommonProps.class)
        private List<PlaceFilterProps> placeFilters;

        // The Field Mapping group names "initial_mapping" by a literal string. This field's key is
        // set through BaseCommonProps, not in this class.
        @Annotations.SchemaPropertyRef(clazz = BaseCommonProps.class)
        private FieldMappingConfig initialFieldMapping;

        // Marked required and given minLength 1, so the schema asks for a string that is present
        // and not empty.
        @Annotations.SchemaProperty(
                title = JIVE_INSTANCE_URL_TITLE,
                name = JIVE_INSTANCE_URL,
                description = JIVE_INSTANCE_URL_DESC,
                required = true
        )
        @Annotations.StringProperty(minLength = 1)
        private String instanceURL;

        @Annotations.SchemaProperty(
                title = JIVE_PROXY_ADDRESS_TITLE,
                name = JIVE_PROXY_ADDRESS,
                description = JIVE_PROXY_ADDRESS_DESC,
                hints = "advanced"
        )
        private String proxyAddress;

        // Username and password are both marked required with minLength 1, even though
        // JIVE_CLIENT_ID_DESC presents them as the fallback to a client ID. The schema does not
        // make either field depend on clientId.
        @Annotations.SchemaProperty(
                title = JIVE_USERNAME_TITLE,
                name = JIVE_USERNAME,
                description = JIVE_USERNAME_DESC,
                required = true
        )
        @Annotations.StringProperty(minLength = 1)
        private String username;

        // Shares the "secret" hint with clientId and clientSecret.
        @Annotations.SchemaProperty(
                title = JIVE_PASSWORD_TITLE,
                name = JIVE_PASSWORD,
                description = JIVE_PASSWORD_DESC,
                required = true,
                hints = "secret"
        )
        @Annotations.StringProperty(minLength = 1)
        private String password;

        // Client ID and client secret are optional and, unlike username and password, carry no
        // minLength.
        @Annotations.SchemaProperty(
                title = JIVE_CLIENT_ID_TITLE,
                name = JIVE_CLIENT_ID,
                description = JIVE_CLIENT_ID_DESC,
                hints = "secret"
        )
        private String clientId;

        @Annotations.SchemaProperty(
                title = JIVE_CLIENT_SECRET_TITLE,
                name = JIVE_CLIENT_SECRET,
                description = JIVE_CLIENT_SECRET_DESC,
                hints = "secret"
        )
        private String clientSecret;


        // Marked required with minLength 1. Its default is the single word from ALL_CONTENTS
        // rather than a list of types.
        @Annotations.SchemaProperty(
                title = CONTENTS_TO_CRAWL_TITLE,
                name = CONTENTS_TO_CRAWL,
                description = CONTENTS_TO_CRAWL_DESC,
                required = true,
                defaultValue = ALL_CONTENTS
        )
        @Annotations.StringProperty(minLength = 1)
        private String contentsToCrawl;

        // A boxed Boolean, like the other flags in this class. A field that is never set holds
        // null, and unboxing null in a condition throws NullPointerException, so code reading
        // these flags should not assume the default text has been applied.
        @Annotations.SchemaProperty(
                title = ENABLE_SECURITY_TRIMMING_TITLE,
                name = ENABLE_SECURITY_TRIMMING,
                description = ENABLE_SECURITY_TRIMMING_DESC,
                defaultValue = ENABLE_SECURITY_TRIMMING_DEFAULT
        )
        private Boolean enableSecurityTrimming;

        // required = false is spelled out here, and the default "space,group" comes from
        // PLACES_TO_CRAWL_DEFAULT_VALUE.
        @Annotations.SchemaProperty(
                title = PLACES_TO_CRAWL_TITLE,
                name = PLACES_TO_CRAWL,
                description = PLACES_TO_CRAWL_DESC,
                required = false,
                defaultValue = PLACES_TO_CRAWL_DEFAULT_VALUE
        )
        private String placesToCrawl;

        // Defaults to "true". This and FETCH_USERS are the only flags here that are not advanced
        // and sit outside the Crawl Performance group.
        @Annotations.SchemaProperty(
                title = FETCH_ANNOUNCEMENTS_TITLE,
                name = FETCH_ANNOUNCEMENTS,
                description = FETCH_ANNOUNCEMENTS_DESC,
                defaultValue = FETCH_ANNOUNCEMENTS_DEFAULT
        )
        private Boolean fetchAnnouncements;

        // An Integer rather than a Long; MAX_FILE_SIZE_DEFAULT notes the byte range this allows.
        @Annotations.SchemaProperty(
                title = MAX_FILE_SIZE_TITLE,
                name = MAX_FILE_SIZE,
                description = MAX_FILE_SIZE_DESC,
                defaultValue = MAX_FILE_SIZE_DEFAULT
        )
        private Integer maxFileSize;

        // Defaults to "UTF-8". The description allows a blank value, and neither the field nor its
        // annotation marks it required.
        @Annotations.SchemaProperty(
                title = DEFAULT_CONTENT_ENCODING_TITLE,
                name = DEFAULT_CONTENT_ENCODING,
                description = DEFAULT_CONTENT_ENCODING_DESC,
                defaultValue = DEFAULT_CONTENT_ENCODING_DEFAULT
        )
        private String defaultContentEncoding;

        // The only field whose default is given through ArrayProperty rather than through the
        // defaultValue of SchemaProperty, matching its List type.
        @Annotations.SchemaProperty(
                title = EXCLUDED_CONTENT_TYPES_TITLE,
                name = EXCLUDED_CONTENT_TYPES,
                description = EXCLUDED_CONTENT_TYPES_DESC
        )
        @Annotations.ArrayProperty(defaultValue = EXCLUDED_CONTENT_TYPES_DEFAULT)
        private List<String> excludedContentTypes;

        // Carries the "advanced" hint, shared with every Crawl Performance field except the three
        // thread and queue settings.
        @Annotations.SchemaProperty(
                title = BATCH_SIZE_TITLE,
                name = BATCH_SIZE,
                description = BATCH_SIZE_DESC,
                defaultValue = BATCH_SIZE_DEFAULT,
                hints = "advanced"
        )
        private Integer batchSize;

        // Whole milliseconds in an Integer, so the timeout can reach at most 2147483647 ms, about
        // 24.8 days.
        @Annotations.SchemaProperty(
                title = REQUEST_TIMEOUT_TITLE,
                name = REQUEST_TIMEOUT,
                description = REQUEST_TIMEOUT_DESC,
                defaultValue = REQUEST_TIMEOUT_DEFAULT,
                hints = "advanced"
        )
        private Integer requestTimeout;

        // Defaults to "false" and belongs to no group.
        @Annotations.SchemaProperty(
                title = DIAGNOSTIC_MODE_TITLE,
                name = DIAGNOSTIC_MODE,
                description = DIAGNOSTIC_MODE_DESC,
                defaultValue = DIAGNOSTIC_MODE_DEFAULT,
                hints = "advanced"
        )
        private Boolean diagnosticMode;

        // Defaults to 0 ms, which by the description means no wait before each request.
        @Annotations.SchemaProperty(
                title = REQUEST_DELAY_TITLE,
                name = REQUEST_DELAY,
                description = REQUEST_DELAY_DESCRIPTION,
                defaultValue = REQUEST_DELAY_DEFAULT_VALUE,
                hints = "advanced"
        )
        private Integer requestDelay;

        // Bound to key "retry_delay"; see RETRY_DELAY_DEFAULT_VALUE for the worked wait at the
        // defaults.
        @Annotations.SchemaProperty(
                title = RETRY_DELAY_TITLE,
                name = RETRY_DELAY,
                description = RETRY_DELAY_DESCRIPTION,
                defaultValue = RETRY_DELAY_DEFAULT_VALUE,
                hints = "advanced"
        )
        private Integer retryDelay;

        @Annotations.SchemaProperty(
                title = MAX_RETRIES_TITLE,
                name = MAX_RETRIES,
                description = MAX_RETRIES_DESCRIPTION,
                defaultValue = MAX_RETRIES_DEFAULT_VALUE,
                hints = "advanced"
        )
        private Integer maxRetryExecutions;

        // The field names indexUsers, indexDeactivatedUsers and indexPersonalBlogs differ from
        // their keys fetch_users, fetch_deactivated_users and fetch_personal_blogs. All three
        // default to "false".
        @Annotations.SchemaProperty(
                title = FETCH_USERS_TITLE,
                name = FETCH_USERS,
                description = FETCH_USERS_DESCRIPTION,
                defaultValue = FETCH_USERS_DEFAULT_VALUE
        )
        private Boolean indexUsers;

        // Deactivated users have their own flag, and this class does not make it depend on
        // indexUsers.
        @Annotations.SchemaProperty(
                title = FETCH_DEACTIVATED_USERS_TITLE,
                name = FETCH_DEACTIVATED_USERS,
                description = FETCH_DEACTIVATED_USERS_DESCRIPTION,
                defaultValue = FETCH_DEACTIVATED_USERS_DEFAULT_VALUE
        )
        private Boolean indexDeactivatedUsers;

        @Annotations.SchemaProperty(
                title = FETCH_PERSONAL_BLOGS_TITLE,
                name = FETCH_PERSONAL_BLOGS,
                description = FETCH_PERSONAL_BLOGS_DESCRIPTION,
                defaultValue = FETCH_PERSONAL_BLOGS_DEFAULT_VALUE
        )
        private Boolean indexPersonalBlogs;

        // minimum = 1 keeps the fetch thread count positive. The default text is "10".
        @Annotations.SchemaProperty(
                name = JIVE_FETCH_THREADS,
                title = JIVE_FETCH_THREADS_TITLE,
                description = JIVE_FETCH_THREADS_DESC,
                defaultValue = JIVE_FETCH_THREADS_DEFAULT
        )
        @Annotations.IntegerProperty(
                minimum = 1
        )
        private Integer fetchThreads;

        // minimum = 1 keeps the fetch queue capacity positive. The default text is "10".
        @Annotations.SchemaProperty(
                name = QUEUE_CAPACITY,
                title = QUEUE_CAPACITY_TITLE,
                description = QUEUE_CAPACITY_DESC,
                defaultValue = QUEUE_CAPACITY_DEFAULT
        )
        @Annotations.IntegerProperty(
                minimum = 1
        )
        private Integer queueCapacity;

        // minimum = 1 keeps the producer thread count positive. The default text is "2".
        @Annotations.SchemaProperty(
                name = JIVE_PRODUCER_THREADS,
                title = JIVE_PRODUCER_THREADS_TITLE,
                description = JIVE_PRODUCER_THREADS_DESC,
                defaultValue = JIVE_PRODUCER_THREADS_DEFAULT
        )
        @Annotations.IntegerProperty(
                minimum = 1
        )
        private Integer producerThreads;

    }
}
