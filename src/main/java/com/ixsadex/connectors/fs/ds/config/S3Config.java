/*
 * Defines the configuration schema for an S3 filesystem connector, which a schema framework reads
 * as annotations for titles, descriptions, defaults, allowed values, required flags and UI
 * groupings. The outer class extends BaseConfig and exposes a single nested properties object
 * through getProperties. That nested class builds on FSBaseProps: it adds S3-specific settings for
 * instance credentials, Signature Version 4, region and retry timing, and takes the metadata for
 * shared filesystem and base fields from other classes. Two small suppliers compute the default
 * region and the list of allowed region names whenever they are invoked.
 */
package com.ixsadex.connectors.fs.ds.config;

import com.amazonaws.regions.Regions;
import com.ixsadex.apollo.pipeline.schema.Annotations.BooleanProperty;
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

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/**
 * Commons Config Class for S3
 *
 */
@Schema(
    type = S3Config.TYPE,
    title = S3Config.TITLE,
    description = S3Config.DESCRIPTION)
@SchemaPropertyOverrides(
    values={
            @SchemaPropertyOverride(
                    field="category",
                    defaultValue="Filesystem"),
            @SchemaPropertyOverride(
                    field="type_description",
                    defaultValue=S3Config.DESCRIPTION)
    })
public class S3Config extends BaseConfig {
    // These strings are compile-time constants, so they can be used as annotation attribute
    // values, as the class-level @Schema and overrides do.
    public static final String TYPE = "s3-fs-connector";
    public static final String TITLE = "S3";
    public static final String DESCRIPTION = "Connector to index content in AWS S3 buckets.";

    public static final String URL_TITLE = "S3 URL";
    public static final String URL_DESCRIPTION = "A fully-qualified S3 URL, including bucket and sub-bucket paths, as required, e.g., 's3://{bucketName}/{path}'.";

    public static final String USERNAME_TITLE = "AWS Key";
    public static final String USERNAME_DESCRIPTION = "An AWS Access Key ID that can access the content.";

    public static final String PASSWORD_TITLE = "AWS Secret Key";
    public static final String PASSWORD_DESCRIPTION = "The AWS Secret Key associated with the Access Key.";

    // Serves as both the schema property name of useInstanceCreds and an identifier other code can
    // use to look that property up.
    public static final String USE_INSTANCE_CREDS = "use_instance_creds";
    public static final String USE_INSTANCE_CREDS_TITLE = "Use EC2 Instance Credentials";
    public static final String USE_INSTANCE_CREDS_DESCRIPTION = "Use AWS EC2 instance credentials rather than an AWS key. Requires that Fusion be hosted in an EC2 instance in the same region as the S3 bucket.";

    // Used both as the property name and inside the SSE-KMS group listing, so the group and the
    // property keep the same name.
    public static final String USE_AWS_SIGNATURE_V4 = "use_sigv4";
    public static final String USE_AWS_SIGNATURE_V4_TITLE = "Use AWS Signature Version 4";
    public static final String USE_AWS_SIGNATURE_V4_DESCRIPTION = "Additional HTTP header on GET requests to retrieve encrypted objects by SSE-KMS";

    public static final String AWS_REGION = "aws_region";
    public static final String AWS_REGION_TITLE = "AWS Region Bucket";
    public static final String AWS_REGION_DESCRIPTION = "AWS Region bucket on GET requests with AWS Signature Version 4 enabled";

    // A group label rather than a property name; it titles the group that holds the Signature
    // Version 4 and region settings.
    public static final String SSE_KMS_ENCRYPTION = "SSE-KMS Encryption";
    // Computed by a method call, so it is not a compile-time constant and cannot appear directly
    // in an annotation's defaultValue. RegionDefaultValueSupplier returns it instead, giving
    // "us-west-2".
    public static final String AWS_DEFAULT_REGION = Regions.US_WEST_2.getName();

    // These must be static and final for use in the object definition. Expects milliseconds.
    public static final String RETRY_DELAY_PROP = "retryDelay";
    public static final String RETRY_DELAY_TITLE = "Retry Delay";
    public static final String RETRY_DELAY_DESC = "The retry time delay, in milliseconds.";
    // Kept as a String because annotation defaultValue attributes are strings. It equals the
    // @IntegerProperty minimum of 1000 on retryDelay, so the default is the lowest value allowed.
    public static final String RETRY_DELAY_DEFAULT = "1000";

    public static final String STOP_RETRY_PROP = "stopRetry";
    public static final String STOP_RETRY_TITLE = "Max Retry Time";
    public static final String STOP_RETRY_DESC = "The maximum time to retry failed requests, in minutes.";
    // Default of 5 minutes; the matching field accepts any integer of 1 or more.
    public static final String STOP_RETRY_DEFAULT = "5";

    public S3Config() {
        super();
    }

    // The schema metadata for this field comes from CommonSchemaPropertyMetadata rather than being
    // declared here.
    @SchemaPropertyRef(clazz=CommonSchemaPropertyMetadata.class)
    private String parserId;

    // Narrows the return type to S3FSProps, so callers get the S3 fields without a cast. It
    // returns whatever has been assigned to the field, which is null until it is populated.
    @Override
    public S3FSProps getProperties() {
        return properties;
    }

    // Holds the bound connector settings that getProperties hands out.
    @SchemaPropertyRef(clazz=CommonSchemaPropertyMetadata.class)
    S3FSProps properties;

    // Group entries are plain property-name strings, and the compiler does not check them. A
    // literal such as "max_docs" must match the name of a property declared here or inherited, or
    // that property will not appear in the intended group.
    @SchemaPropertyGroups(
            value = {
                    @SchemaPropertyGroup(
                            label = SSE_KMS_ENCRYPTION,
                            properties = {
                                    USE_AWS_SIGNATURE_V4,
                                    AWS_REGION,
                            }
                    ),
                    @SchemaPropertyGroup(
                            label = "Limit Documents",
                            properties = {
                                    "max_docs",
                                    "max_bytes",
                                    "index_directories",
                                    "crawl_depth",
                                    "bounds",
                                    "include_paths",
                                    "exclude_paths",
                                    "include_extensions"
                            }
                    ),
                    @SchemaPropertyGroup(
                            label = "Crawl Performance",
                            properties = {
                                    "max_threads",
                                    "add_failed_docs",
                                    "crawl_item_timeout",
                                    "maximum_connections",
                                    RETRY_DELAY_PROP,
                                    STOP_RETRY_PROP
                            }
                    ),
                    @SchemaPropertyGroup(
                            label = "Field Mapping",
                            properties = {
                                    "initial_mapping"
                            }
                    )
            }
    )
    @SchemaPropertyOverrides(
            values={
                    @SchemaPropertyOverride(
                            field="url",
                            title=URL_TITLE,
                            description=URL_DESCRIPTION,
                            required = true),
                    @SchemaPropertyOverride(
                            field="username",
                            title=USERNAME_TITLE,
                            description=USERNAME_DESCRIPTION,
                            required = false),
                    @SchemaPropertyOverride(
                            field="password",
                            title=PASSWORD_TITLE,
                            description=PASSWORD_DESCRIPTION,
                            required = false),
            })
    private static class S3FSProps extends FSBaseProps {
        // The url override is required, but username and password are marked not required, so the
        // schema accepts a configuration without an access key.
        @SchemaProperty(
                name = S3Config.USE_INSTANCE_CREDS,
                title = S3Config.USE_INSTANCE_CREDS_TITLE,
                description = S3Config.USE_INSTANCE_CREDS_DESCRIPTION,
                defaultValue = "false",
                hints = "advanced")
        @BooleanProperty
        private Boolean useInstanceCreds;

        // Reuses the username definition from FSCommonProps, while the class-level override
        // replaces its title and description with the AWS key wording.
        @SchemaPropertyRef(clazz = FSCommonProps.class)
        private String username;

        @SchemaPropertyRef(clazz = FSCommonProps.class)
        private String password;

        // The inclusive minimum of -1 means -1, 0 and every positive depth pass schema validation.
        @SchemaPropertyRef(clazz = FSCommonProps.class)
        @IntegerProperty(
                minimum = -1,
                exclusiveMinimum = false)
        Integer crawlDepth;

        // The allowed values come from CrawlBoundsDefaultValueSupplier when the schema is built.
        @SchemaPropertyRef(clazz = FSCommonProps.class)
        @StringProperty(allowedValuesSupplier= CrawlBoundsDefaultValueSupplier.class)
        String crawlBounds;

        @SchemaPropertyRef(clazz = FSCommonProps.class)
        List<String> includePaths;

        @SchemaPropertyRef(clazz = FSCommonProps.class)
        List<String> excludePaths;

        @SchemaPropertyRef(clazz = FSCommonProps.class)
        List<String> includeExtensions;

        // Takes its definition from BaseCommonProps rather than FSCommonProps, as verifyAccess
        // below also does.
        @SchemaPropertyRef(clazz = BaseCommonProps.class)
        Boolean commitOnFinish;

        @SchemaPropertyRef(clazz = BaseCommonProps.class)
        Boolean verifyAccess;

        // Defaults to off. It is listed in the SSE-KMS group alongside awsRegion.
        @SchemaProperty(
                name = USE_AWS_SIGNATURE_V4,
                title = USE_AWS_SIGNATURE_V4_TITLE,
                description = USE_AWS_SIGNATURE_V4_DESCRIPTION,
                defaultValue = "false",
                hints = "advanced")
        @BooleanProperty
        private Boolean useAwsSignatureV4;

        // Uses a defaultValueSupplier instead of defaultValue because AWS_DEFAULT_REGION is not a
        // compile-time constant. The allowed values are computed from the SDK's Regions enum.
        @SchemaProperty(
                name = AWS_REGION,
                title = AWS_REGION_TITLE,
                description = AWS_REGION_DESCRIPTION,
                defaultValueSupplier = RegionDefaultValueSupplier.class,
                hints = "advanced")
        @StringProperty(allowedValuesSupplier = RegionAllowedValuesSupplier.class)
        private String awsRegion;

        // Validation rejects any value below 1000, so the default of 1000 is also the shortest
        // delay a user can set.
        @SchemaProperty(
                title = RETRY_DELAY_TITLE,
                name = RETRY_DELAY_PROP,
                defaultValue = RETRY_DELAY_DEFAULT,
                description = RETRY_DELAY_DESC)
        @IntegerProperty(minimum = 1000)
        private Integer retryDelay;

        // The minimum of 1 rules out zero and negative retry windows.
        @SchemaProperty(
                title = STOP_RETRY_TITLE,
                name = STOP_RETRY_PROP,
                defaultValue = STOP_RETRY_DEFAULT,
                description = STOP_RETRY_DESC)
        @IntegerProperty(minimum = 1)
        private Integer stopRetry;

        /**
         * Defaults to the US West 2 region.
         */
        public static class RegionDefaultValueSupplier implements Supplier<String> {
            /**
             * Returns the same region name on every call, so the schema default stays fixed.
             */
            @Override
            public String get() {
                return AWS_DEFAULT_REGION;
            }
        }

        /**
         * Allowed values are the names of the AWS Regions enum.
         */
        public static class RegionAllowedValuesSupplier implements Supplier<String[]> {
            /**
             * Builds the allowed list from the Regions enum, so the choices offered track the enum
             * constants of the AWS SDK on the classpath.
             */
            @Override
            public String[] get() {
                // Streams every Regions constant, maps each one to its getName string (US_WEST_2
                // becomes "us-west-2"), and collects the results into a new array on each call.
                return Arrays.stream(Regions.values()).map(Regions::getName).toArray(String[]::new);
            }
        }
    }

}
