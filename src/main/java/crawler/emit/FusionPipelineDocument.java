package crawler.emit;

import com.google.common.collect.ImmutableMap;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import java.io.InputStream;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class FusionPipelineDocument extends PipelineDocument {
  private final String idPrefix;
  private final String mimeType;
  private final Map<String, Object>  additionalProperties;
  private Supplier<InputStream> inputStreamSupplier;

  public String getIdPrefix() {
    return idPrefix;
  }

  public String getMimeType() {
    return mimeType;
  }

  /**
   * The map is the immutable copy built in the constructor, so any put or remove by a caller
   * throws UnsupportedOperationException.
   */
  public Map<String, Object> getAdditionalProperties() {
    return additionalProperties;
  }

  /**
   * additionalProperties must be non-null and must hold no null key, or building the copy throws
   * NullPointerException. For example, {a=1, b=null} becomes {a=1}, and the copy keeps the source
   * map's iteration order.
   */
  public FusionPipelineDocument(String idPrefix,
                                String mimeType,
                                Supplier<InputStream> inputStreamSupplier,
                                Map<String,Object>  additionalProperties) {
    this.idPrefix = idPrefix;
    this.mimeType = mimeType;
    this.inputStreamSupplier = inputStreamSupplier;
    // ImmutableMap does not accept null values, so such entries are dropped
    this.additionalProperties = ImmutableMap.copyOf(additionalProperties.entrySet()
            .stream()
            .filter(e -> e.getValue() != null)
            .collect(Collectors.toList()));
  }

  /**
   * Returns the supplier itself rather than a stream, so no stream exists until a caller invokes
   * get() on it.
   */
  public Supplier<InputStream> getInputStream() {
    return inputStreamSupplier;
  }
}
