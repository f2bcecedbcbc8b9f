/*
 * Builds field-name mapping configs, each a named, ordered list of source-to-target rules plus an
 * optional separate unmapped rule. Static builders return fixed rule sets and create a new config
 * on each call. fromMap reads a loosely typed map whose keys are the constants below, and toMap
 * writes a config back into that shape. toMap does not write the internal-fields flag, so a map it
 * produced and read back by fromMap yields false for that flag. No state is shared between calls
 * apart from the logger.
 */
package com.ixsadex.utils;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingRule;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingRule.Operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FieldMappingUtil {

    /**
     * Used only by fromMap, to report mapping entries it skips.
     */
    private static final Logger LOG = LoggerFactory.getLogger(FieldMappingUtil.class);

    public static final String DEFAULT_MAPPING_KEY = "mapping.tika";
    /**
     * Keys shared by fromMap and toMap: MAPPINGS holds the rule list, UNMAPPED holds the one rule
     * map kept apart from that list, and each rule map uses SOURCE, TARGET and OPERATION.
     */
    public static final String MAPPINGS = "mappings";
    public static final String UNMAPPED = "unmapped";
    public static final String SOURCE = "source";
    public static final String TARGET = "target";
    public static final String OPERATION = "operation";
    /**
     * Read only by fromMap, where the value counts as true only if its text equals "true" ignoring
     * case: Boolean.TRUE or "TRUE" enable it, while "yes" or 1 do not.
     */
    public static final String INTERNAL_FIELDS_MAPPING_ALLOWED_FLAG = "internalFieldsMappingAllowed";

    /**
     * Turns a raw map into a config named FromMap. The UNMAPPED value must be a Map or null and
     * the MAPPINGS value a List or null, since both are cast unchecked and any other type throws
     * ClassCastException. An empty map gives no rules, no unmapped rule and the flag false.
     */
    public static FieldMappingConfig fromMap(Map<String, Object> m) {
        List<FieldMappingRule> fmRules = new ArrayList<FieldMappingRule>();
        FieldMappingRule unmapped = null;
        if (m.containsKey(UNMAPPED)) {
            Map<String, Object> om = (Map<String, Object>) m.get(UNMAPPED);
            if (om != null) {
                String source = (String) om.get(SOURCE);
                String target = (String) om.get(TARGET);
                // String.valueOf turns a missing operation into the text "null" and any other
                // object into its toString before the text reaches Operation.create.
                String op =  String.valueOf(om.get(OPERATION));
                unmapped = new FieldMappingRule(source, target, FieldMappingRule.Operation.create(op));
            }
        }
        // A MAPPINGS key with a null value is handled like a missing key, leaving the rule list
        // empty.
        List<Object> rules = (List<Object>) m.get(MAPPINGS);
        if (rules != null) {
            for (Object o : rules) {
                // List order is kept. Ready-made FieldMappingRule objects pass through unchanged,
                // maps are converted, and entries of any other type are logged and dropped, so one
                // bad entry does not stop the load.
                if (o instanceof FieldMappingRule) {
                    fmRules.add((FieldMappingRule) o);
                } else if (o instanceof Map) {
                    Map<String, Object> om = (Map<String, Object>) o;
                    // Source and target are cast to String and stay null when their keys are
                    // absent.
                    String source = (String) om.get(SOURCE);
                    String target = (String) om.get(TARGET);
                    String op =  String.valueOf(om.get(OPERATION));
                    FieldMappingRule r = new FieldMappingRule(source, target, FieldMappingRule.Operation.create(op));
                    fmRules.add(r);
                } else {
                    LOG.warn("Invalid type in mappings, skipping: " + o.getClass().getName() + ", value: " + o);
                }
            }
        }
        boolean internalFieldsMappingAllowed = false;
        if (m.containsKey(INTERNAL_FIELDS_MAPPING_ALLOWED_FLAG)) {
          internalFieldsMappingAllowed = "true".equalsIgnoreCase(String.valueOf(m.get(INTERNAL_FIELDS_MAPPING_ALLOWED_FLAG)));
        }

        // The four-argument constructor carries the flag; the fixed builders below use the
        // three-argument one.
        FieldMappingConfig fm = new FieldMappingConfig("FromMap", fmRules, unmapped, internalFieldsMappingAllowed);
        return fm;
    }

    /**
     * Writes a config into the map shape that fromMap reads. MAPPINGS is always present, as an
     * empty list when there are no rules, while UNMAPPED appears only when the config has such a
     * rule. Operations are stored as Operation values, not as text. Unlike the builders, this is
     * an instance method and needs a FieldMappingUtil object.
     */
    public Map<String, Object> toMap(FieldMappingConfig fm) {
        Map<String, Object> res = new HashMap<String, Object>();
        FieldMappingRule unmapped = fm.getUnmapped();
        List<FieldMappingRule> mappings = fm.getMappings();
        if (unmapped != null) {
            Map<String, Object> rm = new HashMap<>();
            rm.put(SOURCE, unmapped.getSource());
            rm.put(TARGET, unmapped.getTarget());
            rm.put(OPERATION, unmapped.getOperation());
            res.put(UNMAPPED, rm);
        }
        List<Object> rules = new ArrayList<Object>();
        // The list goes into the result before it is filled; it is the same object, so rules added
        // in the loop appear in the map.
        res.put(MAPPINGS, rules);
        for (FieldMappingRule r : mappings) {
            Map<String, Object> rm = new HashMap<>();
            rm.put(SOURCE, r.getSource());
            rm.put(TARGET, r.getTarget());
            rm.put(OPERATION, r.getOperation());
            rules.add(rm);
        }
        return res;
    }

    /**
     * Default field name mappings.
     * @return new instance of basic field mapping config.
     */
    public static FieldMappingConfig defaultFieldMapping() {
      return new FieldMappingConfig("Default", Collections.emptyList(), null);
    }

    /**
     * Returns a config named Dynamic_fields whose rules first move common metadata names onto
     * fixed fields and then keep fields whose names fit suffix or prefix patterns. Several sources
     * share one target: five move to dateCreated_dt, seven to author, five to content_txt and five
     * to pageCount_i. The list keeps the order written here, with every named rule ahead of every
     * pattern rule.
     */
    public static FieldMappingConfig dynamicFieldMapping() {
      List<FieldMappingRule> rules = new ArrayList<>();
      rules.add(new FieldMappingRule("Content-Encoding", "contentEncoding_s", Operation.MOVE));
      rules.add(new FieldMappingRule("Character-Set", "characterSet_s", Operation.MOVE));
      rules.add(new FieldMappingRule("Content-Length", "contentLength_l", Operation.MOVE));
      rules.add(new FieldMappingRule("FileSize", "fileSize_l", Operation.MOVE));
      rules.add(new FieldMappingRule("FileName", "fileName_s", Operation.MOVE));
      rules.add(new FieldMappingRule("Content-Type", "mimeType_s", Operation.MOVE));
      rules.add(new FieldMappingRule("MimeType", "mimeType_s", Operation.MOVE));
      rules.add(new FieldMappingRule("Title", "title", Operation.MOVE));
      rules.add(new FieldMappingRule("Description", "description", Operation.MOVE));
      rules.add(new FieldMappingRule("Subject", "subject", Operation.MOVE));
      rules.add(new FieldMappingRule("created", "dateCreated_dt", Operation.MOVE));
      rules.add(new FieldMappingRule("ContentCreated", "dateCreated_dt", Operation.MOVE));
      rules.add(new FieldMappingRule("meta:creation_date", "dateCreated_dt", Operation.MOVE));
      rules.add(new FieldMappingRule("Creation-Date", "dateCreated_dt", Operation.MOVE));
      rules.add(new FieldMappingRule("date", "dateCreated_dt", Operation.MOVE));
      rules.add(new FieldMappingRule("Author", "author", Operation.MOVE));
      rules.add(new FieldMappingRule("meta:author", "author", Operation.MOVE));
      rules.add(new FieldMappingRule("Contributor", "author", Operation.MOVE));
      rules.add(new FieldMappingRule("LastModifiedBy", "author", Operation.MOVE));
      rules.add(new FieldMappingRule("Last-Author", "author", Operation.MOVE));
      rules.add(new FieldMappingRule("fullname", "author", Operation.MOVE));
      rules.add(new FieldMappingRule("meta:last-author", "author", Operation.MOVE));
      rules.add(new FieldMappingRule("Last-Modified", "last_modified", Operation.MOVE));
      rules.add(new FieldMappingRule("fileLastModified", "last_modified", Operation.MOVE));
      rules.add(new FieldMappingRule("ContentLastModified", "last_modified", Operation.MOVE));
      rules.add(new FieldMappingRule("Last-Save-Date", "last_modified", Operation.MOVE));
      rules.add(new FieldMappingRule("fullText", "content_txt", Operation.MOVE));
      rules.add(new FieldMappingRule("plainTextContent", "content_txt", Operation.MOVE));
      rules.add(new FieldMappingRule("plainTextMessageContent", "content_txt", Operation.MOVE));
      rules.add(new FieldMappingRule("body", "content_txt", Operation.MOVE));
      rules.add(new FieldMappingRule("content", "content_txt", Operation.MOVE));
      rules.add(new FieldMappingRule("keyword", "keywords", Operation.MOVE));
      rules.add(new FieldMappingRule("Keywords", "keywords", Operation.MOVE));
      rules.add(new FieldMappingRule("messageSubject", "title", Operation.MOVE));
      rules.add(new FieldMappingRule("name", "title", Operation.MOVE));
      rules.add(new FieldMappingRule("Page-Count", "pageCount_i", Operation.MOVE));
      rules.add(new FieldMappingRule("PageCount", "pageCount_i", Operation.MOVE));
      rules.add(new FieldMappingRule("Slide-Count", "pageCount_i", Operation.MOVE));
      rules.add(new FieldMappingRule("Slides", "pageCount_i", Operation.MOVE));
      rules.add(new FieldMappingRule("xmpTPg:NPages", "pageCount_i", Operation.MOVE));
      rules.add(new FieldMappingRule("parsing_time", "parsing_time_l", Operation.MOVE));
      rules.add(new FieldMappingRule("parsing", "parsing_s", Operation.MOVE));
      rules.add(new FieldMappingRule("Comments", "comments", Operation.MOVE));
      rules.add(new FieldMappingRule("resourceName", "resourcename_s", Operation.MOVE));
      rules.add(new FieldMappingRule("resource_name", "resourcename_s", Operation.MOVE));
      rules.add(new FieldMappingRule("Content-Location", "url", Operation.MOVE));
      rules.add(new FieldMappingRule("meta:character-count", "character-count_i", Operation.MOVE));
      rules.add(new FieldMappingRule("Word-Count", "wordCount_i", Operation.MOVE));
      rules.add(new FieldMappingRule("type", "type_s", Operation.MOVE));
      rules.add(new FieldMappingRule("X-Parsed-By", "xParsedBy_ss", Operation.MOVE));
      // Dotted names become underscored names with an _ss suffix; for example body.links.title
      // moves to body_links_title_ss.
      rules.add(new FieldMappingRule("body.links.anchor", "body_links_anchor_ss", Operation.MOVE));
      rules.add(new FieldMappingRule("body.links.params.alt", "body_links_params_alt_ss", Operation.MOVE));
      rules.add(new FieldMappingRule("body.links.params.type", "body_links_params_type_ss", Operation.MOVE));
      rules.add(new FieldMappingRule("body.links.title", "body_links_title_ss", Operation.MOVE));
      rules.add(new FieldMappingRule("body.links.targetUri", "body_links_targetUri_ss", Operation.MOVE));

      // These are dynamic field mapping rules.
      rules.add(new FieldMappingRule("/(.*)_[isltbfd]s?/", null, Operation.KEEP));
      // These KEEP rules have null targets and sources wrapped in slashes. Read as a regular
      // expression, the first of them, (.*)_[isltbfd]s?, fits names such as pageCount_i or
      // xParsedBy_ss, so most MOVE targets above carry a suffix one of these patterns fits; title,
      // author, keywords and last_modified do not.
      rules.add(new FieldMappingRule("/(.*)_txt/", null, Operation.KEEP));
      rules.add(new FieldMappingRule("/(.*)_en/", null, Operation.KEEP));
      rules.add(new FieldMappingRule("/(.*)_dts?/", null, Operation.KEEP));
      // Read the same way, (.*)_t[ilfd] fits a name such as size_tl, and the pattern before it,
      // (.*)_dts?, fits both created_dt and created_dts.
      rules.add(new FieldMappingRule("/(.*)_t[ilfd]/", null, Operation.KEEP));
      rules.add(new FieldMappingRule("/(.*)_p/", null, Operation.KEEP));
      rules.add(new FieldMappingRule("/(.*)_c/", null, Operation.KEEP));
      rules.add(new FieldMappingRule("/(.*)_coordinate/", null, Operation.KEEP));
      // Prefix patterns: any name that starts with attr_, random_ or ignored_, such as attr_color,
      // is kept.
      rules.add(new FieldMappingRule("/attr_(.*)/", null, Operation.KEEP));
      rules.add(new FieldMappingRule("/random_(.*)/", null, Operation.KEEP));
      rules.add(new FieldMappingRule("/ignored_(.*)/", null, Operation.KEEP));

      // The three-argument constructor leaves this config with no unmapped rule.
      FieldMappingConfig def = new FieldMappingConfig("Dynamic_fields", rules, null);
      return def;
    }

    /**
     * SVN-specific field name mappings.
     * @return new instance of basic field mapping config for SVN fields.
     */
    public static FieldMappingConfig defaultSVNFieldConfig() {
      // Each SVN property moves to a single target. svn:last-author and svn:last-change-date land
      // on author and last_modified, the same targets the dynamic set uses.
      List<FieldMappingRule> rules = new ArrayList<>();
      rules.add(new FieldMappingRule("svn:eol-style", "svn_eol_style_s", Operation.MOVE));
      rules.add(new FieldMappingRule("svn:keywords", "svn_keywords", Operation.MOVE));
      rules.add(new FieldMappingRule("svn:last-author", "author", Operation.MOVE));
      rules.add(new FieldMappingRule("svn:last-change-date", "last_modified", Operation.MOVE));
      rules.add(new FieldMappingRule("svn:last-change-revision", "svn_last_change_revision_s", Operation.MOVE));
      rules.add(new FieldMappingRule("svn:mergeinfo", "svn_mergeinfo_txt", Operation.MOVE));
      rules.add(new FieldMappingRule("svn:mime-type", "svn_mime_type_ss", Operation.MOVE));

      return new FieldMappingConfig("default_svn_field_mapper", rules, null);
    }

    /**
     * Logstash-specific field name mappings.
     *
     * @return A field mapping configuration that includes mappings for Logstash fields.
     */
    public static FieldMappingConfig defaultLogstashFieldConfig() {
        // Two MOVE rules and no unmapped rule.
        List<FieldMappingRule> rules = new ArrayList<>();
        rules.add(new FieldMappingRule("logstash_timestamp", "logstash_timestamp_tdt", Operation.MOVE));
        rules.add(new FieldMappingRule("logstash_version", "logstash_version_s", Operation.MOVE));

        return new FieldMappingConfig("default_logstash_field_mapper", rules, null);
    }

    /**
     * Formats any config from the string forms of its rule list and its unmapped rule. It is an
     * instance method that takes the config as an argument and does not override Object.toString.
     */
    public String toString(FieldMappingConfig fieldMapping) {
        return "FieldMapping [mappings=" + fieldMapping.getMappings() + ", unmapped=" + fieldMapping.getUnmapped() + "]";
    }

}
