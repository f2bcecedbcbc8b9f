/*
 * Indexes one PipelineDocument per send into the Solr collection named in the context. The
 * document's fields are copied into a SolrInputDocument, and any raw content is parsed into
 * further fields by the parser that the context names. The document's delete and commit commands
 * then run against the same collection. In simulation the built fields go to a list in the
 * context, and nothing reaches Solr.
 */
package com.ixsadex.apollo.pipeline.index;

import com.ixsadex.apollo.common.pipeline.Command;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.Pipeline;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.parse.Parsers;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.impl.DefaultParserContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.common.SolrInputDocument;

/**
 * A pipeline that parses the raw content of each document (into the parser's body field) and
 * indexes the document into Solr, in the collection that the context names, and carries out the
 * deletes and commits that documents carry.
 */
public class SolrIndexPipeline implements Pipeline<PipelineDocument> {

  /**
   * The context key whose value is the target collection; send fails when it is absent.
   */
  public static final String COLLECTION = "collection";

  /**
   * The context key whose value is handed to Parsers.getParsingComponent.
   */
  public static final String PARSER = "parserId";

  /**
   * Fields of a document that say how to read its raw content, as fetchers set them and as the
   * crawlers' initial field mapping renames them.
   */
  public static final String[] MIME_TYPE = {"mimeType", "mimeType_s"};
  public static final String[] CHARSET = {"charSet", "charSet_s"};

  /**
   * Set in the context, the documents are added, as field maps, to the list under {@link #OUTPUT}
   * instead of being indexed, and their commands are not carried out.
   */
  public static final String SIMULATE = "simulate";

  /**
   * When SIMULATE is set, the caller must put a modifiable List under this key, because send
   * appends a field map to it for each added document.
   */
  public static final String OUTPUT = "output";

  private final String id;
  private final SolrClient solr;
  private final Parsers parsers;

  public SolrIndexPipeline(String id, SolrClient solr, Parsers parsers) {
    this.id = id;
    this.solr = solr;
    this.parsers = parsers;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public void start() {
  }

  @Override
  @SuppressWarnings("unchecked")
  public void send(PipelineDocument doc, Context context) throws Exception {
    // The collection is checked first, so a document with none fails before anything is added or
    // deleted.
    String collection = context.getString(COLLECTION);
    if (collection == null) {
      throw new Exception("No collection to index document " + doc.getId() + " into");
    }
    // A document is added when it carries no commands or carries an add. A document that holds
    // only delete or commit commands is not indexed.
    if (doc.getCommands().isEmpty() || doc.getCommands().contains(Command.COMMAND_ADD)) {
      SolrInputDocument solrDoc = toSolr(doc);
      // The parsed fields are added next to the copied ones, so a name can end up with values from
      // both.
      if (null != doc.getContent()) {
        parse(doc, context, solrDoc);
      }
      if (context.getBoolean(SIMULATE, false)) {
        Map<String, Object> fields = new LinkedHashMap<>();
        // The LinkedHashMap keeps the Solr document's field order, and each name maps to all of
        // its values.
        solrDoc.getFieldNames().forEach(name -> fields.put(name, solrDoc.getFieldValues(name)));
        ((List<Map<String, Object>>) context.get(OUTPUT)).add(fields);
        return;
      }
      solr.add(collection, solrDoc);
    }
    // Commands are skipped in simulation as well, even for documents that were never added.
    if (context.getBoolean(SIMULATE, false)) {
      return;
    }
    // Commands run in list order after the add. For example, commands [add, commit] index the
    // document and then commit it.
    for (Command command : doc.getCommands()) {
      Map<String, Object> params = command.getParams();
      switch (command.getName()) {
        case Command.DELETE:
          // A missing "id" param becomes the text "null" through String.valueOf.
          solr.deleteById(collection, String.valueOf(params.get("id")));
          break;
        case Command.DELETE_QUERY:
          solr.deleteByQuery(collection, String.valueOf(params.get("query")));
          break;
        case Command.COMMIT:
          solr.commit(collection);
          break;
        // Any other command name, add included, has no further effect here.
        default:
          break;
      }
    }
  }

  /**
   * Fills a parser context from the document's id and its first MIME type and charset field
   * values, then parses the content.
   */
  private void parse(PipelineDocument doc, Context context, SolrInputDocument solrDoc) throws IOException {
    ParserContext parserContext = new DefaultParserContext();
    parserContext.setInitialResourceName(doc.getId());
    parserContext.setInitialContentType(firstValue(doc, MIME_TYPE));
    parserContext.setCharset(firstValue(doc, CHARSET));
    // Every value of every parsed field is appended to the Solr document. Because the error
    // handler throws an IllegalStateException, a parse failure aborts send before the add.
    parsers.getParsingComponent(context.getString(PARSER)).parse(new ByteArrayInputStream(doc.getContent()), parserContext,
        (parsed, ctx) -> parsed.getFields().forEach((name, values) -> values.forEach(v -> solrDoc.addField(name, v.getValue()))),
        (e, ctx) -> {
          throw new IllegalStateException("Failed to parse " + doc.getId(), e);
        });
  }

  /**
   * The names are tried in order, so "mimeType" wins over "mimeType_s". The result is null when
   * neither field is set.
   */
  private static String firstValue(PipelineDocument doc, String[] names) {
    for (String name : names) {
      if (null != doc.getFirstFieldValue(name)) {
        return doc.getFirstFieldValue(name).toString();
      }
    }
    return null;
  }

  /**
   * The document's id is required, and it is set only once: any "id" field among the other fields
   * is skipped, so the id is never doubled.
   */
  private static SolrInputDocument toSolr(PipelineDocument doc) throws Exception {
    if (doc.getId() == null) {
      throw new Exception("Document without an id: " + doc);
    }
    SolrInputDocument solrDoc = new SolrInputDocument();
    solrDoc.addField("id", doc.getId());
    for (Map.Entry<String, List<PipelineField>> field : doc.getFields().entrySet()) {
      if (!field.getKey().equals("id")) {
        for (PipelineField value : field.getValue()) {
          solrDoc.addField(field.getKey(), value.getValue());
        }
      }
    }
    return solrDoc;
  }

  @Override
  public List<StageConfig> getStages() {
    // The pipeline has no configured stages.
    return Collections.emptyList();
  }
}
