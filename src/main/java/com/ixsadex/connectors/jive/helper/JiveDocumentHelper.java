/*
 * Turns one Jive content map into a PipelineDocument plus a list of attachment references.
 * generateDocument drives a recursive walk, addFields, that routes each entry by key and value
 * type. Links go to addResources, the author map recurses under an author prefix, and content and
 * attachment URLs pull raw bytes through JiveClientHelper. Other values become fields whose name
 * suffix reflects their type. Lists and nested maps are re-serialized and run through a shared
 * JsonParser, whose emitted fields are copied back, and any failure during the walk is logged and
 * wrapped in a JiveException.
 */
package com.ixsadex.connectors.jive.helper;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.parse.api.Emitter;
import com.ixsadex.apollo.pipeline.parse.api.JsonParserStageConfig;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.ParserStageConfig;
import com.ixsadex.apollo.pipeline.parse.impl.DefaultParserContext;
import com.ixsadex.apollo.pipeline.parse.impl.json.JsonParser;
import com.ixsadex.connectors.jive.exception.JiveException;
import com.ixsadex.connectors.jive.util.JiveUtil;
import com.ixsadex.connectors.jive.wrapper.JiveDocumentWrapper;
import com.ixsadex.connectors.utils.TypeHintGuesser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class that creates a Pipeline document based on the Jive API response and source content object
 *
 */
public class JiveDocumentHelper {

  private JiveClientHelper clientHelper;

  private JsonParser jsonParser;
  private JsonParserStageConfig jsonParserConfig;

  public JiveDocumentHelper(JiveClientHelper clientHelper) {
    this.clientHelper = clientHelper;
    // One parser and config are built per helper and reused for every nested field; the config
    // asks for multivalued lists and FAIL error handling.
    this.jsonParser = new JsonParser(new MetricRegistry());
    this.jsonParserConfig = new JsonParserStageConfig("parserForJiveJsonFields", null,
                                                      true, true, Collections.emptyList(),
                                                      JsonParserStageConfig.ListHandling.MULTIVALUED,
                                                      ParserStageConfig.ErrorHandling.FAIL);
    this.jsonParser.init(jsonParserConfig);
  }

  private Logger logger = LoggerFactory.getLogger(JiveDocumentHelper.class);

  /**
   * Returns the document with the attachment list, whose entries each read
   * "attachmentRestURL,parentHtmlURL,parentRestURL"; the type key decides how content and url
   * bytes are fetched.
   */
  public JiveDocumentWrapper generateDocument(Map<String, Object> contentData) throws Exception {

    String contentType = (String) contentData.get("type");
    PipelineDocument document = new PipelineDocument();
    List<String> attachments = new ArrayList<>();
    try {
      addFields(document, contentData, contentType, attachments);
    } catch (Throwable t) {
      String restURL = JiveUtil.getResourcesSelfRef(contentData);
      String htmlURL = JiveUtil.getResourcesHTMLRef(contentData);
      logger.error("Exception generating document: {} , {}", new Object[] { restURL, htmlURL, t});
      throw new JiveException("can not generate document", t);
    }

    String restURL = JiveUtil.getResourcesSelfRef(contentData);
    logger.debug("Generated document for content: [{}]", restURL);
    return new JiveDocumentWrapper(document, attachments);
  }

  private void addFields(PipelineDocument document, Map<String, Object> contentData, String jiveContenType, List<String> attachmentsURLs) throws Exception {
    addFields(document, contentData, jiveContenType, null, attachmentsURLs);
  }

  private void addFields(PipelineDocument document, Map<String, Object> contentData, String jiveContenType, String prefix, List<String> attachmentsURLs) throws Exception {

    // prefix is null only at the top level; nested calls get the parent's full name, so a name
    // under author is stored as author.name_s.
    boolean addPrefix = prefix != null;

    for (Map.Entry<String, Object> currentEntry : contentData.entrySet()) {

      String fieldName = currentEntry.getKey();
      Object fieldValue = currentEntry.getValue();

      if (addPrefix) {
        fieldName = prefix + "." + currentEntry.getKey();
      }

      // resources, author and outcomeTypes match on the raw key, so they are handled at any depth;
      // content and url below match the prefixed name, so only top-level entries qualify.
      if (currentEntry.getKey().equals("resources")) {
        addResources(document, (Map<String, Object>) fieldValue, fieldName);
        continue;
      }

      // The author map is flattened into the same document under the author prefix rather than
      // parsed as JSON.
      if (currentEntry.getKey().equals("author")) {
        Map<String, Object> authorData = (Map<String, Object>) fieldValue;
        addFields(document, authorData, jiveContenType, fieldName, attachmentsURLs);
        continue;
      }

      // Fetch the raw content of the item
      if (fieldName.equals("content")) {
        // For files and attachments this downloads the body, otherwise it reads content.text; the
        // content map itself is never added as a field.
        byte[] contentBytes = clientHelper.getContentBytes(contentData, jiveContenType);
        document.setContent(contentBytes);

        // The charset field is set only when a non-blank default encoding is configured.
        if (StringUtils.trimToNull(clientHelper.getContext().defaultContentEncoding) != null)
        {
          document.setField("charset", clientHelper.getContext().defaultContentEncoding);
        }

        continue;
      }

      // If this is an attachment's item, we want to use the simple URL
      if ((jiveContenType.equals("attachment")) && fieldName.equals("url")) {
        byte[] contentBytes = clientHelper.getContentBytes(contentData, jiveContenType);
        document.setContent(contentBytes);
        document.setId(JiveUtil.getResourcesSelfRef(contentData));
        continue;
      }

      // Each outcome type is kept as one JSON string rather than flattened into fields.
      if (currentEntry.getKey().equals("outcomeTypes")) {
        addOutcomeTypes(document, (List<Map<String, Object>>) fieldValue);
        continue;
      }

      // The default _txt also covers null values, which are then skipped at the end. Example: a
      // Double 3.0 under likeCount becomes likeCount_d.
      String suffix = "_txt";
      if (fieldValue instanceof Integer) {
        suffix = "_i";
      }
      else if (fieldValue instanceof Long) {
        suffix = "_l";
      }
      else if (fieldValue instanceof Double) {
        suffix = "_d";
      }
      else if (fieldValue instanceof Boolean) {
        suffix = "_b";
      }
      else if (fieldValue instanceof String) {
        // Dates are detected by substring of the full name, so author.updated also counts; a value
        // that fails to parse becomes null and the field is dropped.
        if (fieldName.contains("published") ||
            fieldName.contains("updated") ||
            fieldName.contains("lastActivityDate") ||
            fieldName.contains("startDate") ||
            fieldName.contains("publishDate") ||
            fieldName.contains("dueDate")) {
          suffix = "_tdt";
          fieldValue = processDate(fieldValue.toString());
        }
        else {
          suffix = "_s";
        }
      }
      else if ((fieldValue instanceof ArrayList) && (fieldName.equals("attachments"))) {
        List<Map<String, Object>> list = (List<Map<String, Object>>) fieldValue;
        if (!list.isEmpty()) {
          Map<String, String> attachments = getContentAttachments(list);
          suffix = "_t";
          // Values come from a HashMap keyed by REST URL, so duplicate URLs collapse to one name
          // and list order is not kept.
          fieldValue = new ArrayList<>(attachments.values());
          String parentHtmlURL = JiveUtil.getResourcesHTMLRef(contentData);
          String parentRestUrl = JiveUtil.getResourcesSelfRef(contentData);
          attachments.keySet().forEach(attachmentUrl -> {
            StringJoiner joiner = new StringJoiner(",");
            joiner.add(attachmentUrl);
            joiner.add(parentHtmlURL);
            joiner.add(parentRestUrl);
            attachmentsURLs.add(joiner.toString());
          });
        }
      }
      else if (fieldValue instanceof List) {

        // Add this list to a new map, and try to parse it as JSON
        Map<String, Object> jsonData = new HashMap<>();
        // Wrapping the list under its full name makes the parser emit fields already named after
        // it, hence addPrefix is false below.
        jsonData.put(fieldName, fieldValue);

        try {
          parseJsonData(fieldName, jsonData, document, false);
          // Clearing the value after a successful parse stops the raw list from also being added.
          fieldValue = null;
        } catch (IOException e) {
          logger.warn("Unable to parse the field: [" + fieldName + "]");
          // If parsing fails, the list is stored as one JSON string under the name with _txt.
          fieldValue = JiveUtil.objectMapper.toJson(fieldValue);
        }
      }
      else if (fieldValue instanceof Map) {
        try {
          // A nested map carries no name of its own, so the parser output is prefixed with
          // fieldName.
          parseJsonData(fieldName, (Map<String, Object>) fieldValue, document, true);
          fieldValue = null;
        } catch (IOException e) {
          logger.warn("Unable to parse the field: [" + fieldName + "]");
          fieldValue = JiveUtil.objectMapper.toJson(fieldValue);
        }
      }

        fieldName = fieldName + suffix;
        if (fieldValue != null) {
          document.addField(fieldName, fieldValue);
        }
      }
    }

    /**
     * Adds one string field per linked resource, named prefix.key.ref_s, for example
     * resources.self.ref_s; a resource whose link getResourceRef cannot find is skipped.
     */
    private void addResources(PipelineDocument document, Map<String, Object> resourcesMap, String prefix) {

      for (Map.Entry<String, Object> currentResource : resourcesMap.entrySet()) {

        StringBuilder fieldName = new StringBuilder();
        fieldName.append(prefix).append(".");

        fieldName.append(currentResource.getKey()).append(".").append("ref");

        String fieldValue = JiveUtil.getResourceRef((Map<String, Object>) currentResource.getValue());

        if (fieldValue == null) {
          // A resource with no link is skipped, and later resources are still added.
          continue;
        }
        // Only the top-level html link sets the id, because the author's resources are named
        // author.resources.html.ref.
        if (fieldName.toString().equals("resources.html.ref")) {
          document.setId(fieldValue);
          logger.debug("Set document id to: {}", fieldValue);
        }

        fieldName.append("_s");
        document.addField(fieldName.toString(), fieldValue);
      }

    }

    /**
     * Replaces any earlier outcomeTypes_ss value with one JSON string per outcome type, and the
     * name never takes a prefix.
     */
    public void addOutcomeTypes(PipelineDocument document, List<Map<String, Object>> fieldValue) {
      List<String> outcomeTypesList = new ArrayList<>();
      for (Map<String, Object> currentOutcomeTypeData : fieldValue) {

        String outcomeTypeString = JiveUtil.objectMapper.toJson(currentOutcomeTypeData);
        outcomeTypesList.add(outcomeTypeString);
      }

      document.setField("outcomeTypes_ss", outcomeTypesList);
    }


    /**
     * Parses the date and formats it again with DATE_TIME_FORMATTER, so only strings that
     * formatter accepts survive; any failure is logged and turns into null.
     */
    public String processDate(String jiveDate)

    {
      try
      {

        return JiveUtil.DATE_TIME_FORMATTER.format(JiveUtil.DATE_TIME_FORMATTER.parse(jiveDate));
      }
      catch (Throwable t)
      {
        logger.error("Error while parsing date {}", jiveDate, t);
        return null;
      }
    }

  /**
   * Maps each attachment's self REST URL to its file name; a later attachment with the same URL
   * overwrites the earlier name.
   */
  private Map<String, String> getContentAttachments(List<Map<String, Object>> attachmentList) {
    Map<String, String> response = new HashMap<>();
    attachmentList.forEach(attachmentMap -> {
      String attachmentFileName = (String) attachmentMap.get("name");
      String attachmentRestURL =  JiveUtil.getResourcesSelfRef(attachmentMap);
      response.put(attachmentRestURL, attachmentFileName);
    });
    return response;
  }

  /**
   * Serializes the data back to JSON, parses it as a UTF-8 stream and copies every emitted field
   * into primaryDocument with type hints from TypeHintGuesser; streams and parse errors are only
   * logged.
   */
  private void parseJsonData(String prefix, Map<String, Object> jsonData, PipelineDocument primaryDocument, boolean addPrefix) throws IOException {
    ParserContext context = new DefaultParserContext();
    context.setContentType("application/json");
    jsonParser.parse(IOUtils.toInputStream(JiveUtil.objectMapper.toJson(jsonData), "UTF-8"), context, jsonParserConfig, new Emitter() {
      @Override
      public void emitStream(InputStream stream, ParserContext context) throws IOException {
        logger.warn("Stream received from: [{}]", prefix);
      }

      @Override
      public void emitDocument(PipelineDocument parsedDoc, ParserContext context) {
        // Append any fields that came out of the parse
        parsedDoc.getAllFieldNames().forEach(parsedFieldName -> {
          String fieldName = addPrefix ? prefix + "." + parsedFieldName : parsedFieldName;
          List<Object> values = parsedDoc.getFieldValues(parsedFieldName);
          primaryDocument.addField(fieldName, values);
          // Hints come from the lone value when there is one, and from the whole list otherwise.
          if (values.size() == 1) {
            primaryDocument.addHints(fieldName, TypeHintGuesser.getHints(parsedDoc.getFirstFieldValue(parsedFieldName)));
          }
          else {
            primaryDocument.addHints(fieldName, TypeHintGuesser.getHints(values));
          }
        });
      }

      @Override
      public void emitError(IOException parsingException, ParserContext context) {
        logger.error("Error while processing field: [{}]", prefix, parsingException);
      }
    });
  }

}
