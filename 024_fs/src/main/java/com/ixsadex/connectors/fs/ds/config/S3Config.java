/*
 * Describes the configuration schema for the S3 connector. The outer class fixes the schema
 * identity, and the nested S3FSProps carries the crawl settings, S3-specific wording for url,
 * username and password, and two advanced SSE-KMS options. The string constants at the top are
 * shared by class-level and field-level annotations, so each title and description lives in one
 * place. Two nested suppliers read the AWS SDK Regions enum, one for the default region and one
 * for the allowed list. The schema names them by class and does not call them here.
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
import com.ixsadex.connectors.datasource.CommonSchemaPropertyMetadata;
import com.ixsadex.connectors.fs.config.FSBaseProps;
import com.ixsadex.connectors.fs.config.FSCommonProps;
import com.ixsadex.connectors.fs.config.supplier.CrawlBoundsDefaultValueSupplier;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/**
 * DESCRIPTION is reused as the default for type_description, so a change to the constant updates
 * both the schema description and that default.
 */
@Schema(type = S3Config.TYPE, title = S3Config.TITLE, description = S3Config.DESCRIPTION)
@SchemaPropertyOverrides(values = {
    @SchemaPropertyOverride(field = "category", defaultValue = "Filesystem"),
    @SchemaPropertyOverride(field = "type_description", defaultValue = S3Config.DESCRIPTION),
})
public class S3Config extends BaseConfig {
    public static final String TYPE = "s3-fs-connector";
    public static final String TITLE = "S3";
    public static final String DESCRIPTION = "Connector to index content in AWS S3 buckets.";

    public static final String URL_TITLE = "S3 URL";
    public static final String URL_DESCRIPTION = "A fully-qualified S3 URL, including bucket and sub-bucket paths, as required, e.g., 's3://{bucketName}/{path}'.";

    public static final String USERNAME_TITLE = "AWS Key";
    public static final String USERNAME_DESCRIPTION = "An AWS Access Key ID that can access the content.";
    public static final String PASSWORD_TITLE = "AWS Secret Key";
    public static final String PASSWORD_DESCRIPTION = "The AWS Secret Key associated with the Access Key.";

    // The annotations on useAwsSignatureV4 and awsRegion name their properties through these two
    // constants. The SSE-KMS group below writes the same names as the literals "use_sigv4" and
    // "aws_region", so renaming a constant also means editing that group list.
    public static final String USE_AWS_SIGNATURE_V4 = "use_sigv4";
    public static final String USE_AWS_SIGNATURE_V4_TITLE = "Use AWS Signature Version 4";
    public static final String USE_AWS_SIGNATURE_V4_DESCRIPTION = "Additional HTTP header on GET requests to retrieve encrypted objects by SSE-KMS";

    public static final String AWS_REGION = "aws_region";
    public static final String AWS_REGION_TITLE = "AWS Region bucket";
    public static final String AWS_REGION_DESCRIPTION = "AWS Region bucket on GET requests with AWS Signature Version 4 enabled";

    // Used only as a group label, not as a property name.
    public static final String SSE_KMS_ENCRYPTION = "SSE-KMS Encryption";

    @SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
    private String parserId;

    // getProperties returns this same instance, so callers share one mutable props object.
    @SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
    S3FSProps properties;

    @Override
    public S3FSProps getProperties() {
        return properties;
    }

    // The SSE-KMS group comes first and holds just the two advanced options declared at the end of
    // S3FSProps. The other groups repeat the lists used by the other filesystem connectors.
    @SchemaPropertyGroups(value = {
            @SchemaPropertyGroup(label = SSE_KMS_ENCRYPTION, properties = {"use_sigv4", "aws_region"}),
            @SchemaPropertyGroup(label = "Limit Documents", properties = {
                    "max_docs", "max_bytes", "index_directories", "crawl_depth",  "bounds",
                    "include_paths", "exclude_paths", "include_extensions"
            }),
            @SchemaPropertyGroup(label = "Crawl Performance", properties = {
                    "max_threads", "add_failed_docs", "crawl_item_timeout", "maximum_connections"
            }),
            @SchemaPropertyGroup(label = "Field Mapping", properties = {"initial_mapping"}),
    })
    @SchemaPropertyOverrides(values = {
        @SchemaPropertyOverride(field = "url", title = S3Config.URL_TITLE, description = S3Config.URL_DESCRIPTION, required = true),
        @SchemaPropertyOverride(field = "username", title = S3Config.USERNAME_TITLE, description = S3Config.USERNAME_DESCRIPTION, required = true),
        @SchemaPropertyOverride(field = "password", title = S3Config.PASSWORD_TITLE, description = S3Config.PASSWORD_DESCRIPTION, required = true),
    })
    private static class S3FSProps extends FSBaseProps {

        @SchemaPropertyRef(clazz = FSCommonProps.class)
        private String username;

        @SchemaPropertyRef(clazz = FSCommonProps.class)
        private String password;

        // -1 is allowed because the minimum is inclusive, and anything below it is out of range. A
        // null Integer means the value was not given.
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

        // Boxed Booleans, so an unset value is null rather than false.
        @SchemaPropertyRef(clazz = BaseCommonProps.class)
        Boolean commitOnFinish;

        @SchemaPropertyRef(clazz = BaseCommonProps.class)
        Boolean verifyAccess;

        // The default is the string "false", and the field is a boxed Boolean. If the value is
        // absent and no default is applied, it can still be null.
        @SchemaProperty(
                name = USE_AWS_SIGNATURE_V4,
                title = S3Config.USE_AWS_SIGNATURE_V4_TITLE,
                description = S3Config.USE_AWS_SIGNATURE_V4_DESCRIPTION,
                defaultValue = "false",
                hints = "advanced"
        )
        @BooleanProperty
        private Boolean useAwsSignatureV4;

        // The default and the allowed values both come from the Regions enum, so the default
        // "us-west-2" is always one of the allowed entries.
        @SchemaProperty(
                name = AWS_REGION,
                title = S3Config.AWS_REGION_TITLE,
                description = S3Config.AWS_REGION_DESCRIPTION,
                defaultValueSupplier = RegionDefaultValueSupplier.class,
                hints = "advanced"
        )
        @StringProperty(allowedValuesSupplier = RegionAllowedValuesSupplier.class)
        private String awsRegion;

        // Returns the region code for US_WEST_2 through getName, which is "us-west-2", not the
        // enum constant name US_WEST_2.
        public static class RegionDefaultValueSupplier implements Supplier<String> {

            @Override
            public String get() {
                return Regions.US_WEST_2.getName();
            }
        }

        // Builds a new array on every call, so changes made by a caller never reach later calls.
        public static class RegionAllowedValuesSupplier implements Supplier<String[]> {
            @Override
            public String[] get() {
                // Maps every Regions constant, in enum declaration order, to its getName code. The
                // entries therefore have the same form as the default supplier's value, so a
                // string comparison between the default and the list matches.
                return Arrays.stream(Regions.values())
                        .map(Regions::getName)
                        .toArray(String[]::new);
            }
        }
    }
}
