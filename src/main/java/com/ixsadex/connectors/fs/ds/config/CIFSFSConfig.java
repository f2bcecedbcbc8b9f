/*
 * Describes the configuration schema for the Windows Share (CIFS/SMB) connector. Nested
 * CIFSFSProps carries the crawl settings, two ways to sign in, and a security-trimming object. One
 * way is a Windows domain with a username and password, and the other is Kerberos with a user and
 * keytab. The field descriptions tell users to pick one, but nothing in these classes checks the
 * choice, so both sets of fields can be filled at once. Unlike the other filesystem connectors,
 * this one overrides the default for maximum_connections.
 */
package com.ixsadex.connectors.fs.ds.config;

import com.ixsadex.apollo.pipeline.schema.Annotations.IntegerProperty;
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
import com.ixsadex.connectors.config.CommonSchemaPropertyMetadata;
import com.ixsadex.connectors.fs.config.FSBaseProps;
import com.ixsadex.connectors.fs.config.FSCommonProps;
import com.ixsadex.connectors.fs.config.supplier.CrawlBoundsDefaultValueSupplier;
import com.ixsadex.connectors.smb2.type.ADSecurityTrimmingProps;

import java.util.List;

/**
 * Silences warnings for the private fields, which this file never reads and only describes through
 * annotations.
 */
@SuppressWarnings("unused")
@Schema(type = CIFSFSConfig.TYPE, title = CIFSFSConfig.TITLE, description = CIFSFSConfig.DESCRIPTION)
@SchemaPropertyOverrides(values = {
    @SchemaPropertyOverride(field = "category", defaultValue = "Filesystem"),
    @SchemaPropertyOverride(field = "type_description", defaultValue = CIFSFSConfig.DESCRIPTION),
})
public class CIFSFSConfig extends BaseConfig {
    public static final String TYPE = "cifs-fs-connector";
    public static final String TITLE = "Windows Share";
    public static final String DESCRIPTION = "Connector for Windows Shares (either CIFS or SMB) file systems.";

    public static final String WINDOWSDOMAIN_TITLE = "Windows Domain";
    public static final String WINDOWSDOMAIN_DESCRIPTION = "Authentication domain for the user. Not required if using Kerberos authentication.";

    // The rule "no username with Kerberos" exists only in this text. No code here rejects a
    // username when withKerberos is true.
    public static final String USERNAME_DESCRIPTION =
            "A user in the Windows domain with READ permissions for the Windows Share. Do not set username if " +
                    "Kerberos authentication is used.";

    public static final String PASSWORD_DESCRIPTION = "Password for the user. Do not set a password if " +
            "Kerberos authentication is used.";

    @SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
    private String parserId;

    @SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
    private CIFSFSProps properties;

    @Override
    public CIFSFSProps getProperties() {
        return properties;
    }

    // Security Trimming comes first and lists enable_security_trimming, a schema name that does
    // not appear among the Java field names here.
    @SchemaPropertyGroups(value = {
        @SchemaPropertyGroup(label = "Security Trimming", properties = {"enable_security_trimming"}),
        @SchemaPropertyGroup(label = "Limit Documents", properties = {
            "max_docs", "max_bytes", "index_directories", "crawl_depth",  "bounds",
            "include_paths", "exclude_paths", "include_extensions"
        }),
        @SchemaPropertyGroup(label = "Crawl Performance", properties = {
            "max_threads", "add_failed_docs", "crawl_item_timeout", "maximum_connections"
        }),
        @SchemaPropertyGroup(label = "Field Mapping", properties = {"initial_mapping"})
    })
    @SchemaPropertyOverrides(values = {
            @SchemaPropertyOverride(field = "username", description = CIFSFSConfig.USERNAME_DESCRIPTION),
            @SchemaPropertyOverride(field = "password", description = CIFSFSConfig.PASSWORD_DESCRIPTION),
            @SchemaPropertyOverride(field = "maximum_connections", defaultValue = "10000")

    })
    private static class CIFSFSProps extends FSBaseProps {

        // The only property in this class defined inline with its own name, title and description;
        // the rest come by reference. It has no default, so it stays null unless the user sets it.
        @SchemaProperty(
                name = "windows_domain",
                title = CIFSFSConfig.WINDOWSDOMAIN_TITLE,
                description = CIFSFSConfig.WINDOWSDOMAIN_DESCRIPTION
        )
        @StringProperty
        private String windowsDomain;

        @SchemaPropertyRef(clazz = FSCommonProps.class)
        private String username;

        @SchemaPropertyRef(clazz = FSCommonProps.class)
        private String password;

        // Primitive boolean, so the field is false when the value is absent and can never be null,
        // unlike the boxed Boolean fields below.
        @SchemaPropertyRef(clazz = FSCommonProps.class)
        private boolean withKerberos;

        // Together with kerberosKeytab, this is the Kerberos alternative to username and password.
        // Neither is checked against withKerberos here.
        @SchemaPropertyRef(clazz = FSCommonProps.class)
        private String kerberosUser;

        @SchemaPropertyRef(clazz = FSCommonProps.class)
        private String kerberosKeytab;

        // -1 is the lowest accepted value because the minimum is inclusive. A null Integer means
        // it was not set.
        @SchemaPropertyRef(clazz = FSCommonProps.class)
        @IntegerProperty(minimum = -1, exclusiveMinimum = false)
        Integer crawlDepth;

        @SchemaPropertyRef(clazz = FSCommonProps.class)
        @StringProperty(allowedValuesSupplier = CrawlBoundsDefaultValueSupplier.class)
        String crawlBounds;

        @SchemaPropertyRef(clazz = FSCommonProps.class)
        List<String> includePaths;

        @SchemaPropertyRef(clazz = FSCommonProps.class)
        List<String> excludePaths;

        @SchemaPropertyRef(clazz = FSCommonProps.class)
        List<String> includeExtensions;

        // Boxed Booleans keep null when unset instead of becoming false.
        @SchemaPropertyRef(clazz = BaseCommonProps.class)
        Boolean commitOnFinish;

        @SchemaPropertyRef(clazz = BaseCommonProps.class)
        Boolean verifyAccess;

        // A nested object of type ADSecurityTrimmingProps from the smb2 package, so its fields are
        // defined by that type rather than here.
        @SchemaPropertyRef(clazz = FSCommonProps.class)
        ADSecurityTrimmingProps securityTrimming;
    }
}
