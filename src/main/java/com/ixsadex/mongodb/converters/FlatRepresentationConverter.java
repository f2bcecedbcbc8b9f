package com.ixsadex.mongodb.converters;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Converts a MongoDB document by copying all fields and values into a flat
 * document. Embedded documents are traversed recursively. Arrays are copied
 * only when none of their elements is an embedded document; other arrays are
 * skipped.
 *
 * For example, a mongo document such as this:
 *
 * <pre>
 * {
 *   "foo" : "bar",
 *   "fu" : {
 *     "bar" : "foo",
 *     "fu" : {
 *       "fu" : "bar"
 *     }
 *   }
 * }
 * </pre>
 *
 * Is meant to be flattened to:
 * 
 * <pre>
 * {
 *   "foo" : "bar",
 *   "bar" : "foo",
 *   "fu" : "bar"
 * }
 * </pre>
 */
public class FlatRepresentationConverter implements BasicDocumentConverter {

  public FlatRepresentationConverter() {
  }

  public PipelineDocument convert(DBObject mongoDocument) {
    List<PipelineDocument> result = new LinkedList<PipelineDocument>();
    result.add(new PipelineDocument());
    flatRepresentationConvertDocument((BasicDBObject)mongoDocument, result);
    return result.get(0);
  }

  /**
   * Embedded documents recurse with the same result list, whose one document takes their fields
   * without the parent name, e.g. fu.bar becomes "bar".
   */
  private void flatRepresentationConvertDocument(BasicDBObject document, List<PipelineDocument> solrDocuments) {
    PipelineDocument solrDocument = solrDocuments.get(0);
    for(Map.Entry<String,Object> field : document.entrySet()) {
      String fieldName = field.getKey();
      Object fieldValue = field.getValue();
      
      if(fieldValue instanceof BasicDBObject) {
        BasicDBObject innerDocument = (BasicDBObject) field.getValue();
        flatRepresentationConvertDocument(innerDocument, solrDocuments);
      } else if(fieldValue instanceof BasicDBList) {
        BasicDBList list = (BasicDBList) fieldValue;
        // An array is added as one array value only when no element is a DBObject. Arrays holding
        // documents or nested arrays are skipped.
        if(allElementsAreBasicTypes(list)) {
          solrDocument.addField(fieldName, list.toArray());
        }
      } else {
        solrDocument.addField(fieldName, fieldValue);
      }
    }    
  }

  /**
   * An empty list counts as all basic types and returns true.
   */
  private boolean allElementsAreBasicTypes(BasicDBList list) {
    for(Object listEntry : list) {
      if(listEntry instanceof DBObject) {
        return false;
      }
    }
    return true;
  }

}
