/*
 * Declares the configuration schema for the Windows file share (SMB2) connector datasource. The
 * class-level annotations set the datasource type, title and description, and override the
 * defaults of the inherited "category" and "type_description" fields. The nested Properties class
 * adds the connector-specific settings under "f.fs."-prefixed names and pulls shared definitions
 * from AndaCommonProps through SchemaPropertyRef. SchemaPropertyGroups then sorts property names
 * into labelled UI sections. Most titles, descriptions and defaults are static String constants
 * because annotation attribute values must be compile-time constants.
 */
package com.ixsadex.connectors.smb2.type;

import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.connectors.anda.config.AndaCommonProps;
import com.ixsadex.connectors.anda.config.AndaFsProps;
import com.ixsadex.connectors.config.BaseConfig;
import com.ixsadex.connectors.config.CommonSchemaPropertyMetadata;

import java.util.List;

@Annotations.Schema(
        type = SambaConfig.TYPE,
        title = SambaConfig.TITLE,
        description = SambaConfig.DESCRIPTION
)
@Annotations.SchemaPropertyOverrides(values = {
        @Annotations.SchemaPropertyOverride(field = "category", defaultValue = SambaConfig.CATEGORY),
        @Annotations.SchemaPropertyOverride(field = "type_description", defaultValue = SambaConfig.TYPE_DESCRIPTION)
})
public class SambaConfig extends BaseConfig {

    // Title and description for the property named "enable_security_trimming" inside Properties.
    public static final String SECURITY_TRIMMING_TITLE = "Enable security trimming";
    public static final String SECURITY_TRIMMING_DESCRIPTION = "Set to true to fetch and index access control information from files.";

    // Datasource type identifier placed in the class-level @Schema annotation; the four constants
    // after it fill the matching title, category and description slots.
    public static final String TYPE = "samba-connector";
    public static final String CATEGORY = "Filesystem";
    public static final String TITLE = "Windows Share 2";
    public static final String DESCRIPTION = "Connector to Windows File Shares";
    public static final String TYPE_DESCRIPTION = "Connector to Windows File Shares";
    public static final String START_LINKS_DESCRIPTION =
            "The Windows share host followed by the window\u2019s share name, e.g., " +
                    "smb://172.17.0.3:32778/share/Base_files-7f79d267-98b2-4175-b3ba-9274b21ce3a3/, " +
                    "UNC paths like \\\\172.17.0.3\\share are also allowed";

    // Suffix of the property name only; the schema name is "f.fs." + this, giving "f.fs.username".
    // The password and domain constants follow the same pattern.
    public static final String USERNAME_PROP = "username";
    public static final String USERNAME_TITLE = "Username";
    public static final String USERNAME_DESC = "Windows File Share Username";

    public static final String PASSWORD_PROP = "password";
    public static final String PASSWORD_TITLE = "Password";
    public static final String PASSWORD_DESC = "Windows File Share Password";

    public static final String DOMAIN_PROP = "domain";
    public static final String DOMAIN_TITLE = "Domain";
    public static final String DOMAIN_DESC = "Windows File Share Domain";
    
    // Used as "f.fs.verify_access" for the verifyAccess field, which has a default of "true".
    public static final String VERIFY_ACCESS = "verify_access";

    // Group labels for the first two SchemaPropertyGroup entries, which hold the two timeout
    // properties and the prefetch thread count.
    public static final String SMB_TIMEOUT_SETTINGS = "Timeout connection settings";
    public static final String SMB_PREFETCH_SETTINGS = "SMB2 prefetch settings";
    public static final String TIMEOUT_PROP = "timeout";
    public static final String TIMEOUT_TITLE = "Timeout";
    public static final String TIMEOUT_DESC = "Timeout sets Read, Write, and Transact timeout (default is 60 seconds)";
    // Defaults are given as strings because the SchemaProperty defaultValue attribute is filled
    // with String constants, even for the Long and Integer fields.
    public static final String TIMEOUT_DEFAULT = "60";

    public static final String SOCKET_TIMEOUT_PROP = "socket_timeout";
    public static final String SOCKET_TIMEOUT_TITLE = "Socket timeout";
    public static final String SOCKET_TIMEOUT_DESC = "Socket Timeout (default is 0 seconds, blocks forever)";
    // Per its description, 0 means the socket blocks forever, which the minimum of 0 on
    // socketTimeout allows.
    public static final String SOCKET_TIMEOUT_DEFAULT = "0";
    
    public static final String PREFETCH_THREAD_COUNT = "prefetch_thread_count";
    public static final String PREFETCH_THREAD_COUNT_TITLE = "Prefetch Thread Count";
    public static final String PREFETCH_THREAD_COUNT_DESC = "Number of threads that will run the Samba prefetch process";
    // Must stay inside the 1..500 bounds declared on prefetchThreadCount, or the default would
    // fail its own range.
    public static final String PREFETCH_THREAD_COUNT_DEFAULT = "10";

    public static final String ENABLE_DFS = "enable_dfs";
    public static final String ENABLE_DFS_TITLE = "Enable DFS";
    public static final String ENABLE_DFS_DESC = "Whether or not to enable distributed windows file shares.";
    public static final String ENABLE_DFS_DEFAULT = "true";


    // Takes its schema definition from CommonSchemaPropertyMetadata rather than declaring one
    // here; properties does the same.
    @Annotations.SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
    private String parserId;

    @Annotations.SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
    private Properties properties;

    // Hands BaseConfig callers the connector's own Properties instance; it is null until the field
    // has been populated.
    @Override
    public Properties getProperties() {
        return properties;
    }


    // Entries in a group must match the property names exactly. Connector fields therefore appear
    // with their prefix, for example "f.fs.timeout", while inherited or referenced ones use plain
    // names such as "depth". The startLinks override after this block applies to the inherited
    // field of AndaFsProps.
    @Annotations.SchemaPropertyGroups({
            // Groups are listed in the order given here; the last group holds only
            // "initial_mapping".
            @Annotations.SchemaPropertyGroup(
                    label = SMB_TIMEOUT_SETTINGS,
                    properties = {
                            "f.fs." + TIMEOUT_PROP,
                            "f.fs." + SOCKET_TIMEOUT_PROP,
                    }
            ),
            @Annotations.SchemaPropertyGroup(
                    label = SMB_PREFETCH_SETTINGS,
                    properties = {
                            "f.fs." + PREFETCH_THREAD_COUNT,
                    }
            ),
            @Annotations.SchemaPropertyGroup(
                    label = "Security Trimming",
                    properties = {
                            "enable_security_trimming"
                    }
            ),
            @Annotations.SchemaPropertyGroup(
                    label = "Limit Documents",
                    properties = {
                            "depth",
                            "maxItems",
                            "includeExtensions",
                            "includeRegexes",
                            "excludeExtensions",
                            "excludeRegexes",
                            "delete",
                            "deleteErrorsAfter"
                    }
            ),

            @Annotations.SchemaPropertyGroup(
                    label = "Crawl Performance",
                    properties = {
                            "chunkSize",
                            "fetchThreads",
                            "fetchDelayMS",
                            "emitThreads",
                            "retryEmit",
                            "failFastOnStartLinkFailure"
                    }
            ),
            @Annotations.SchemaPropertyGroup(
                    label = "Dedupe",
                    properties = {
                            "dedupe",
                            "dedupeSaveSignature",
                            "dedupeField",
                            "dedupeScript"
                    }
            ),
            @Annotations.SchemaPropertyGroup(
                    label = "Recrawl Rules",
                    properties = {
                            "refreshAll",
                            "refreshStartLinks",
                            "refreshErrors",
                            "refreshOlderThan",
                            "refreshIDPrefixes",
                            "refreshIDRegexes",
                            "refreshScript",
                            "forceRefresh"
                    }
            ),

            @Annotations.SchemaPropertyGroup(
                    label = "Crawl History",
                    properties = {
                            "retainOutlinks",
                            "aliasExpiration",
                            "crawlDBType",
                            "indexCrawlDBToSolr",
                            "commitAfterItems"
                    }
            ),
            @Annotations.SchemaPropertyGroup(
                    label = "Field Mapping",
                    properties = {
                            "initial_mapping"
                    }
            )
    })
    @Annotations.SchemaPropertyOverrides(values = {
        @Annotations.SchemaPropertyOverride(
                        field = "startLinks",
                        description = START_LINKS_DESCRIPTION,
                        required = true
                )
        })
    private static class Properties extends AndaFsProps
    {
        // Re-declares shared crawl options by reference to AndaCommonProps so they become part of
        // this schema. This one sits in the "Crawl History" group, and the include/exclude lists
        // below sit in "Limit Documents".
        @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
        private Boolean retainOutlinks;

        @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
        private Integer aliasExpiration;

        @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
        private List<String> excludeExtensions;

        @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
        private List<String> excludeRegexes;

        @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
        private List<String> includeExtensions;

        @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
        private List<String> includeRegexes;

        // Referenced like the fields above but named in no group.
        @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
        private Boolean reevaluateCrawlDBOnStart;
        
        // Required, so a datasource without "f.fs.username" fails schema validation.
        @Annotations.SchemaProperty(
                title = USERNAME_TITLE,
                name = "f.fs." + USERNAME_PROP,
                required = true,
                description = USERNAME_DESC
        )
        private String username;

        // Required, and carries the "secret" hint.
        @Annotations.SchemaProperty(
                title = PASSWORD_TITLE,
                name = "f.fs." + PASSWORD_PROP,
                required = true,
                hints = "secret",
                description = PASSWORD_DESC
        )
        private String password;

        // The only credential field marked not required.
        @Annotations.SchemaProperty(
                title = DOMAIN_TITLE,
                name = "f.fs." + DOMAIN_PROP,
                required = false,
                description = DOMAIN_DESC
        )
        private String domain;

        // Stored as Long but constrained as an integer with minimum 0. Per its description, one
        // value covers the read, write and transact timeouts, defaulting to 60 seconds.
        @Annotations.IntegerProperty(minimum = 0)
        @Annotations.SchemaProperty(
                title = TIMEOUT_TITLE,
                name = "f.fs." + TIMEOUT_PROP,
                description = TIMEOUT_DESC,
                defaultValue = TIMEOUT_DEFAULT
        )
        private Long timeout;

        // Default "0"; the minimum of 0 keeps that default valid.
        @Annotations.IntegerProperty(minimum = 0)
        @Annotations.SchemaProperty(
                title = SOCKET_TIMEOUT_TITLE,
                name = "f.fs." + SOCKET_TIMEOUT_PROP,
                description = SOCKET_TIMEOUT_DESC,
                defaultValue = SOCKET_TIMEOUT_DEFAULT
        )
        private Long socketTimeout;
        
        // Bounded to 1..500 with a default of 10.
        @Annotations.IntegerProperty(minimum = 1, maximum = 500)
        @Annotations.SchemaProperty(
                title = PREFETCH_THREAD_COUNT_TITLE,
                name = "f.fs." + PREFETCH_THREAD_COUNT,
                description = PREFETCH_THREAD_COUNT_DESC,
                defaultValue = PREFETCH_THREAD_COUNT_DEFAULT
        )
        private Integer prefetchThreadCount;

        // Described as requiring a successful connection to the filesystem before the datasource
        // is saved; defaults to true.
        @Annotations.SchemaProperty(
                title = "Validate access",
                name = "f.fs." + VERIFY_ACCESS,
                description = "Set to true to require successful connection to the filesystem before saving this datasource.",
                defaultValue = "true"
        )
        private Boolean verifyAccess;

        // Defaults to "true", so DFS stays on unless it is turned off.
        @Annotations.SchemaProperty(
                title = ENABLE_DFS_TITLE,
                name = "f.fs." + ENABLE_DFS,
                description = ENABLE_DFS_DESC,
                defaultValue = ENABLE_DFS_DEFAULT
        )
        private Boolean enableDfs;

        // A nested object of type ADSecurityTrimmingProps rather than a scalar. Its name has no
        // "f.fs." prefix, which matches the "Security Trimming" group entry, and it is hinted
        // "advanced".
        @Annotations.SchemaProperty(
                title = SECURITY_TRIMMING_TITLE,
                name = "enable_security_trimming",
                description = SECURITY_TRIMMING_DESCRIPTION,
                hints = "advanced"
        )
        private ADSecurityTrimmingProps securityTrimming;


        // Hidden from the form and defaulting to true.
        @Annotations.SchemaProperty(
                name = "multiTableCrawlDB",
                title = "Multi Table CrawlDB",
                description = "Use the multi-table crawlDB implementation.",
                defaultValue = "true",
                hints = {"hidden"}
        )
        private Boolean multiTableCrawlDB;


        // Hidden from the form. The ArrayProperty default is the JSON array literal holding the
        // single entry "originalUrl".
        @Annotations.SchemaProperty(
                name = "bulkImportCsvFormat",
                title = "Bulk Import CSV Fomrat",
                description =
                        "Specified only for bulk import connectors. " +
                        "A list of the bulk import csv headers which will be saved into the signature. " +
                        "Must have at least 2 headers." +
                                "The first value will be the fetch item ID, the second item is the parent ID. " +
                                "Each item will be stored in the signature.",
                hints = {"hidden"}
        )
        @Annotations.ArrayProperty(defaultValue = "[\"originalUrl\"]")
        private List<String> bulkImportCsvFormat;

        // The last two fields reuse AndaCommonProps definitions and belong to no group.
        @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
        private String rewriteLinkScript;

        @Annotations.SchemaPropertyRef(clazz = AndaCommonProps.class)
        private Boolean diagnosticMode;
    }
}
