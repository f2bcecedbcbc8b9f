/*
 * Registers connector-wide default values, grouped by Group, through ConfigBean's init when an
 * instance is constructed. The constructor names the bean "defaults", publishes the new instance
 * as the static INSTANCE and then fills the values. As a result, the last Defaults constructed,
 * whether the eager static one or one built by injection, is the one INSTANCE points to.
 */
package com.ixsadex.connectors.common.models;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.connectors.utils.FieldMappingUtil;

import java.util.Collections;

import javax.inject.Inject;

/**
 * Default values used in connectors.
 */
public class Defaults extends ConfigBean {

  // Key of the timeout for crawled items (defaults to 10 minutes)
  public static final String CRAWL_ITEM_TIMEOUT_KEY = "crawl.item.timeout";

  public static final String BATCH_ID_FIELD_KEY = "field.batch_id";

  public static final String DATA_SOURCE_ID_FIELD_KEY = "field.data_source";

  public static final String DATA_SOURCE_TYPE_FIELD_KEY = "field.data_source_type";

  public static final String DATA_SOURCE_PIPELINE_FIELD_KEY = "field.data_source_pipeline";

  public static final String DATA_SOURCE_COLLECTION_FIELD_KEY = "field.data_source_collection";

  private static final String DEFAULTS = "defaults";

  public enum Group implements ConfigBean.Group {
    datasource, connectors, http,ftp,click, general
  }

  /**
   * Created eagerly at class load and reassigned by every later constructor call, so references
   * taken earlier keep pointing at the old instance.
   */
  public static Defaults INSTANCE = new Defaults();

  @Inject
  public Defaults() {
    setName(DEFAULTS);
    INSTANCE = this;
    initDefaultValues();
  }

  private void initDefaultValues() {
    //datasource
    init(Group.datasource, "commit_on_finish", true);
    init(Group.datasource, "bounds", "none");
    init(Group.datasource, "crawl_depth", -1);
    // Ten times ONE_MEGABYTE, that is 10 × 1,048,576 = 10,485,760 bytes.
    init(Group.datasource, "max_bytes", ClassicConnectorsConstants.DEFAULT_MAX_BYTES);
    init(Group.datasource, "max_docs", -1);
    init(Group.datasource, "max_threads", 1);
    init(Group.datasource, "verify_access", true);

    init(Group.datasource, "proxy_host", null);
    init(Group.datasource, "proxy_port", null);
    init(Group.datasource, "proxy_username", null);
    init(Group.datasource, "proxy_password", null);
    init(Group.datasource, "add_failed_docs", false);
    init(Group.datasource, "lucid.hdfsexclude_paths", Collections.emptyList());
    init(Group.datasource, "lucid.ftpexclude_paths", Collections.emptyList());

    FieldMappingConfig defaultMapping = FieldMappingUtil.defaultFieldMapping();
    init(Group.datasource, "mapping.tika", defaultMapping);
    //connectors
    init(Group.connectors, "filesystem.crawl.home", null);
    // 1000 × 60 × 10 = 600,000, the ten minutes counted in milliseconds.
    init(Group.connectors, CRAWL_ITEM_TIMEOUT_KEY, 1000 * 60 * 10);
    // The keys are the public *_FIELD_KEY constants, so callers look up these field names by
    // constant rather than by literal; each value is a field name ending in _s.
    init(Group.connectors, BATCH_ID_FIELD_KEY, "_lw_batch_id_s");
    init(Group.connectors, DATA_SOURCE_ID_FIELD_KEY, "_lw_data_source_s");
    init(Group.connectors, DATA_SOURCE_TYPE_FIELD_KEY, "_lw_data_source_type_s");
    init(Group.connectors, DATA_SOURCE_PIPELINE_FIELD_KEY, "_lw_data_source_pipeline_s");
    init(Group.connectors, DATA_SOURCE_COLLECTION_FIELD_KEY, "_lw_data_source_collection_s");

    //ftp
    init(Group.ftp, "username", "anonymous");
    init(Group.ftp, "password", "crawl@example.com");
  }

}
