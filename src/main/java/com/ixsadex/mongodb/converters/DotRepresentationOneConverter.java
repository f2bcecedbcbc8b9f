package com.ixsadex.mongodb.converters;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.gridfs.GridFSDBFile;

import java.util.Date;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

/**
 * Uses dot notation in the field names of the {@link PipelineDocument} to indicate
 * embedded documents. For example, if the mongo document looks like this:
 *
 * <pre>
 * {
 *    "field_a" : "value_a",
 *    "field_b" : "value_b",
 *    "field_c" : {
 *      "field_c1" : "value_c1",
 *      "field_c2" : "value_c2",
 *      "field_c3" : "value_c3"
 *    }
 * }
 * </pre>
 *
 * Then the resulting {@link PipelineDocument} will be:
 *
 * <pre>
 * {
 *    "field_a_txt" : "value_a",
 *    "field_b_txt" : "value_b",
 *    "field_c.field_c1_txt" : "value_c1",
 *    "field_c.field_c2_txt" : "value_c2",
 *    "field_c.field_c3_txt" : "value_c3"
 * }
 * </pre>
 *
 * Array elements are stored under the array field name followed by the element index,
 * e.g. <code>a.0.b</code>. A type suffix is appended to every field name.
 *
 * The following is an example MongoDB document:
 * <pre>
 * {
 *    "_id" : "0001",
 *    "type" : "donut",
 *    "name" : "Cake",
 *    "ppu" : 0.55,
 *    "batters" : {
 *      "batter" : [
 *        { "id" : "1001",
 *          "type" : "Regular" }
 *      ]
 *    }
 * }
 * </pre>
 *
 * And the resulting PipelineDocument will be as follows:
 *
 * <pre>
 * {
 *   "id" : "0001",
 *   "type_txt" : "donut",
 *   "name_txt" : "Cake",
 *   "ppu_d" : 0.55,
 *   "batters.batter.0.id_txt" : "1001",
 *   "batters.batter.0.type_txt" : "Regular"
 * }
 *</pre>
 * Note that the _id field of the MongoDB document is stored in Apollo as the id.
 *
 */
public class DotRepresentationOneConverter implements BasicDocumentConverter {

    /**
     * This field is replaced on every convert call, so one instance must not convert two documents
     * at once.
     */
    protected PipelineDocument solrDocument = null;

    // Separator used when there are nested fields
    protected static final String NESTED_SEPARATOR = ".";

    private Logger logger = LogManager.getLogger(DotRepresentationOneConverter.class);

    public PipelineDocument convert(DBObject mongoDocument) {
        solrDocument = new PipelineDocument();
        // Any DBObject that is not a BasicDBObject fails this cast with a ClassCastException.
        BasicDBObject document = (BasicDBObject) mongoDocument;

        for (Map.Entry<String, Object> field : document.entrySet()) {
            String fieldName = field.getKey();
            Object fieldValue = field.getValue();

            // Only a top-level _id becomes the document id, with no type suffix; a nested _id is
            // converted like any other field.
            if (fieldName.equals("_id")) {
                solrDocument.setId(String.valueOf(fieldValue));
            } else {
                convertField(fieldName, fieldValue);
            }
        }
        return solrDocument;
    }

    protected void convertField(String fieldName, Object fieldValue) {
        // Embedded documents and arrays recurse, so nesting depth only lengthens the dotted field
        // name.
        if (fieldValue instanceof BasicDBObject) {
            BasicDBObject innerDocument = (BasicDBObject) fieldValue;
            convertDotNotationDBObject(innerDocument, fieldName);
        } else if (fieldValue instanceof BasicDBList) {
            BasicDBList list = (BasicDBList) fieldValue;
            convertDotNotationDBList(list, fieldName);
        } else if (fieldValue instanceof GridFSDBFile) {
            GridFSDBFile gridFile = (GridFSDBFile) fieldValue;
            // GridFS files contribute only their metadata, stored under "name.metadata.key".
            BasicDBObject metadata = (BasicDBObject) gridFile.getMetaData();
            if (metadata != null) {
                convertDotNotationDBObject(metadata, fieldName + NESTED_SEPARATOR + "metadata");
            }
        } else {
            convertSimpleField(fieldName, fieldValue);
        }

    }

    /**
     * Adds a non-nested value under the field name with a suffix chosen by its type.
     * Binary values and unknown types are skipped.
     */
    protected void convertSimpleField(String fieldName, Object fieldValue) {
        String suffix = null;
        boolean addToSolrFields = true;

        // A null value is indexed as an empty string with the _txt suffix, so the field is still
        // present.
        if (fieldValue == null) {
            suffix = "_txt";
            fieldValue = "";
        } else if (fieldValue instanceof Integer) {
            suffix = "_i";
        } else if (fieldValue instanceof Long) {
            suffix = "_l";
        } else if (fieldValue instanceof String) {
            suffix = "_txt";
        } else if (fieldValue instanceof Boolean) {
            suffix = "_b";
        } else if (fieldValue instanceof Double) {
            suffix = "_d";
        } else if (fieldValue instanceof Date) {
            suffix = "_dt";
        } else if (fieldValue instanceof byte[]) {
            // Binary data never reaches the document, and types not listed here are dropped with a
            // warning.
            addToSolrFields = false;
        } else if (fieldValue instanceof ObjectId) {
            suffix = "_txt";
        } else {
            logger.warn("Don't know how to handle this field " + fieldValue.getClass());
            addToSolrFields = false;
        }

        if (addToSolrFields) {
            solrDocument.addField(fieldName + suffix, fieldValue);
        }
    }

    /**
     *
     * @param document This is either a nested document or simply the root document where there it has multiple inner levels
     * @param prefix The prefix is used to construct the field name in Solr that follows the dot notation
     */
    protected void convertDotNotationDBObject(BasicDBObject document, String prefix) {
        assert prefix != null;
        for (Map.Entry<String, Object> field : document.entrySet()) {
            String fieldName = field.getKey();
            Object fieldValue = field.getValue();
            // The literal "." matches NESTED_SEPARATOR, e.g. prefix "batters" and key "batter"
            // give "batters.batter".
            String nestedPrefix = prefix + "." + fieldName;
            convertField(nestedPrefix, fieldValue);
        }
    }

    /**
     * Handles the case where we have an array of either embedded documents or primitives
     */
    protected void convertDotNotationDBList(BasicDBList list, String prefix) {
        // Indexes start at zero, so a two-element array "a" yields names "a.0" and "a.1" before
        // their suffixes.
        int index = 0;
        for (Object entry : list) {
            String nestedPrefix = prefix + "." + index;
            convertField(nestedPrefix, entry);
            index++;
        }
    }
}
