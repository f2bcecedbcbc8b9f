package com.ixsadex.apollo.pipeline.index;

import com.ixsadex.apollo.common.pipeline.Command;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.Pipeline;
import com.ixsadex.apollo.pipeline.StageConfig;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.common.SolrInputDocument;

/**
 * A pipeline with one stage: it indexes each document into Solr, in the collection that the context
 * names, and carries out the deletes and commits that documents carry.
 */
public class SolrIndexPipeline implements Pipeline<PipelineDocument> {

  public static final String COLLECTION = "collection";

  private final String id;
  private final SolrClient solr;

  public SolrIndexPipeline(String id, SolrClient solr) {
    this.id = id;
    this.solr = solr;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public void start() {
  }

  @Override
  public void send(PipelineDocument doc, Context context) throws Exception {
    String collection = context.getString(COLLECTION);
    if (collection == null) {
      throw new Exception("No collection to index document " + doc.getId() + " into");
    }
    if (doc.getCommands().isEmpty() || doc.getCommands().contains(Command.COMMAND_ADD)) {
      solr.add(collection, toSolr(doc));
    }
    for (Command command : doc.getCommands()) {
      Map<String, Object> params = command.getParams();
      switch (command.getName()) {
        case Command.DELETE:
          solr.deleteById(collection, String.valueOf(params.get("id")));
          break;
        case Command.DELETE_QUERY:
          solr.deleteByQuery(collection, String.valueOf(params.get("query")));
          break;
        case Command.COMMIT:
          solr.commit(collection);
          break;
        default:
          break;
      }
    }
  }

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
    return Collections.emptyList();
  }
}
