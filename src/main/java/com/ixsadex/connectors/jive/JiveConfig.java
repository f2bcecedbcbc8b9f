/*
 * Defines the configuration schema for a Jive connector by pairing string constants with schema
 * annotations. Each setting gets a JSON key, a UI title, a description and often a default. The
 * annotations on the outer class and on the nested JiveProperties class bind those constants to
 * typed fields, and the property-group annotation sorts the keys into UI pages. The only method,
 * getProperties, hands the nested settings object to callers through the BaseConfig contract.
 * Defaults are written as strings even for numeric and boolean settings, because the annotation
 * attributes that carry them take these String constants.
 */
package com.ixsadex.connectors.jive;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.ArrayProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.BooleanProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.IntegerProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.NumberProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyGroup;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyGroups;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyOverride;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyOverrides;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyRef;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;
import com.ixsadex.connectors.config.BaseCommonProps;
import com.ixsadex.connectors.config.BaseConfig;
import com.ixsadex.connectors.config.BaseProps;
import com.ixsadex.connectors.config.CommonSchemaPropertyMetadata;
import com.ixsadex.connectors.jive.config.JiveCommonProps;
import com.ixsadex.connectors.jive.config.PlaceFilterProps;

import java.util.List;

/**
 * The Jive connector configuration.
 * The annotations on this class are in part for the UI, and in part to simply define
 * fields for JSON values.
 */
@Schema(
    type = JiveConfig.TYPE,
    title = JiveConfig.TITLE,
    description = JiveConfig.DESCRIPTION
)
@SchemaPropertyOverrides(
    values = {
        @SchemaPropertyOverride(field = "category", defaultValue = JiveConfig.CATEGORY),
        @SchemaPropertyOverride(field = "type_description", defaultValue = JiveConfig.DESCRIPTION)
    }
)
public class JiveConfig extends BaseConfig
{
    // Connector constants
    public static final String TYPE = "jive-connector";
    // Not used in the field list; it supplies the default for the inherited "category" field
    // through the class-level property override.
    public static final String CATEGORY = "Social";
    public static final String TITLE = "Jive";
    // Used twice: as the schema description in @Schema and as the default of the inherited
    // "type_description" field. Editing it changes both.
    public static final String DESCRIPTION = "Connector for a Jive instance, using Jive's REST API.";


    // From here on, constants mostly come in groups of a key, a _TITLE and a _DESC, sometimes with
    // a _DEFAULT. Only the key string is the JSON property name, so renaming a constant is
    // harmless but changing its value changes the stored configuration format.
    public static final String JIVE_INSTANCE_URL = "jive_instance_url";
    public static final String JIVE_INSTANCE_URL_TITLE = "Jive instance URL";
    public static final String JIVE_INSTANCE_URL_DESC = "Address of your Jive instance.";
    // The key has no "jive_" prefix, unlike the other connection keys, so it must be referenced
    // exactly as "proxy_address".
    public static final String JIVE_PROXY_ADDRESS = "proxy_address";
    public static final String JIVE_PROXY_ADDRESS_TITLE = "HTTP proxy address";
    public static final String JIVE_PROXY_ADDRESS_DESC = "Address of the HTTP proxy, if required. This should be entered in the format <scheme>://<host>:<port>";
    public static final String JIVE_USERNAME = "jive_username";
    public static final String JIVE_USERNAME_TITLE = "Jive username";
    // The precedence of the client ID over username and password is text shown to users. Nothing
    // in this class checks that either pair is present or chooses between them.
    public static final String JIVE_USERNAME_DESC = "Username to access the Jive instance. If this is provided and the Client ID is also provided, the Client ID will be preferred for OAuth-based auhtentication to Jive. The username and password are defined as a backup in case OAuth is not available.";
    public static final String JIVE_PASSWORD = "jive_password";
    public static final String JIVE_PASSWORD_TITLE = "Jive password";
    public static final String JIVE_PASSWORD_DESC = "Password for the provided user.";
    public static final String JIVE_CLIENT_ID = "jive_client_id";
    public static final String JIVE_CLIENT_ID_TITLE = "Jive Add-on Client Id";
    // Together with the username and password, this gives two credential routes. Neither route is
    // marked required, so a configuration with no credentials still satisfies this schema.
    public static final String JIVE_CLIENT_ID_DESC = "Jive Client ID provided by the Jive Add-on. If the Add-on has been installed in your Jive instance, OAuth will be used to authenticate to the Jive instance. If this is not provided, the username and password will be used instead.";
    public static final String JIVE_CLIENT_SECRET = "jive_client_secret";
    public static final String JIVE_CLIENT_SECRET_TITLE = "Jive Add-on Client Secret";
    public static final String JIVE_CLIENT_SECRET_DESC = "Jive Secret Key for the provided Client ID.";
    public static final String KERBEROS_SSO_ENDPOINT = "kerberos_sso_endpoint";
    public static final String KERBEROS_SSO_ENDPOINT_TITLE = "Kerberos SSO Endpoint URL";
    // The two string pieces are joined with no space, so the first sentence runs straight into
    // "Use this" in the shown text.
    public static final String KERBEROS_SSO_ENDPOINT_DESC = "SSO Endpoint that must be authenticated against Kerberos prior to crawling Jive. This endpoint will provide Session cookies that will authenticate the Jive crawl user." +
        "Use this when your Jive is fronted by a Kerberos-protected SSO such as SiteMinder.";
    public static final String KERBEROS_SSO_COOKIE_TTL = "kerberos_sso_cookie_ttl";
    public static final String KERBEROS_SSO_COOKIE_TTL_TITLE = "Kerberos SSO Cookie TTL (ms)";
    // Bound to an Integer field below, so the largest value that fits is 2147483647 ms, about 24.8
    // days.
    public static final String KERBEROS_SSO_COOKIE_TTL_DESC = "The cookies provided by the Kerberos SSO Endpoint URL may expire eventually. This TTL parameter stands for Time-to-live. Set this to the number of " +
        "milliseconds until the session cookies expire. If not specified, it will never expire.";
    public static final String CONTENTS_TO_CRAWL = "contents_to_crawl";
    public static final String CONTENTS_TO_CRAWL_TITLE = "Contents to crawl";
    // The key holds one comma-separated string, not an array, so the "no spaces, lowercase" format
    // depends on the user typing it that way.
    public static final String CONTENTS_TO_CRAWL_DESC = "List of content types to crawl, separated by commas and no spaces (lowercase). The connector can only retrieve objects from Jive's Content entity, as described in " +
        "https://developers.jivesoftware.com/api/v3/cloud/rest/ContentEntity.html.";
    public static final String PLACES_TO_CRAWL = "places_to_crawl";
    public static final String PLACES_TO_CRAWL_TITLE = "Places to crawl";
    public static final String PLACES_TO_CRAWL_DESC = "List of places to crawl, separated by commas and no spaces (lowercase). The connector can only retrieve Places from Jive's Place entity, as described in " +
        "https://developers.jivesoftware.com/api/v3/cloud/rest/PlaceEntity.html.";
    // A comma-separated string in the same format the description asks users for: two entries,
    // "space" and "group", with no spaces.
    public static final String PLACES_TO_CRAWL_DEFAULT_VALUE = "space,group";
    public static final String DIAGNOSTIC_MODE = "diagnostic_mode";
    public static final String DIAGNOSTIC_MODE_TITLE = "Diagnostic Mode";
    public static final String DIAGNOSTIC_MODE_DESC = "Enable to print more detailed information to the logs about each request.";
    // The boolean default is a string because the annotation's defaultValue attribute is given
    // String constants.
    public static final String DIAGNOSTIC_MODE_DEFAULT = "false";
    public static final String ENABLE_SECURITY_TRIMMING = "enable_security_trimming";
    public static final String ENABLE_SECURITY_TRIMMING_TITLE = "Enable Security Trimming";
    public static final String ENABLE_SECURITY_TRIMMING_DESC = "Security trimming restricts query results to records the user is allowed to access by indexing user access information with other document metadata. Enable this option to index user access metadata.";
    public static final String ENABLE_SECURITY_TRIMMING_DEFAULT = "false";
    public static final String BATCH_SIZE = "batch_size";
    public static final String BATCH_SIZE_TITLE = "Batch Size";
    public static final String BATCH_SIZE_DESC = "Number of items to fetch in each batch request. The Jive API limit is 100. If you are having problems with Jive timing out on requests, decreasing the batch size might help the crawl continue, but will extend the overall time the crawl takes.";
    // The default of 95 sits below the limit of 100 named in BATCH_SIZE_DESC.
    public static final String BATCH_SIZE_DEFAULT = "95";
    public static final String REQUEST_TIMEOUT = "requests_timeout";
    public static final String REQUEST_TIMEOUT_TITLE = "Connection timeout (ms)";
    public static final String REQUEST_TIMEOUT_DESC = "Time in milliseconds to wait for server response.";
    // 60000 ms is 60 seconds. The key is "requests_timeout", plural, while the constant name is
    // singular.
    public static final String REQUEST_TIMEOUT_DEFAULT = "60000";
    public static final String EXCLUDED_CONTENT_TYPES = "excluded_content_types";
    public static final String EXCLUDED_CONTENT_TYPES_TITLE = "Excluded content types";
    public static final String EXCLUDED_CONTENT_TYPES_DESC = "Content MIME types to exclude from fetching. Files with a content type contained in this list will not be downloaded but available metadata will be added to the index. By default, this list includes many content types Apache Tika is not able to process.";

    // A JSON array written as one Java string and passed to @ArrayProperty's defaultValue. Any
    // edit must keep valid JSON, with each quote escaped as \" and entries separated by commas.
    // Entries that carry parameters, such as the ";format=pe" forms, are separate strings from
    // their base type.
    public static final String EXCLUDED_CONTENT_TYPES_DEFAULT = "[\"video/x-ms-wm\",\"text/csv\",\"application/postscript\",\"video/x-ms-wmv\",\"image/vnd.dwg\",\"image/tiff\",\"audio/x-aiff\",\"audio/x-ms-wma\",\"application/mac-binhex40\",\"application/winhlp\",\"application/x-font-ttf\",\"video/x-ms-asf\",\"application/illustrator\",\"chemical/x-pdb\",\"application/x-iso9660-image\",\"application/x-msdownload\",\"audio/x-pn-realaudio\",\"application/x-ms-installer\",\"image/gif\",\"video/x-msvideo\",\"application/vnd.visio\",\"audio/mpeg\",\"application/x-emf\",\"image/vnd.dxf\",\"application/x-dosexec\",\"application/x-shockwave-flash\",\"audio/midi\",\"image/vnd.adobe.photoshop\",\"application/octet-stream\",\"application/x-java-jnilib\",\"image/x-ms-bmp\",\"image/jpeg\",\"application/x-msaccess\",\"video/mp4\",\"text/plain\",\"video/quicktime\",\"application/x-dtbresource+xml\",\"text/x-expect\",\"application/vnd.ms-htmlhelp\",\"audio/basic\",\"video/mpeg\",\"application/x-quattro-pro\",\"application/vnd.rn-realmedia\",\"audio/x-wav\",\"application/vnd.ms-cab-compressed\",\"audio/ogg\",\"video/ogg\",\"application/ogg\",\"audio/vorbis\",\"audio/x-oggflac\",\"audio/x-oggpcm\",\"audio/opus\",\"audio/speex\",\"video/daala\",\"video/theora\",\"video/x-dirac\",\"video/x-ogm\",\"video/x-ogguvs\",\"video/x-oggyuv\",\"video/x-oggrgb\",\"audio/x-flac\",\"application/x-msmetafile\",\"application/x-roxio-toast\",\"application/mp4\",\"audio/mp4\",\"audio/mp4a-latm\",\"video/mp4v-es\",\"video/x-m4v\",\"audio/mpeg4-generic\",\"audio/vnd.sealedmedia.softseal.mpeg\",\"audio/x-mpegurl\",\"video/bmpeg\",\"video/mpeg4-generic\",\"application/x-msdownload;format=pe\",\"application/x-dosexec\",\"application/x-msdownload;format=pe32\",\"application/x-msdownload;format=pe64\",\"application/x-msdownload;format=pe-itanium\",\"application/x-msdownload;format=pe-armLE\",\"application/x-msdownload;format=pe-arm7\",\"application/x-tika-msoffice\"]";
    public static final String MAX_FILE_SIZE = "max_file_size";
    public static final String MAX_FILE_SIZE_TITLE = "Maximum file size (bytes)";
    public static final String MAX_FILE_SIZE_DESC = "Maximum size (in bytes) of documents to fetch or -1 for unlimited file size. Files with size greater than this value will not be downloaded but metadata will be added.";
    // 10485760 is 10 × 1024 × 1024 bytes, that is 10 MiB. The description gives -1 as the value
    // for no limit.
    public static final String MAX_FILE_SIZE_DEFAULT = "10485760";
    public static final String DEFAULT_CONTENT_ENCODING = "default_content_encoding";
    public static final String DEFAULT_CONTENT_ENCODING_TITLE = "Default content encoding";
    // A blank value is described as letting the content be guessed; the field below has no
    // minLength, so an empty string is accepted by the schema.
    public static final String DEFAULT_CONTENT_ENCODING_DESC = "The default encoding to use when parsing Jive content. Can be left blank to have fusion make an educated guess before parsing instead.";
    public static final String DEFAULT_CONTENT_ENCODING_DEFAULT = "UTF-8";
    public static final String FETCH_ANNOUNCEMENTS = "fetch_announcements";
    public static final String FETCH_ANNOUNCEMENTS_TITLE = "Fetch Announcements";
    public static final String FETCH_ANNOUNCEMENTS_DESC = "When enabled system and place announcements are fetched";
    public static final String FETCH_ANNOUNCEMENTS_DEFAULT = "true";
    // The only setting with just a key and no title or description here. It is listed in the
    // "Limit Documents" group, and the placeFilters field takes its metadata from JiveCommonProps
    // instead.
    public static final String PLACES_FILTER = "places_filter";




    public static final String REQUEST_DELAY = "request_delay";
    public static final String REQUEST_DELAY_TITLE = "Request delay (ms)";
    public static final String REQUEST_DELAY_DESCRIPTION = "The amount of time, in milliseconds, to wait before perform each request.";
    // 0 means no wait before each request.
    public static final String REQUEST_DELAY_DEFAULT_VALUE = "0";
    public static final String RETRY_DELAY = "retry_delay";
    public static final String RETRY_DELAY_TITLE = "Retry delay (ms)";
    public static final String RETRY_DELAY_DESCRIPTION = "The number of milliseconds to wait before retrying a failed request.";
    // 15000 ms is 15 seconds. With the default of 5 retries, a request that fails every time waits
    // 5 × 15000 = 75000 ms in total before giving up, if each retry waits the full delay.
    public static final String RETRY_DELAY_DEFAULT_VALUE = "15000";
    public static final String MAX_RETRIES = "max_retries";
    // This key is bound to the field maxRetryExecutions, so the key name and field name differ.
    public static final String MAX_RETRIES_TITLE = "Maximum number of retries.";
    public static final String MAX_RETRIES_DESCRIPTION = "The maximum number of retries for a failed request.";
    public static final String MAX_RETRIES_DEFAULT_VALUE = "5";
    // This key is bound to the field indexUsers; the deactivated-user and personal-blog keys below
    // follow the same fetch_/index naming split.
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
    // The key is "fetch_threads" with no Jive prefix, even though the constant name has one.
    public static final String JIVE_FETCH_THREADS = "fetch_threads";
    public static final String JIVE_FETCH_THREADS_TITLE = "Fetch threads";
    public static final String JIVE_FETCH_THREADS_DESC = "The number of threads to use during fetching";
    public static final String JIVE_FETCH_THREADS_DEFAULT = "10";
    public static final String QUEUE_CAPACITY = "queue_capacity";
    public static final String QUEUE_CAPACITY_TITLE = "Fetch queue capacity";
    public static final String QUEUE_CAPACITY_DESC = "The capacity for the fetch queue";
    // Default capacity 10 equals the default fetch thread count of 10. Both have a schema minimum
    // of 1.
    public static final String QUEUE_CAPACITY_DEFAULT = "10";
    public static final String JIVE_PRODUCER_THREADS = "producer_threads";
    public static final String JIVE_PRODUCER_THREADS_TITLE = "Producer threads";
    public static final String JIVE_PRODUCER_THREADS_DESC = "The number of threads to use during production";
    // Default of 2 producer threads, against 10 fetch threads and a queue of 10.
    public static final String JIVE_PRODUCER_THREADS_DEFAULT = "2";

    // Default value for the contents to crawl
    public static final String ALL_CONTENTS = "All";



    // Title and description come from CommonSchemaPropertyMetadata through the reference rather
    // than from a local @SchemaProperty.
    @SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
    private String parserId;

    // Typed as the private nested class, so code outside this file reaches these settings only
    // through getProperties and the BaseProps type.
    @SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
    private JiveProperties properties;


    // Overrides with a narrower return type than BaseConfig presumably declares, returning the
    // stored field as is. It is null if nothing has assigned properties.
    @Override
    public JiveProperties getProperties() {
        return properties;
    }

    /**
     * Property page definitions
     */
    @SchemaPropertyGroups(
        value = {
            @SchemaPropertyGroup(label = "Limit Documents", properties = {
                CONTENTS_TO_CRAWL,
                FETCH_USERS,
                FETCH_DEACTIVATED_USERS,
                FETCH_PERSONAL_BLOGS,
                MAX_FILE_SIZE,
                EXCLUDED_CONTENT_TYPES,
                PLACES_FILTER
            }),
            @SchemaPropertyGroup(label = "Crawl Performance", properties = {
               BATCH_SIZE,
               REQUEST_TIMEOUT,
               RETRY_DELAY,
               MAX_RETRIES,
               JIVE_FETCH_THREADS,
               JIVE_PRODUCER_THREADS,
               QUEUE_CAPACITY
            }),
            @SchemaPropertyGroup(label = "Field Mapping", properties = {
                "initial_mapping"
            })
        }

    )
    private static class JiveProperties extends BaseProps {
        // A list of PlaceFilterProps whose schema metadata is shared from JiveCommonProps. It is
        // the field behind the PLACES_FILTER entry in the "Limit Documents" group.
        @SchemaPropertyRef(clazz = JiveCommonProps.class)
        private List<PlaceFilterProps> placeFilters;

        // Metadata comes from BaseCommonProps. The "Field Mapping" group names it by the literal
        // "initial_mapping" rather than a constant of this class, so that string must match the
        // key defined there.
        @SchemaPropertyRef(clazz = BaseCommonProps.class)
        private FieldMappingConfig initialFieldMapping;

        // The only field here that is both required and given a minimum length. The instance URL
        // must be present and non-empty.
        @SchemaProperty(title = JIVE_INSTANCE_URL_TITLE, name = JIVE_INSTANCE_URL, description = JIVE_INSTANCE_URL_DESC, required = true)
        @StringProperty(minLength = 1)
        private String instanceURL;

        // The "advanced" hint is a UI hint only; the value has no length or pattern rule.
        @SchemaProperty(title = JIVE_PROXY_ADDRESS_TITLE, name = JIVE_PROXY_ADDRESS, description = JIVE_PROXY_ADDRESS_DESC, hints = "advanced")
        private String proxyAddress;

        // minLength = 1 with no required flag: the username may be left out, but a value that is
        // given must be at least one character long.
        @SchemaProperty(title = JIVE_USERNAME_TITLE, name = JIVE_USERNAME, description = JIVE_USERNAME_DESC)
        @StringProperty(minLength = 1)
        private String username;

        // Same rule as the username. The "secret" hint marks it for masked handling in the UI.
        @SchemaProperty(title = JIVE_PASSWORD_TITLE, name = JIVE_PASSWORD, description = JIVE_PASSWORD_DESC, hints = "secret")
        @StringProperty(minLength = 1)
        private String password;

        // Marked "secret" like the client secret, but with no minLength, so an empty string is
        // accepted here, unlike the username and password.
        @SchemaProperty(title = JIVE_CLIENT_ID_TITLE, name = JIVE_CLIENT_ID, description = JIVE_CLIENT_ID_DESC, hints = "secret")
        private String clientId;

        @SchemaProperty(title = JIVE_CLIENT_SECRET_TITLE, name = JIVE_CLIENT_SECRET, description = JIVE_CLIENT_SECRET_DESC, hints = "secret")
        private String clientSecret;

        // A primitive boolean, so an absent value reads as false. Keys from here through
        // kerberosPassword are camelCase literals rather than snake_case constants.
        @SchemaProperty(name = "kerberosEnabled",
                title = "Enable Spnego/Kerberos Authentication",
                description = "This tells the web connector to enable Spnego/Kerberos authentication scheme.")
        @BooleanProperty
        private boolean kerberosEnabled;

        // Used only when a JAAS login configuration file is supplied through the
        // java.security.auth.login.config system property named in the text.
        @SchemaProperty(name = "kerberosLoginContextName",
                title = "Kerberos Login Context Name",
                description = "If you are using a login configuration file with the JVM property \"java.security.auth.login.config\" then " +
                        "this value will tell what login context name to choose from this file when authenticating with Kerberos.")
        private String kerberosLoginContextName;

        // Left empty, the SPN is derived by the client from the resource being accessed, as the
        // description says.
        @SchemaProperty(name = "kerberosSpn",
                title = "Kerberos Service Principal Name",
                description = "If you specify this value, this service principal name (SPN) will be used. If not specified, the resource you " +
                        "are accessing will be used to create this value from the client. An example of an SPN would be: " +
                        "\"http@your" + ".realm.com\"")
        private String kerberosSpn;

        // Paired with a keytab or password below. With Kerberos enabled and no principal given,
        // the description says a default principal is used.
        @SchemaProperty(name = "kerberosPrincipal",
                title = "Kerberos Principal Name",
                description = "When this value is specified along with a keytab, this value is the \"Kerberos Principal\" of the login user that " +
                        "has authorization to crawl your web site(s). If you do not specify this when kerberos/spnego is enabled, " +
                        "the default principal name will be used.")
        private String kerberosPrincipal;

        // One of three alternative Kerberos credentials: this file path, the Base64 keytab, or the
        // password. The schema does not require any one of them, nor limit them to one.
        @SchemaProperty(name = "kerberosKeytabFile",
                title = "Kerberos Keytab File Path",
                description = "This value is set as the file path on the server to a keytab file of the principal that is used to " +
                        "authenticate. Optionally you can supply the keytab as a base64 encoded string in the \"Kerberos Keytab in Base64\" " +
                        "property, or the \"Kerberos Password\".")
        private String kerberosKeytabFile;

        // The same keytab content as the file path option, but inline as a Base64 string, so no
        // file has to exist on the server.
        @SchemaProperty(name = "kerberosKeytabBase64",
                title = "Kerberos Keytab in Base64",
                description = "This value is set as the base64 string of the to a keytab file of your principal that is used to " +
                        "authenticate. Optionally you can supply the keytab file path in the \"Kerberos Keytab File Path\" " +
                        "property, or the \"Kerberos Password\".")
        private String kerberosKeytabBase64;

        // The only Kerberos field with the "secret" hint.
        @SchemaProperty(name = "kerberosPassword",
                title = "Kerberos Password",
                hints = "secret",
                description = "The password of the principal to use when authenticating with kerberos. You can also specify a keytab in " +
                        "the \"Kerberos Keytab File Path\" or \"Kerberos Keytab in Base64\" properties.")
        private String kerberosPassword;

        // Key, title and description reuse the KERBEROS_SSO_ENDPOINT constants, unlike the
        // literal-named Kerberos fields above.
        @SchemaProperty(name = KERBEROS_SSO_ENDPOINT,
                title = KERBEROS_SSO_ENDPOINT_TITLE,
                description = KERBEROS_SSO_ENDPOINT_DESC)
        private String kerberosSSOEndpoint;

        // An Integer wrapper, so null means not given, which the description treats as cookies
        // that never expire. @NumberProperty is put on an integer type here.
        @SchemaProperty(name = KERBEROS_SSO_COOKIE_TTL,
                title = KERBEROS_SSO_COOKIE_TTL_TITLE,
                description = KERBEROS_SSO_COOKIE_TTL_DESC)
        @NumberProperty
        private Integer kerberosSSOCookieTTL;

        // Required, with a default of ALL_CONTENTS ("All"). A value is therefore supplied even
        // when the user enters none, and minLength = 1 rejects an empty string.
        @SchemaProperty(title = CONTENTS_TO_CRAWL_TITLE, name = CONTENTS_TO_CRAWL, description = CONTENTS_TO_CRAWL_DESC, required = true, defaultValue = ALL_CONTENTS)
        @StringProperty(minLength = 1)
        private String contentsToCrawl;

        // A Boolean wrapper, so null stays distinct from false until the "false" default is
        // applied.
        @SchemaProperty(title = ENABLE_SECURITY_TRIMMING_TITLE, name = ENABLE_SECURITY_TRIMMING, description = ENABLE_SECURITY_TRIMMING_DESC, defaultValue = ENABLE_SECURITY_TRIMMING_DEFAULT)
        private Boolean enableSecurityTrimming;

        // Explicitly not required; when absent, the "space,group" default applies.
        @SchemaProperty(title = PLACES_TO_CRAWL_TITLE, name = PLACES_TO_CRAWL, description = PLACES_TO_CRAWL_DESC, required = false, defaultValue = PLACES_TO_CRAWL_DEFAULT_VALUE)
        private String placesToCrawl;

        @SchemaProperty(title = FETCH_ANNOUNCEMENTS_TITLE, name = FETCH_ANNOUNCEMENTS, description = FETCH_ANNOUNCEMENTS_DESC, defaultValue = FETCH_ANNOUNCEMENTS_DEFAULT)
        private Boolean fetchAnnouncements;

        // An Integer in bytes, so the largest limit that fits is 2147483647, just under 2 GiB. Per
        // the description, -1 means unlimited.
        @SchemaProperty(title = MAX_FILE_SIZE_TITLE, name = MAX_FILE_SIZE, description = MAX_FILE_SIZE_DESC, defaultValue = MAX_FILE_SIZE_DEFAULT)
        private Integer maxFileSize;

        @SchemaProperty(title = DEFAULT_CONTENT_ENCODING_TITLE, name = DEFAULT_CONTENT_ENCODING, description = DEFAULT_CONTENT_ENCODING_DESC, defaultValue = DEFAULT_CONTENT_ENCODING_DEFAULT)
        private String defaultContentEncoding;

        // The default is the JSON array string above, parsed into this list.
        @SchemaProperty(title = EXCLUDED_CONTENT_TYPES_TITLE, name = EXCLUDED_CONTENT_TYPES, description = EXCLUDED_CONTENT_TYPES_DESC)
        @ArrayProperty(defaultValue = EXCLUDED_CONTENT_TYPES_DEFAULT)
        private List<String> excludedContentTypes;

        // No @IntegerProperty bound is set, unlike the thread and queue fields. The schema does
        // not enforce the API limit of 100 that the description mentions.
        @SchemaProperty(title = BATCH_SIZE_TITLE, name = BATCH_SIZE, description = BATCH_SIZE_DESC, defaultValue = BATCH_SIZE_DEFAULT, hints = "advanced")
        private Integer batchSize;

        @SchemaProperty(title = REQUEST_TIMEOUT_TITLE, name = REQUEST_TIMEOUT, description = REQUEST_TIMEOUT_DESC, defaultValue = REQUEST_TIMEOUT_DEFAULT, hints = "advanced")
        private Integer requestTimeout;

        // Not listed in any @SchemaPropertyGroup, unlike the other performance settings.
        @SchemaProperty(title = DIAGNOSTIC_MODE_TITLE, name = DIAGNOSTIC_MODE, description = DIAGNOSTIC_MODE_DESC, defaultValue = DIAGNOSTIC_MODE_DEFAULT, hints = "advanced")
        private Boolean diagnosticMode;

        // Also missing from the "Crawl Performance" group, although the retry delay and retry
        // count are in it.
        @SchemaProperty(title = REQUEST_DELAY_TITLE, name = REQUEST_DELAY, description = REQUEST_DELAY_DESCRIPTION, defaultValue = REQUEST_DELAY_DEFAULT_VALUE, hints = "advanced")
        private Integer requestDelay;

        @SchemaProperty(title = RETRY_DELAY_TITLE, name = RETRY_DELAY, description = RETRY_DELAY_DESCRIPTION, defaultValue = RETRY_DELAY_DEFAULT_VALUE, hints = "advanced")
        private Integer retryDelay;

        // Stored under the key "max_retries". With the default of 5, a request can run up to six
        // times if the first attempt counts separately.
        @SchemaProperty(title = MAX_RETRIES_TITLE, name = MAX_RETRIES, description = MAX_RETRIES_DESCRIPTION, defaultValue = MAX_RETRIES_DEFAULT_VALUE, hints = "advanced")
        private Integer maxRetryExecutions;

        // With the Boolean wrappers here and below, null remains possible when no default is
        // applied; the defaults are "false".
        @SchemaProperty(title = FETCH_USERS_TITLE, name = FETCH_USERS, description = FETCH_USERS_DESCRIPTION, defaultValue = FETCH_USERS_DEFAULT_VALUE)
        private Boolean indexUsers;

        // Kept as its own setting, next to indexUsers, in the "Limit Documents" group.
        @SchemaProperty(title = FETCH_DEACTIVATED_USERS_TITLE, name = FETCH_DEACTIVATED_USERS, description = FETCH_DEACTIVATED_USERS_DESCRIPTION, defaultValue = FETCH_DEACTIVATED_USERS_DEFAULT_VALUE)
        private Boolean indexDeactivatedUsers;

        @SchemaProperty(title = FETCH_PERSONAL_BLOGS_TITLE, name = FETCH_PERSONAL_BLOGS, description = FETCH_PERSONAL_BLOGS_DESCRIPTION, defaultValue = FETCH_PERSONAL_BLOGS_DEFAULT_VALUE)
        private Boolean indexPersonalBlogs;

        // minimum = 1 rules out zero or negative thread counts at the schema level.
        @SchemaProperty(title = JIVE_FETCH_THREADS_TITLE, name = JIVE_FETCH_THREADS, description = JIVE_FETCH_THREADS_DESC, defaultValue = JIVE_FETCH_THREADS_DEFAULT)
        @IntegerProperty(minimum = 1)
        private Integer fetchThreads;

        // Same minimum of 1 as the thread counts; a capacity of 0 is rejected.
        @SchemaProperty(title = QUEUE_CAPACITY_TITLE, name = QUEUE_CAPACITY, description = QUEUE_CAPACITY_DESC, defaultValue = QUEUE_CAPACITY_DEFAULT)
        @IntegerProperty(minimum = 1)
        private Integer queueCapacity;

        // Same rule as fetchThreads; a value of 0 would leave no producer threads, so the schema
        // requires at least 1.
        @SchemaProperty(title = JIVE_PRODUCER_THREADS_TITLE, name = JIVE_PRODUCER_THREADS, description = JIVE_PRODUCER_THREADS_DESC, defaultValue = JIVE_PRODUCER_THREADS_DEFAULT)
        @IntegerProperty(minimum = 1)
        private Integer producerThreads;
    }
}
