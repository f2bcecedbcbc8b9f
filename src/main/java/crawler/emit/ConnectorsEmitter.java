package crawler.emit;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.connectors.job.ConnectorJob;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.CrawlItem;
import crawler.common.DeleteItem;
import crawler.common.EmbeddedContent;
import crawler.common.config.CrawlConfig;
import crawler.common.splitter.FusionSplitter.FusionEmbeddedContentContainer;

import java.io.InputStream;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Emits crawled items as documents through a connector job's pipeline: the item's fields, with
 * their hints, and its raw content (read from the stream of a container that defers splitting to
 * the pipeline, with the container's properties). Ids have the embedded-content separator replaced by '#'. Gone items are deleted
 * by id, or by query on their delete-by field.
 */
public class ConnectorsEmitter implements Emitter {

  /**
   * The config value must be the ConnectorJob object itself. init() casts it, so any other type
   * fails with ClassCastException.
   */
  public static final String CONNECTOR_JOB = "connector_job";
  /**
   * The first value of this field, when present, becomes the document id. The field is never
   * copied as an ordinary field.
   */
  public static final String ID_FIELD = "id";

  private ConnectorJob job;

  @Override
  public void init(CrawlConfig.View config) throws ComponentInitException {
    job = (ConnectorJob) config.get(CONNECTOR_JOB);
    if (null == job) {
      throw new ComponentInitException("No connector job to emit to");
    }
  }

  @Override
  public void emit(CrawlItem item) throws Exception {
    Content content = item.getContent();
    PipelineDocument doc;
    if (content.getEmbeddedContent() instanceof FusionEmbeddedContentContainer) {
      FusionEmbeddedContentContainer container = (FusionEmbeddedContentContainer) content.getEmbeddedContent();
      doc = new FusionPipelineDocument(container.getIdPrefix(), container.getMimeType(), () -> {
        try {
          return container.getInputStream();
        } catch (Exception e) {
          throw new IllegalStateException("Failed to open " + container.getIdPrefix(), e);
        }
      }, container.getAdditionalProperties());
      // The whole stream is read into memory. The container is closed even when the read fails.
      try (InputStream in = ((FusionPipelineDocument) doc).getInputStream().get()) {
        doc.setContent(in.readAllBytes());
      } finally {
        container.close();
      }
    } else {
      doc = new PipelineDocument();
      if (content.hasRawContent()) {
        doc.setContent(content.getRawContent());
        // The raw bytes are dropped from the item once the document holds them.
        content.nullifyRawContent();
      }
    }
    String id = content.getFirstString(ID_FIELD);
    // Falls back to the item's own id when it has no id field.
    doc.setId(toDocumentId(null == id ? content.getID() : id));
    Map<String, Set<String>> hints = content.getAllFieldHints();
    for (Content.Field<?> field : content.getFields()) {
      if (!field.getName().equals(ID_FIELD)) {
        doc.addFields(field.getName(), (Collection<?>) field.getValues());
        // Empty hint sets are not sent.
        if (null != hints.get(field.getName()) && !hints.get(field.getName()).isEmpty()) {
          doc.setHints(field.getName(), hints.get(field.getName()));
        }
      }
    }
    if (doc instanceof FusionPipelineDocument) {
      // the properties that the fetcher gave the container and not the item itself
      ((FusionPipelineDocument) doc).getAdditionalProperties().forEach((name, value) -> {
        // An item field wins over a container property of the same name.
        if (!content.hasField(name)) {
          doc.addField(name, value);
        }
      });
    }
    job.process(doc);
  }

  @Override
  public void delete(DeleteItem item) throws Exception {
    String id = toDocumentId(item.getID());
    String field = item.getDeleteByField();
    // Backslashes are escaped before quotes, because the other order would double the backslash
    // added for each quote. For example, a"b becomes field:"a\"b" and a\b becomes field:"a\\b".
    job.process(ID_FIELD.equals(field) ? PipelineDocument.newDelete(id, false)
        : PipelineDocument.newDeleteByQuery(field + ":\"" + id.replace("\\", "\\\\").replace("\"", "\\\"") + "\"", false));
  }

  private static String toDocumentId(String id) {
    // Applied to both emitted and deleted ids, so a delete targets the id the document was sent
    // with.
    return id.replace(EmbeddedContent.SEP_CHAR, '#');
  }

  @Override
  public void shutdown() {
    // Only the reference is dropped. The job itself is not stopped here.
    job = null;
  }

  @Override
  public void validateConfig(CrawlConfig.View config) {
  }
}
