package com.ixsadex.connectors.fs.ds;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.connectors.fs.FS;
import com.ixsadex.connectors.fs.ds.config.S3Config;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.suggester.Suggester;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3Type extends FSType {
    private static final Logger LOG = LoggerFactory.getLogger(S3Type.class);

    /**
     * Data source keys that S3FS reads when building its client.
     */
    public static final String USE_AWS_SIGNATURE_V4 = "use_sigv4";
    public static final String AWS_REGION = "aws_region";

    public S3Type() {
        super("Filesystem", "Connector to index content in AWS S3 buckets.", "S3");
    }

    @Override
    protected void addConnectorSpecificSchema() {
    }

    @Override
    protected void reachabilityCheck(final DataSource ds, final String url, final List<ValidationError> errors) {
        // Stays null if construction fails, so close in the finally block runs only for a built
        // instance.
        S3FS s3Fs = null;
        try {
            s3Fs = new S3FS(ds);
            s3Fs.get(url);
        } catch (Exception e) {
            LOG.error("Error", e);
            errors.add(new ValidationError("properties.url", url, "value.not.allowed", e));
        } finally {
            if (s3Fs != null) {
                s3Fs.close();
            }
        }
    }

    @Override
    public String getFSPrefix() {
        return "s3://";
    }

    @Override
    public FS createFS(final DataSource ds) throws Exception {
        return new S3FS(ds);
    }

    @Override
    public ObjectType getSchema() {
        return SchemaGenerator.processObject(S3Config.class);
    }

    @Override
    public boolean canHandleInput(String input) {
        // Delegates the match to the suggester's S3 check.
        return Suggester.DataSourceSuggestionChecker.S3.test(input);
    }

    @Override
    public DataSource suggestDSConfig(String input, String dataSourceType) {
        // Creates a data source of the given type with this type's schema and stores the input as
        // its url property.
        DataSource dataSource = new DataSource(dataSourceType, "lucid.s3", getSchema());
        dataSource.setProperty("url", input);
        return dataSource;
    }
}
