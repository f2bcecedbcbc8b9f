/*
 * Shared base for CMIS connector types. It fixes the category to AlfrescoConfig's, names the five
 * CMISBaseProps keys treated as fetcher properties, and builds the static defaults applied to CMIS
 * datasources.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.connectors.anda.AndaType;
import com.ixsadex.connectors.models.DataSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class CMISAndaType extends AndaType {


  protected CMISAndaType(String typeDesc, String title) {
    super(AlfrescoConfig.CATEGORY, typeDesc, title);
  }

  /**
   * Optional callback for validation
   *
   * @param ds the datasource
   * @return a list of errors with the form
   */
  public  List<ValidationError> validate(DataSource ds){
    return super.validate(ds);
  }

  @Override
  public String[] getFetcherProperties() {
    return new String[] {CMISBaseProps.CMIS_CONNECTION_URL, CMISBaseProps.CMIS_USERNAME_PROP,
        CMISBaseProps.CMIS_PASSWORD_PROP, CMISBaseProps.CMIS_SESSION_CACHE_SIZE_PROP, CMISBaseProps.CMIS_MAX_SIZE_BYTES_PROP};
  }

  /**
   * The double-brace initializer creates a new anonymous HashMap subclass on each call, so callers
   * never share one map.
   */
  @Override
  public Map<String, Object> getGlobalStaticProperties() {
    return new HashMap<String, Object>() {
      {
        // "|" matches the hidden startLinks default declared in CMISBaseProps, and "*" admits any
        // URI scheme.
        put("startLinks", new String[]{"|"});
        put("legalURISchemes", new String[]{"*"});
      }
    };
  }
}
