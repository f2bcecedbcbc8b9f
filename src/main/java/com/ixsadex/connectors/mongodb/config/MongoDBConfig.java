/*
 * Defines the MongoDB connector's configuration schema: type, title, description and category
 * constants, and a nested MongoDBProperties holding the connector settings, exposed through
 * getProperties. Hosts and credentials come from MongoDBCommonProps, commit and access flags and
 * field mapping from BaseCommonProps, and the remaining settings are declared here with their
 * defaults. The tag-set keys line up with those MongoDBUtils.toTagSetList reads, and the
 * read-preference default with the labels MongoDBReadPreference.create matches.
 */
package com.ixsadex.connectors.mongodb.config;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.ArrayProperty;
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
import com.ixsadex.connectors.mongodb.MongoDBReadPreference;

import java.util.List;

/**
 * The overrides give the fields named "category" and "type_description" defaults, reusing CATEGORY
 * and DESCRIPTION so the schema and the type text stay in step.
 */
@Schema(type = MongoDBConfig.TYPE,
title = MongoDBConfig.TITLE,
description = MongoDBConfig.DESCRIPTION
)
@SchemaPropertyOverrides(values = {
    @SchemaPropertyOverride(field = "category", defaultValue = MongoDBConfig.CATEGORY),
    @SchemaPropertyOverride(field = "type_description", defaultValue = MongoDBConfig.DESCRIPTION)
})
public class MongoDBConfig extends BaseConfig {
	public static final String TYPE = "mongodb-connector";
	public static final String CATEGORY = "Database";
	public static final String DESCRIPTION =
			"Crawl a MongoDB database. For recrawls, the crawler can use the oplog in MongoDB " +
					"to discover new content and updates to existing content " +
					"(updated or removed documents). If a full re-synchronization is required, " +
					"it can be done by selecting the option and starting the crawl again.";
	public static final String TITLE = "MongoDB";

  public static final String COLLECTIONS = "collections";
  public static final String COLLECTIONS_TITLE = "MongoDB Collections to index";
  public static final String COLLECTIONS_DESC = "The MongoDB collections to index, in the format 'databaseName.collection'. " +
      "Multiple collections can be separated by commas. " +
      "The default '*.*' option crawls all databases (limited by user access) and their related collections.";
  public static final String COLLECTIONS_DEFAULT = "*.*";

  public static final String PROCESS_OPLOG = "process_oplog";
  public static final String PROCESS_OPLOG_TITLE = "Process OPLog";
  public static final String PROCESS_OPLOG_DESC = "Process updates from the oplog. " +
      "Disable this option to perform a full synchronization of content in MongoDB collections with the index.";
  // Defaults are written as strings even for Boolean and Integer fields, because the annotation
  // attributes take String constants.
  public static final String PROCESS_OPLOG_DEFAULT = "true";

  public static final String BATCH_SIZE_SOLR_COMMIT = "batch_size_solr_commit";
  public static final String BATCH_SIZE_SOLR_COMMIT_TITLE = "Batch size Solr commit";
  public static final String BATCH_SIZE_SOLR_COMMIT_DESC = "The number of documents every time solr_commit will be made.";
  // Used only as the default of batchSizeSolrCommit below.
  private static final String BATCH_SIZE_SOLR_COMMIT_DEFAULT = "1000";

  // A group label shown to users, not a property key.
  public static final String READ_PREFERENCES_SELECTION = "Read Preferences Selection";
  public static final String PROPERTY_READ_PREFERENCES = "read_preferences";
  public static final String PROPERTY_READ_PREFERENCES_TITLE = "Read Preference Modes";
  public static final String PROPERTY_READ_DESCRIPTION = "Read preference describes how MongoDB clients route read operations to the members of a replica set.";

  public static final String PROPERTY_TAG_SET_LIST = "tag_set_list";
  public static final String PROPERTY_TAG_SET_LIST_TITLE = "Read Preference Tag Sets";
  public static final String PROPERTY_TAG_SET_LIST_DESC = "A list of Tag Sets used for non-primary read modes";
  // The JSON empty array means no tags by default; toTagSetList turns that into an empty list, and
  // configureMongoClientOptions then picks the untagged form of the mode.
  public static final String PROPERTY_TAG_SET_LIST_DEFAULT = "[]";

	// Groups name their members by schema key string, so a renamed key leaves the group out of
	// step; "initial_mapping" is a literal here, not a constant.
	@SchemaPropertyGroups({
    @SchemaPropertyGroup(
        label = READ_PREFERENCES_SELECTION,
        properties = { PROPERTY_READ_PREFERENCES, PROPERTY_TAG_SET_LIST }
    ),
    @SchemaPropertyGroup(
        label = "Field Mapping",
        properties = { "initial_mapping" }
    )
  })
  private static class MongoDBProperties extends BaseProps {

    // Resolved through MongoDBCommonProps, which defines getListHosts and getListCredentials for
    // these two list fields.
    @SchemaPropertyRef(clazz = MongoDBCommonProps.class)
    private List<HostProps> listHosts;

    @SchemaPropertyRef(clazz = MongoDBCommonProps.class)
    private List<CredentialProps> listCredentials;

    @SchemaProperty(title = COLLECTIONS_TITLE, name = COLLECTIONS, description = COLLECTIONS_DESC, defaultValue = COLLECTIONS_DEFAULT)
    @StringProperty(minLength = 1)
    private String collections;

    @SchemaProperty(title = PROCESS_OPLOG_TITLE, name = PROCESS_OPLOG, description = PROCESS_OPLOG_DESC,
        defaultValue = PROCESS_OPLOG_DEFAULT, required = true)
    private Boolean processOplog;

    @SchemaProperty(name = BATCH_SIZE_SOLR_COMMIT,
        title = BATCH_SIZE_SOLR_COMMIT_TITLE,
        description = BATCH_SIZE_SOLR_COMMIT_DESC,
        defaultValue = BATCH_SIZE_SOLR_COMMIT_DEFAULT)
    private Integer batchSizeSolrCommit;

    // The default "primary" is text that MongoDBReadPreference.create matches, so it must equal a
    // constant's label; an unmatched label still yields PRIMARY.
    @SchemaProperty(title = PROPERTY_READ_PREFERENCES_TITLE, name = PROPERTY_READ_PREFERENCES,
        description = PROPERTY_READ_DESCRIPTION, defaultValue = "primary")
    private MongoDBReadPreference readPreferences;

    // Each item is a TagSetProps wrapping a tag_set array of TagProps, the two-level shape
    // toTagSetList walks.
    @SchemaProperty(name = PROPERTY_TAG_SET_LIST, title = PROPERTY_TAG_SET_LIST_TITLE,
        description = PROPERTY_TAG_SET_LIST_DESC)
    @ArrayProperty(defaultValue = PROPERTY_TAG_SET_LIST_DEFAULT)
    private List<TagSetProps> tagSetList;

    @SchemaPropertyRef(clazz = BaseCommonProps.class)
    private Boolean commitOnFinish;

    @SchemaPropertyRef(clazz = BaseCommonProps.class)
    private Boolean verifyAccess;

    @SchemaPropertyRef(clazz = BaseCommonProps.class)
    private FieldMappingConfig initialFieldMapping;
  }

  // Stays null until populated; getProperties returns it as is.
  @SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
  private MongoDBProperties properties;

  // MongoDBProperties is a private nested class, so code outside MongoDBConfig cannot name the
  // returned type and reaches it only through what BaseProps offers.
  @Override
  public MongoDBProperties getProperties() {
    return properties;
  }
}
