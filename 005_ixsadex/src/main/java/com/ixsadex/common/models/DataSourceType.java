/*
 * Builds a JSON-style schema describing one kind of datasource, then uses it to validate
 * datasources and fill in default values. The constructor assembles baseSchema with the top-level
 * fields, creates the nested properties schema, hands it to the subclass hook, then appends
 * collection, initial field mapping and the hidden db object. Subclasses add shared field sets by
 * calling the protected helper methods from that hook. validate checks the id and the properties
 * map against the nested schema; cast writes schema defaults into missing properties.
 */
package com.ixsadex.common.models;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.schema.AnyType;
import com.ixsadex.apollo.pipeline.schema.ArrayType;
import com.ixsadex.apollo.pipeline.schema.BooleanType;
import com.ixsadex.apollo.pipeline.schema.IntegerType;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.StringType;
import com.ixsadex.apollo.pipeline.schema.validation.SchemaValidator;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Define properties of a particular type of a Datasource.
 */
public abstract class DataSourceType {
    /**
     * Group name under which the initial field mapping property is listed.
     */
    private static final String FIELD_MAPPING = "Field Mapping";
    protected static final String DS_ = "datasource.";
    /**
     * transient keeps the validator out of Java serialization; every instance builds its own
     * validator with a fresh ObjectMapper.
     */
    protected transient SchemaValidator sv = new SchemaValidator(new ObjectMapper());

    private String dataSourceTypeTitle;

    /**
     * baseSchema describes the whole datasource document and is what getSchema exposes; schema is
     * only the nested properties object, and validate and cast work against it alone.
     */
    protected ObjectType baseSchema, schema;

    /**
     * Shared source of default values that the helper methods read when they declare crawl depth,
     * bounds, commit and verify-access fields.
     */
    protected Defaults defaults = Defaults.INSTANCE;

    /**
     * The order of steps matters: schema must exist before addConnectorSpecificSchema runs, and
     * the common trailing fields are added after it.
     */
    protected DataSourceType(String category, String typeDescription, String title) {
        this.dataSourceTypeTitle = title;

        baseSchema = ObjectType.create();

        // These literals are the same strings as the ID, CONNECTOR_TYPE, DS_TYPE, PIPELINE and
        // PROPERTIES constants used below.
        baseSchema.withRequired(new String[]{"id", "connector", "type", "pipeline", "properties"});
        // The id needs at least one character and must match ID_PATTERN; validate repeats the
        // pattern check directly on the DataSource.
        baseSchema.withProperty(
                DataSourceConstants.ID,
                StringType.create()
                        .withTitle(DataSourceConstants.TITLE_FOR_DATASOURCE_ID)
                        .withDescription(DataSourceConstants.DESCRIPTION_FOR_DATASOURCE_ID)
                        .withMinLength(DataSourceConstants.MIN_LENGTH_FOR_ID)
                        .withPattern(DataSourceConstants.ID_PATTERN));

        baseSchema.withProperty(
                DataSourceConstants.CONNECTOR_TYPE,
                StringType.create()
                        .withTitle(DataSourceConstants.TITLE_FOR_CONNECTOR_TYPE)
                        .withDescription(DataSourceConstants.DESCRIPTION_FOR_CONNECTOR_TYPE)
                        .withHints(
                                new String[]{
                                        // by default datasource UIs will not care this
                                        "hidden"
                                    })
                        .withMinLength(DataSourceConstants.MIN_LENGTH_FOR_CONNECTOR_TYPE));

        baseSchema.withProperty(
                DataSourceConstants.DS_TYPE,
                StringType.create()
                        .withTitle(DataSourceConstants.TITLE_FOR_DS_TYPE)
                        .withDescription(DataSourceConstants.DESC_FOR_DS_TYPE)
                        .withHints(
                                new String[]{
                                        // by default datasource UIs will not care this
                                        "hidden"
                                    })
                        .withMinLength(DataSourceConstants.MIN_LENGTH_FOR_DS_TYPE));

        baseSchema.withProperty(
                DataSourceConstants.PIPELINE,
                StringType.create()
                        .withTitle(DataSourceConstants.TITLE_FOR_PIPELINE_ID)
                        .withDescription(DataSourceConstants.DESC_FOR_PIPELINE_ID)
                        .withMinLength(DataSourceConstants.MIN_LENGTH_FOR_PIPELINE_ID));

        baseSchema.withProperty(
                DataSourceConstants.DESCRIPTION,
                StringType.create()
                        .withTitle(DataSourceConstants.TITLE_FOR_DS_DESC)
                        .withDescription(DataSourceConstants.DESC_FOR_DS_DESC));

        // category and type_description carry no user input; their values arrive as defaults taken
        // from the constructor arguments.
        baseSchema.withProperty(
                DataSourceConstants.CATEGORY,
                StringType.create()
                .withTitle(DataSourceConstants.TITLE_FOR_CATEGORY)
                .withHints(new String[] {"hidden"})
                .withHints(new String[]{"readonly"})
                .withDefaultValue(category));

        baseSchema.withProperty(
                DataSourceConstants.TYPE_DESCRIPTION,
                StringType.create()
                        .withTitle(DataSourceConstants.TITLE_FOR_TYPE_DESC)
                        .withHints(new String[] {"hidden"})
                        .withHints(new String[]{"readonly"})
                        .withDefaultValue(typeDescription));

        // Created before the hook so the subclass has an object to add its own properties to.
        schema = ObjectType.create()
                .withTitle(DataSourceConstants.TITLE_FOR_PROPERTIES)
                .withDescription(DataSourceConstants.DESC_FOR_PROPERTIES);

        // This abstract call runs inside the superclass constructor, so subclass field
        // initializers have not run yet and the hook sees those fields as null, zero or false.
        addConnectorSpecificSchema();

        // Nests the properties schema under the "properties" key of the full document schema.
        baseSchema.withProperty(DataSourceConstants.PROPERTIES, schema);

        schema.withProperty(
                DataSourceConstants.COLLECTION,
                StringType.create()
                        .withTitle(DataSourceConstants.TITLE_FOR_COLLECTION)
                        .withDescription(DataSourceConstants.DESC_FOR_COLLECTION)
                        .withHints(new String[]{
                                // most datasource UIs will not care about collection
                                "hidden"
                        }));

        // SchemaGenerator derives the object schema from the FieldMappingConfig class, so the
        // initial_mapping shape follows that class.
        ObjectType fmst = SchemaGenerator.processObject(FieldMappingConfig.class);

        schema.withProperty(
                DataSourceConstants.INITIAL_MAPPING,
                fmst.withTitle(DataSourceConstants.TITLE_FOR_INITIAL_FIELD_MAPPING)
                        .withDescription(DataSourceConstants.DESC_FOR_INITIAL_FIELD_MAPPING)
                        .withHints(new String[]{
                                "advanced"
                        }));

        schema.withPropertyGroup(FIELD_MAPPING, new String[]{DataSourceConstants.INITIAL_MAPPING});

        // The hidden db object describes the connector database; only its type is required, and
        // that has a default class name.
        ObjectType db = ObjectType.create()
                .withTitle(DataSourceConstants.TITLE_FOR_CONNECTOR_DB)
                .withDescription(DataSourceConstants.DESC_FOR_CONNECTOR_DB)
                .withHints(new String[] {
                        // most datasource UIs will not care about the connector DB
                        "hidden"
                })
                ;
        db.withRequired(new String[]{"type"});
        db.withProperty(DataSourceConstants.DB_TYPE,
                StringType.create()
                .withTitle(DataSourceConstants.TITLE_FOR_CONNECTOR_DB_TYPE)
                .withDescription(DataSourceConstants.DESC_FOR_CONNECTOR_DB_TYPE)
                .withMinLength(DataSourceConstants.MIN_LENGTH_FOR_DB_TYPE)
                .withDefaultValue(DataSourceConstants.DEF_FOR_DB_TYPE)
                )
                .withHints(new String[] {
                        // most datasource UIs will not care about the connector DB
                        "hidden"
                })
                ;

        db.withProperty(DataSourceConstants.DB_INLINKS,
                BooleanType.create()
                        .withTitle(DataSourceConstants.TITLE_FOR_DB_INLINKS)
                        .withDescription(DataSourceConstants.DESC_FOR_DB_INLINKS)
                        .withDefaultValue(DataSourceConstants.DEF_FOR_DB_INLINKS)
        )
                .withHints(new String[] {
                        "hidden"
                })
        ;

        db.withProperty(DataSourceConstants.DB_ALIASES,
                BooleanType.create()
                        .withTitle(DataSourceConstants.TITLE_FOR_DB_ALIASES)
                        .withDescription(DataSourceConstants.DESC_FOR_DB_ALIASES)
                        .withDefaultValue(false)
        )
                .withHints(new String[] {
                        "hidden"
                })
        ;

        db.withProperty(DataSourceConstants.DB_INV_ALIASES,
                BooleanType.create()
                        .withTitle(DataSourceConstants.TITLE_FOR_DB_INV_ALIASES)
                        .withDescription(DataSourceConstants.DESC_FOR_DB_INV_ALIASES)
                        .withDefaultValue(DataSourceConstants.DEF_FOR_DB_INV_ALIASES)
        )
            .withHints(new String[] {
                    "hidden"
            })
        ;

        // db sits inside properties, not at the top level, so cast and the unknown-key check in
        // validate treat it as one ordinary property.
        schema.withProperty(DataSourceConstants.DB, db);
    }

    /**
     * Jackson serializes this under the JSON name "schema", and it exposes the full base schema,
     * not only the properties part.
     */
    @JsonProperty("schema")
    public ObjectType getSchema() {
        return baseSchema;
    }

    /**
     * Must provide properties for this type of the datasource. This method
     * is called between <code>type, category, description</code> properties
     * are set (required for all datasources) and before <code>collection</code>,
     * and related properties are added (required for all datasources).
     */
    protected abstract void addConnectorSpecificSchema();

    public String getTitle() {
        return dataSourceTypeTitle;
    }

    /**
     * Returns a new FieldMappingConfig built with three null arguments on every call.
     */
    public FieldMappingConfig getInitialFieldMapping() {
        FieldMappingConfig map = new FieldMappingConfig(null, null, null);
        return map;
    }

    /**
     * Returns every problem found, and an empty list means the datasource is accepted. The id
     * check always runs; a failure of the schema validator or any exception ends the method early,
     * skipping the required-key and unknown-key checks. Example: properties {"collection": "c",
     * "foo": 1} that pass the validator yield one error for "properties.foo", "value.not.allowed".
     */
    public List<ValidationError> validate(DataSource ds) {
        List<ValidationError> res = new ArrayList<>();

        // A null id is reported with a null value instead of being passed to Pattern.matches.
        if (ds.getId() == null || !Pattern.matches(DataSourceConstants.ID_PATTERN, ds.getId())) {
            res.add(new ValidationError(DataSourceConstants.ID, ds.getId(),
                    "invalid id, value must match " + DataSourceConstants.ID_PATTERN));
        }

        try {
            // Only the properties map is checked against the nested schema; top-level fields other
            // than id are not validated here.
            ValidationResult vr = sv.validate(
                    ds.getProperties(), schema);

            if (!vr.isValid()) {
                for (ValidationError err : vr.getErrors()) {
                    ValidationError err1;
                    // Keeps the validator's exception when one is present, so the prefixed copy
                    // loses no detail.
                    if (err.exception.isPresent()) {
                       err1 = new ValidationError(DataSourceConstants.PROPERTIES_PREFIX + err.field,
                                err.value, err.error, err.exception.get());
                    } else {
                        err1 = new ValidationError(DataSourceConstants.PROPERTIES_PREFIX + err.field,
                                err.value, err.error);
                    }
                    res.add(err1);
                }
                // Returns at once, so required or unknown keys are not reported until the schema
                // errors are resolved.
                return res;
            }
        } catch (Exception e) {
            res.add(new ValidationError("validation",
                    "value.not.allowed", e.toString()));
            return res;
        }

        // check for required fields
        if (schema.getRequired() != null) {
            for (String p : schema.getRequired()) {
                // containsKey counts a key that maps to null as present.
                if (!ds.getProperties().containsKey(p)) {
                    res.add(
                            new ValidationError(DataSourceConstants.PROPERTIES_PREFIX + p, null, "value.required"));
                }
            }
        }

        // only allow defined fields
        Set<String> fields = new HashSet<>(ds.getProperties().keySet());
        for (String p : schema.getProperties().keySet()) {
            fields.remove(p);
        }
        // Every property key the schema does not define is reported separately.
        if (fields.size() > 0) {
            for (String f : fields) {
                res.add(
                        new ValidationError(
                                DataSourceConstants.PROPERTIES_PREFIX + f, null, "value.not.allowed"));
            }
        }

        return res;
    }

    /**
     * Meant to be called from addConnectorSpecificSchema; it adds crawl depth, bounds and the
     * include and exclude regex lists to the nested schema. Crawl depth has a minimum of -1, and
     * its default comes from the datasource group in Defaults.
     */
    protected void addBoundaryLimitsSchema() {
        schema.withProperty(
            DataSourceConstants.CRAWL_DEPTH,
            IntegerType.create()
                .withTitle(DataSourceConstants.TITLE_FOR_CRAWL_BOUNDS_MAX_CRAWL_DEPTH)
                .withDescription(DataSourceConstants.DESC_FOR_CRAWL_BOUNDS_MAX_CRAWL_DEPTH)
                .withDefaultValue(
                    defaults.getLong(
                        Defaults.Group.datasource,
                        DataSourceConstants.CRAWL_DEPTH))
                .withMinimum(-1L, false));

        // Builds the allowed values from the enum constant names, giving {"tree", "host",
        // "domain", "none"}.
        DataSourceConstants.Bounds[] bounds = DataSourceConstants.Bounds.values();
        String[] b = new String[bounds.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = bounds[i].toString();
        }

        schema.withProperty(
            DataSourceConstants.CRAWL_BOUNDS,
            StringType.create()
                .withTitle(DataSourceConstants.TITLE_FOR_CRAWL_BOUNDS)
                .withDescription(DataSourceConstants.DESC_FOR_CRAWL_BOUNDS)
                .withDefaultValue(
                    defaults.getString(
                        Defaults.Group.datasource,
                        DataSourceConstants.CRAWL_BOUNDS))
                .withAllowedValues(b));

        schema.withProperty(
            DataSourceConstants.INCLUDE_PATHS,
            ArrayType.createStringArray(StringType.create())
                .withTitle(DataSourceConstants.TITLE_FOR_INC_PATHS)
                .withDescription(DataSourceConstants.DESC_FOR_INC_PATHS));

        schema.withProperty(
            DataSourceConstants.EXCLUDE_PATHS,
            ArrayType.createStringArray(StringType.create())
                .withTitle(DataSourceConstants.TITLE_FOR_EXCLUDE_PATHS)
                .withDescription(DataSourceConstants.DESC_FOR_EXCLUDE_PATHS));
    }

    /**
     * Adds the commit_on_finish flag with its default from Defaults, marked advanced so it is kept
     * apart from the main fields.
     */
    protected void addCommitSchema() {
        schema.withProperty(
                DataSourceConstants.COMMIT_ON_FINISH,
                BooleanType.create()
                        .withTitle(DataSourceConstants.TITLE_FOR_COMMIT_ON_FINISH)
                        .withDescription(DataSourceConstants.DESC_FOR_COMMIT_ON_FINISH)
                        .withDefaultValue(
                                defaults.getBoolean(
                                        Defaults.Group.datasource,
                                        DataSourceConstants.COMMIT_ON_FINISH))
                    .withHints(new String[]{"advanced"}));
    }

    /**
     * Adds the verify_access flag, with its default taken from Defaults and the same advanced
     * hint.
     */
    protected void addVerifyAccessSchema() {
        schema.withProperty(
                DataSourceConstants.VERIFY_ACCESS,
                BooleanType.create()
                        .withTitle(DataSourceConstants.TITLE_FOR_VERIFY_ACCESS)
                        .withDescription(DataSourceConstants.DESC_FOR_VERIFY_ACCESS)
                        .withDefaultValue(
                                defaults.getBoolean(
                                        Defaults.Group.datasource,
                                        DataSourceConstants.VERIFY_ACCESS))
                    .withHints(new String[]{"advanced"}));
    }

    /**
     * Changes the given datasource's properties map in place and returns the same object. Each
     * top-level property of the nested schema that is absent or null gets that property's default,
     * if it has one. For example, a missing commit_on_finish is set to the Defaults value, while
     * collection, which has no default, stays absent. Fields inside nested objects such as db are
     * not filled in.
     */
    public DataSource cast(DataSource ds) {
        Map<String,Object> map = ds.getProperties();
        for (Map.Entry<String,AnyType> e : schema.getProperties().entrySet()) {
            Object value = map.get(e.getKey());
            if (value == null) {
                if (e.getValue().getDefaultValue() != null)
                    map.put(e.getKey(), e.getValue().getDefaultValue());
            }
        }
        return ds;
    }
}
