/*
 * Converts between field-mapping maps and FieldMappingConfig objects through one shared Jackson
 * ObjectMapper and supplies a default config; both conversions report any failure as a
 * FieldMappingException holding the root cause.
 */
package com.ixsadex.connectors.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FieldMappingUtil {
	public static final String DEFAULT_MAPPING_KEY = "mapping.tika";
  private static final Logger logger = LoggerFactory.getLogger(FieldMappingUtil.class);

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private FieldMappingUtil() {
  }

	public static FieldMappingConfig fromMap (Map<String, Object> map) throws FieldMappingException {
    // Copying first keeps the caller's map unchanged when "type" is added; a null map fails here
    // with a NullPointerException, outside the try and so not wrapped.
    Map<String, Object> newFieldMapping = new HashMap<>(map);
    // An existing "type" entry is kept; only a missing one is set to "field-mapping".
    if (!newFieldMapping.containsKey("type")) {
      newFieldMapping.put("type", "field-mapping");
    }

    try {

      FieldMappingConfig config = MAPPER.convertValue(newFieldMapping, FieldMappingConfig.class);
      logger.debug("map={} to FieldMappingConfig={}", map, config);
      return config;

    } catch (Exception ex) {
      // Unwraps nested causes, so the exception reports the innermost error instead of Jackson's
      // wrapper around it.
      Throwable real = Throwables.getRootCause(ex);
      throw new FieldMappingException(real);
    }
  }

  public static Map<String, Object> toMap (FieldMappingConfig config) throws FieldMappingException {
    try {
      // Uses the raw Map class, so values take Jackson's default types for the config's
      // properties.
      Map<String, Object> map = MAPPER.convertValue(config, Map.class);
      logger.debug("FieldMappingConfig={} to map={}", config, map);
      return map;
    } catch (Exception ex) {
      Throwable real = Throwables.getRootCause(ex);
      throw new FieldMappingException(real);
    }
  }

  public static FieldMappingConfig defaultFieldMapping() {
    // Builds a new config on every call, so a caller changing it does not affect the next one.
    return new FieldMappingConfig("Default", Collections.emptyList(), null);
  }
}
