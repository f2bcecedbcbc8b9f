package com.ixsadex.connectors.dih;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingRule;
import com.ixsadex.apollo.pipeline.schema.IntegerType;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.StringType;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.connectors.config.BaseConfig;
import com.ixsadex.connectors.models.DataSource;

import java.util.ArrayList;
import java.util.List;

public class MailDataSourceType extends DataSourceType {

    public static final String EMAIL_HOST = "host";
    public static final String FOLDERS = "folders";
    public static final String FETCH_MAILS_SINCE = "fetch_mails_since";
    public static final String BATCH_SIZE = "batch_size";

    public MailDataSourceType() {
        super("Repository", "IMAP email crawler.", "IMAP");
    }

    /**
     * The common fields of a data source, with the properties that addConnectorSpecificSchema adds
     * and the initial field mapping.
     */
    @Override
    public ObjectType getSchema() {
        if (baseSchema == null) {
            baseSchema = SchemaGenerator.processObject(BaseConfig.class);
            schema = ObjectType.create();
            baseSchema.withProperty("properties", schema);
            addConnectorSpecificSchema();
            schema.withProperty("initial_mapping", SchemaGenerator.processObject(FieldMappingConfig.class));
        }
        return baseSchema;
    }

    protected void addConnectorSpecificSchema() {
        schema.withRequired(new String[]{"username", "password", "host", "folders", "batch_size", "dih_data_config_xml_provider_class"});

        schema.withProperty("username", ((StringType) StringType.create()
            .withDescription("Email account user"))
            .withMinLength(1));

        schema.withProperty("password", ((StringType) StringType.create()
            .withDescription("Email account password"))
            .withMinLength(1)
            .withHints(new String[]{"secret"}));

        schema.withProperty(EMAIL_HOST, ((StringType) StringType.create()
            .withDescription("Email host"))
            .withMinLength(1));

        schema.withProperty(FOLDERS, ((StringType) StringType.create()
            .withDescription("Folders to import"))
            .withDefaultValue("INBOX"));

        schema.withProperty(FETCH_MAILS_SINCE, StringType.create()
            .withDescription("Fetch Mails Since (date/time yyyy-MM-dd hh:mm:ss)"));

        schema.withProperty(BATCH_SIZE, ((IntegerType) ((IntegerType) IntegerType.create()
            .withDescription("Batch Size"))
            .withDefaultValue(100L))
            .withHints(new String[]{"advanced"}));

        schema.withProperty("dih_data_config_xml_provider_class", ((StringType) ((StringType) StringType.create()
                .withDescription("Internal Configuration (please ignore)"))
                .withDefaultValue(MailDataConfigXmlProvider.class.getName()))
                .withHints(new String[] { "advanced" }));

        addCommitSchema();
        addVerifyAccessSchema();
    }

    public boolean canHandleInput(String input) {
        return false;
    }

    public DataSource suggestDSConfig(String input, String dataSourceType) {
        return null;
    }

    @Override
    public FieldMappingConfig getInitialFieldMapping() {
        FieldMappingConfig initial = super.getInitialFieldMapping();
        List<FieldMappingRule> rules = new ArrayList<>();
        rules.add(new FieldMappingRule("from", "author", FieldMappingRule.Operation.MOVE));
        rules.add(new FieldMappingRule("sentDate", "dateCreated", FieldMappingRule.Operation.MOVE));
        rules.add(new FieldMappingRule("subject", "title", FieldMappingRule.Operation.MOVE));
        rules.add(new FieldMappingRule("content", "body", FieldMappingRule.Operation.MOVE));
        rules.addAll(initial.getMappings());
        FieldMappingConfig map = new FieldMappingConfig("MailDataSource", rules, initial.getUnmapped());
        return map;
    }
}
